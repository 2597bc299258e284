package fr.ixrerix.sanctuary.knowledge;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerPlayer;

/** Server-side fan-out for block-knowledge changes. */
public final class BlockKnowledgeEvents {
	private BlockKnowledgeEvents() {
	}

	/** Kind of block fact that changed. */
	public enum Activity {
		SEEN,
		POSSESSED,
		MINED,
		DROPPED,
		PLACED,
		INVENTORY
	}

	@FunctionalInterface
	public interface Changed {
		/**
		 * The activity names which fact changed; the knowledge passed is the record after the
		 * change.
		 */
		void onChanged(ServerPlayer player, BlockKnowledge knowledge, Activity activity);
	}

	/** Fired when a player's knowledge of a block changes. */
	public static final Event<Changed> CHANGED = EventFactory.createArrayBacked(Changed.class,
			listeners -> (player, knowledge, activity) -> {
				for (Changed listener : listeners) {
					listener.onChanged(player, knowledge, activity);
				}
			});
}
