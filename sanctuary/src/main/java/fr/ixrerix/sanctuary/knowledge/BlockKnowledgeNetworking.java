/*
 * Answers client snapshot requests for block knowledge: register declares both payload types and
 * routes each request to respond through the server's executor. respond throttles each player,
 * checks service health, filters entries through visibleSnapshot, and splits them into numbered
 * fragments that all echo the request id. A thrown runtime failure, an unhealthy service or an
 * oversized snapshot instead yields a single empty fragment flagged unhealthy.
 */
package fr.ixrerix.sanctuary.knowledge;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.operator.OperatorService;
import fr.ixrerix.sanctuary.recipes.RecipeKnowledge;
import fr.ixrerix.sanctuary.recipes.RecipeService;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

/** Server registration and coherent request/response plumbing for block knowledge. */
public final class BlockKnowledgeNetworking {
	/**
	 * Holds the time of each player's last accepted request; weak keys let a player's entry go
	 * once the player object is no longer reachable.
	 */
	private static final Map<ServerPlayer, Long> LAST_REQUEST = new WeakHashMap<>();
	private static final long REQUEST_INTERVAL_NANOS = 1_000_000_000L;

	private BlockKnowledgeNetworking() {
	}

	public static void register() {
		PayloadTypeRegistry.serverboundPlay().register(
				BlockKnowledgePayloads.Request.TYPE, BlockKnowledgePayloads.Request.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				BlockKnowledgePayloads.SnapshotPart.TYPE, BlockKnowledgePayloads.SnapshotPart.CODEC);
		ServerPlayNetworking.registerGlobalReceiver(BlockKnowledgePayloads.Request.TYPE,
				(request, context) -> context.server().execute(
						() -> respond(context.player(), request.requestId())));
	}

	private static void respond(ServerPlayer player, int requestId) {
		if (!ServerPlayNetworking.canSend(player, BlockKnowledgePayloads.SnapshotPart.TYPE)) {
			return;
		}
		long now = System.nanoTime();
		synchronized (LAST_REQUEST) {
			Long previous = LAST_REQUEST.get(player);
			// Requests arriving within one second of the last accepted one are dropped with no
			// reply, and they do not reset the timer.
			if (previous != null && now - previous < REQUEST_INTERVAL_NANOS) {
				return;
			}
			LAST_REQUEST.put(player, now);
		}

		try {
			if (!BlockKnowledgeService.healthy(player)) {
				unavailable(player, requestId);
				return;
			}
			List<BlockKnowledge> snapshot = visibleSnapshot(player);
			if (snapshot.size() > BlockKnowledgePayloads.MAX_ENTRIES) {
				unavailable(player, requestId);
				return;
			}
			// Validating every entry before the loop means a bad entry throws before any fragment
			// is sent, so the client never receives a partial set.
			snapshot.forEach(BlockKnowledgePayloads::validateEntry);
			// Ceiling division with a floor of one: 300 entries give 3 parts holding 128, 128 and
			// 44 entries, and an empty snapshot still sends one empty part.
			int parts = Math.max(1,
					(snapshot.size() + BlockKnowledgePayloads.FRAGMENT_SIZE - 1)
							/ BlockKnowledgePayloads.FRAGMENT_SIZE);
			for (int part = 0; part < parts; part++) {
				int start = part * BlockKnowledgePayloads.FRAGMENT_SIZE;
				int end = Math.min(start + BlockKnowledgePayloads.FRAGMENT_SIZE, snapshot.size());
				ServerPlayNetworking.send(player, new BlockKnowledgePayloads.SnapshotPart(
						requestId, part, parts, snapshot.size(), true, snapshot.subList(start, end)));
			}
		} catch (RuntimeException failure) {
			SanctuaryMod.LOGGER.error("Unable to send Blocodex snapshot", failure);
			unavailable(player, requestId);
		}
	}

	/**
	 * Filters memory before serialization.
	 *
	 * <p>Operators see every entry. Players who have learned the recipe catalogue see every
	 * known block; other players only see blocks they have possessed.
	 */
	public static List<BlockKnowledge> visibleSnapshot(ServerPlayer player) {
		RecipeKnowledge recipes = RecipeService.knowledge(player);
		boolean catalogue = recipes != null && recipes.learned();
		boolean operator = OperatorService.allowed(player);
		return BlockKnowledgeService.snapshot(player).stream()
				.filter(entry -> operator || (catalogue ? entry.known() : entry.possessed()))
				.toList();
	}

	/**
	 * Total 0, part 0 of 1 with no entries is the only shape the SnapshotPart constructor accepts
	 * when healthy is false.
	 */
	private static void unavailable(ServerPlayer player, int requestId) {
		ServerPlayNetworking.send(player, new BlockKnowledgePayloads.SnapshotPart(
				requestId, 0, 1, 0, false, List.of()));
	}
}
