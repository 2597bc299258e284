/*
 * Reassembles build plans that players send in chunked packets and pastes them into the world
 * under server-side checks. register wires the packet receiver and the cleanup hooks. receive
 * checks each chunk against the first chunk of the player's upload in UPLOADS, and once every cell
 * has arrived it builds a BuildPlan and hands it to paste. paste checks every target cell before
 * changing anything, lets UseBlockCallback listeners veto, rechecks, then places all blocks. Each
 * outcome goes back to the player as a translatable chat key.
 */
package fr.ixrerix.sanctuary.plans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Server-authoritative checks and paste. */
public final class PlanService {
	/**
	 * Partial uploads per player; an entry lasts from an offset-0 chunk until completion, a failed
	 * check, disconnect, respawn or the tick sweep.
	 */
	private static final Map<ServerPlayer, Upload> UPLOADS = new HashMap<>();
	/**
	 * Server tick of each player's last accepted upload start, used to allow at most one new start
	 * per 20 ticks.
	 */
	private static final Map<ServerPlayer, Integer> LAST_START = new HashMap<>();

	private PlanService() {
	}

	public static void register() {
		PayloadTypeRegistry.serverboundPlay().register(PlanPayload.TYPE, PlanPayload.CODEC);
		ServerPlayNetworking.registerGlobalReceiver(PlanPayload.TYPE,
				(packet, context) -> context.server().execute(() -> receive(context.player(), packet)));
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> forget(handler.player));
		// Respawn creates a new player object, so entries keyed by the old one would otherwise
		// stay behind.
		ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> forget(oldPlayer));
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			UPLOADS.keySet().removeIf(player -> player.level().getServer() == server);
			LAST_START.keySet().removeIf(player -> player.level().getServer() == server);
		});
		// Each tick drops uploads older than 1200 ticks, or whose player changed level, left
		// creative or died.
		ServerTickEvents.END_SERVER_TICK.register(server -> UPLOADS.entrySet().removeIf(entry -> {
			return entry.getKey().level().getServer() == server && (server.getTickCount() - entry.getValue().tick > 1200
					|| entry.getKey().level() != entry.getValue().level || !entry.getKey().isCreative() || !entry.getKey().isAlive());
		}));
	}

	public static void receive(ServerPlayer player, PlanPayload packet) {
		int tick = player.level().getServer().getTickCount();
		if (!player.isCreative() || !player.isAlive() || player.isSpectator()) {
			UPLOADS.remove(player);
			reply(player, "creative_only");
			return;
		}

		try {
			// Called only for its check; a rejected size throws IllegalArgumentException and ends
			// the upload.
			BuildPlan.volume(packet.width(), packet.height(), packet.depth());
		} catch (IllegalArgumentException exception) {
			UPLOADS.remove(player);
			reply(player, "size_limit");
			return;
		}
		// Malformed chunks drop the upload without a reply. Example: total 10, offset 8 and 3
		// cells gives 11 > 10, so it is rejected.
		if (packet.total() < 1 || packet.total() > BuildPlan.MAX_BLOCKS || packet.cells().isEmpty() || packet.cells().size() > PlanPayload.CHUNK
				|| packet.offset() < 0 || packet.offset() + packet.cells().size() > packet.total()) {
			UPLOADS.remove(player);
			return;
		}

		if (packet.offset() == 0) {
			// The default of -100 lets a first start through at once; a start within 20 ticks of
			// the last is ignored and leaves the current upload intact.
			if (tick - LAST_START.getOrDefault(player, -100) < 20) {
				return;
			}
			LAST_START.put(player, tick);
			UPLOADS.put(player, new Upload(packet, player, tick));
		}

		Upload upload = UPLOADS.get(player);
		if (upload == null) {
			return;
		}
		PlanPayload first = upload.first;
		// Each chunk must match the first chunk's id, origin, size and total, and its offset must
		// equal the count received so far. Chunks must therefore arrive in order, with no gaps or
		// repeats.
		if (upload.level != player.level() || !first.id().equals(packet.id()) || !first.origin().equals(packet.origin())
				|| first.width() != packet.width() || first.height() != packet.height() || first.depth() != packet.depth()
				|| first.total() != packet.total() || upload.cells.size() != packet.offset()) {
			UPLOADS.remove(player);
			reply(player, "upload_failed");
			return;
		}

		upload.cells.addAll(packet.cells());
		if (upload.cells.size() == first.total()) {
			// The upload is removed before the plan is built, so success, rejection or an
			// exception all end it.
			UPLOADS.remove(player);
			try {
				BuildPlan plan = new BuildPlan("Paste", first.width(), first.height(), first.depth(), upload.cells);
				reply(player, paste(player, plan, first.origin()));
			} catch (IllegalArgumentException exception) {
				reply(player, "invalid_cells");
			}
		}
	}

	/**
	 * Returns a result key. The first failing cell aborts the whole paste before any block
	 * changes.
	 */
	public static String paste(ServerPlayer player, BuildPlan plan, BlockPos origin) {
		if (!player.isCreative() || !player.isAlive() || player.isSpectator()) {
			return "creative_only";
		}

		ServerLevel level = player.level();
		List<BuildPlan.Cell> changes = new ArrayList<>();
		for (BuildPlan.Cell relative : plan.cells()) {
			// Long arithmetic keeps origin plus offset from overflowing int before the bounds
			// check.
			long x = (long) origin.getX() + relative.pos().getX();
			long y = (long) origin.getY() + relative.pos().getY();
			long z = (long) origin.getZ() + relative.pos().getZ();
			if (Math.abs(x) > 30_000_000 || Math.abs(z) > 30_000_000 || y < level.getMinY() || y >= level.getMaxY()) {
				return "bounds";
			}
			BlockPos pos = new BlockPos((int) x, (int) y, (int) z);
			// Squared distance from the player to the block centre, compared with 192 squared, so
			// targets more than 192 blocks away fail.
			if (player.position().distanceToSqr(Vec3.atCenterOf(pos)) > 192 * 192) {
				return "distance";
			}
			if (!level.hasChunkAt(pos)) {
				return "unloaded";
			}
			if (!level.getWorldBorder().isWithinBounds(pos)) {
				return "bounds";
			}
			if (!level.mayInteract(player, pos)
					|| player.blockActionRestricted(level, pos, player.gameMode.getGameModeForPlayer())) {
				return "denied";
			}
			var block = relative.state().getBlock();
			if (block instanceof GameMasterBlock || block.asItem() == Items.AIR) {
				return "restricted_block";
			}
			// Cells already holding the same state are skipped rather than counted as occupied.
			if (level.getBlockState(pos) == relative.state()) {
				continue;
			}
			if (!level.getBlockState(pos).isAir()) {
				return "occupied";
			}
			if (!level.getEntities(player, new AABB(pos), entity -> !entity.isSpectator() && entity.isAlive()).isEmpty()
					|| player.getBoundingBox().intersects(new AABB(pos))) {
				return "entity_collision";
			}
			changes.add(new BuildPlan.Cell(pos, relative.state()));
		}

		for (BuildPlan.Cell change : changes) {
			// Each change is presented as a use on the block's top face, so UseBlockCallback
			// listeners can veto it. Any result other than PASS denies the whole paste.
			BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(change.pos()), Direction.UP, change.pos(), false);
			InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit);
			if (result != InteractionResult.PASS) {
				return "denied";
			}
		}

		// Listeners ran in between, so the player and every target are checked again before
		// placing.
		if (!player.isCreative() || !player.isAlive() || player.level() != level) {
			return "creative_only";
		}
		for (BuildPlan.Cell change : changes) {
			if (!level.getBlockState(change.pos()).isAir() || !level.mayInteract(player, change.pos())) {
				return "occupied";
			}
		}
		for (BuildPlan.Cell change : changes) {
			level.setBlock(change.pos(), change.state(), 50);
		}
		// Neighbours are updated only after every block is placed, so each update sees the
		// finished paste.
		for (BuildPlan.Cell change : changes) {
			level.updateNeighborsAt(change.pos(), change.state().getBlock());
		}
		return "placed";
	}

	private static void reply(ServerPlayer player, String key) {
		// The key is appended to a fixed prefix, for example "placed" becomes
		// sanctuary.plans.result.placed.
		player.sendSystemMessage(Component.translatable("sanctuary.plans.result." + key));
	}

	public static void forget(ServerPlayer player) {
		UPLOADS.remove(player);
		LAST_START.remove(player);
	}

	/**
	 * The first chunk is the reference every later chunk must match; the level is captured when
	 * the upload starts.
	 */
	private static final class Upload {
		final PlanPayload first;
		final ServerLevel level;
		final int tick;
		final List<BuildPlan.Cell> cells = new ArrayList<>();

		Upload(PlanPayload first, ServerPlayer player, int tick) {
			this.first = first;
			this.level = player.level();
			this.tick = tick;
		}
	}
}
