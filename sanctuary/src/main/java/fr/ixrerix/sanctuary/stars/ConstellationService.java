/*
 * Runs the constellation feature on the server. At start it opens one ledger per server, but only
 * when StarService has a star ledger. It handles client Requests on the server thread, and every
 * tenth tick settles experience and pushes snapshots. Experience is charged lazily: the ledger
 * records levels owed, the XP_PAID attachment records levels already taken, and reconcile()
 * removes the difference. A gap between writing the journal and deducting experience is therefore
 * settled by the next reconcile. Players whose receipt is ahead of the journal are marked in the
 * per-server State and shut out until a new State is created at the next server start.
 */
package fr.ixrerix.sanctuary.stars;

import com.mojang.serialization.Codec;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;

public final class ConstellationService {
	/**
	 * The receipt lives on the player, persists within 0 to 150,000, and is copied on death so it
	 * survives respawns.
	 */
	public static final AttachmentType<Integer> XP_PAID = AttachmentRegistry.create(
			SanctuaryMod.id("constellation_xp_paid"),
			b -> b.persistent(Codec.intRange(0, 150_000)).copyOnDeath());
	private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();

	private ConstellationService() {
	}

	public static ConstellationLedger ledger(MinecraftServer s) {
		State state = STATES.get(s);
		return state == null ? null : state.ledger;
	}

	public static boolean holding(Player p) {
		return p != null && (p.getMainHandItem().is(Items.SPYGLASS)
				|| p.getOffhandItem().is(Items.SPYGLASS));
	}

	public static void register() {
		PayloadTypeRegistry.serverboundPlay().register(ConstellationPayloads.Request.TYPE,
				ConstellationPayloads.Request.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(ConstellationPayloads.Snapshot.TYPE,
				ConstellationPayloads.Snapshot.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(ConstellationPayloads.Reply.TYPE,
				ConstellationPayloads.Reply.CODEC);

		ServerLifecycleEvents.SERVER_STARTED.register(s -> {
			StarLedger stars = StarService.ledger(s);
			if (stars == null) {
				return;
			}
			try {
				State state = new State();
				// The world id comes from the star ledger, so a journal recorded for another sky
				// world fails to load.
				state.ledger = new ConstellationLedger(s.getWorldPath(LevelResource.ROOT)
						.resolve("data/sanctuary-constellations.json"), stars.world());
				STATES.put(s, state);
			} catch (Exception e) {
				// With no State stored, requests get no reply and the tick handler does nothing.
				SanctuaryMod.LOGGER.error("Constellations unavailable; original journal preserved", e);
			}
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(STATES::remove);
		ServerPlayNetworking.registerGlobalReceiver(ConstellationPayloads.Request.TYPE,
				(r, c) -> c.server().execute(() -> {
					State state = STATES.get(c.server());
					if (state == null) {
						return;
					}
					// Requests closer than 200 ms to the previous one are answered with "retry".
					long now = System.nanoTime();
					// The timestamp is stored even when the request is throttled, so a stream of
					// requests less than 200 ms apart keeps getting "retry".
					Long previous = state.last.put(c.player(), now);
					String message = previous != null && now - previous < 200_000_000L ? "retry"
							: perform(c.player(), r);
					// A forced snapshot follows every request, refused or not, so the client
					// resyncs with the current revision.
					send(c.player(), state, true);
					ConstellationLedger.Edge last = state.ledger.last(c.player().getUUID(), r.root());
					// The anchor is the end of the player's newest edge under this root, otherwise
					// the root; for example, after root to A it is A.
					ConstellationLedger.Ref anchor = last == null ? r.root() : last.to();
					if (ServerPlayNetworking.canSend(c.player(), ConstellationPayloads.Reply.TYPE)) {
						ServerPlayNetworking.send(c.player(),
								new ConstellationPayloads.Reply(r.root(), anchor, message));
					}
				}));
		ServerTickEvents.END_SERVER_TICK.register(s -> {
			State state = STATES.get(s);
			if (state == null || s.getTickCount() % 10 != 0) {
				return;
			}
			for (ServerPlayer p : s.getPlayerList().getPlayers()) {
				// Players already flagged are skipped here, and perform() answers them
				// "unavailable".
				if (state.invalidPayments.contains(p.getUUID())) {
					continue;
				}
				try {
					reconcile(p);
					// Without force, a snapshot goes out only if the revision differs from the
					// last one sent to this player.
					send(p, state, false);
				} catch (Exception e) {
					state.invalidPayments.add(p.getUUID());
					SanctuaryMod.LOGGER.error("Constellation payment mismatch; preserving receipt", e);
				}
			}
		});
		ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
			State state = STATES.get(s);
			if (state != null) {
				state.sent.remove(h.player);
				state.last.remove(h.player);
			}
		});
	}

	public static void reconcile(ServerPlayer p) throws java.io.IOException {
		ConstellationLedger ledger = ledger(p.level().getServer());
		if (ledger == null) {
			return;
		}
		int due = ledger.spent(p.getUUID());
		int paid = p.getAttachedOrElse(XP_PAID, 0);
		// Spent never decreases, because removals refund nothing, so a receipt above it cannot be
		// settled and is reported instead.
		if (paid > due) {
			throw new java.io.IOException("Constellation receipt ahead of journal");
		}
		if (due > paid) {
			// paid - due is negative, so levels are taken; for example, with 6 owed and 3 paid the
			// player loses 3 levels and the receipt becomes 6.
			p.giveExperienceLevels(paid - due);
			p.setAttached(XP_PAID, due);
		}
	}

	public static String perform(ServerPlayer p, ConstellationPayloads.Request r) {
		MinecraftServer server = p.level().getServer();
		State state = STATES.get(server);
		ProgressionService.Session progress = ProgressionService.session(server);
		if (state == null || progress == null || !progress.healthy || ProgressEffects.get(p) == null) {
			return "unavailable";
		}
		if (state.invalidPayments.contains(p.getUUID())) {
			return "unavailable";
		}
		if (!holding(p) || !p.isAlive() || p.isSpectator()) {
			return "spyglass";
		}
		try {
			// Earlier debt is settled first, so the level check below sees the player's true
			// balance.
			reconcile(p);
			if (r.revision() != state.ledger.revision()) {
				return "stale";
			}
			if (r.undo()) {
				state.ledger.undo(p.getUUID(), r.root(), r.revision());
				return "removed";
			}
			StarLedger stars = StarService.ledger(server);
			// The star-count cache is rebuilt only when the star ledger's revision changes; a
			// later event with the same position seed overwrites an earlier one.
			if (state.starsRevision != stars.revision()) {
				state.stars.clear();
				for (StarLedger.Event e : stars.events()) {
					state.stars.put(stars.positionSeed(e), e.stars());
				}
				state.starsRevision = stars.revision();
			}
			for (ConstellationLedger.Ref ref : List.of(r.root(), r.from(), r.to())) {
				// For a seed with 3 stars, indices 0 to 2 pass; an unknown seed counts as 0, so
				// any index on it is "unknown".
				if (ref.index() >= state.stars.getOrDefault(ref.seed(), 0)) {
					return "unknown";
				}
			}
			// Levels are checked here but deducted by the reconcile() after the add.
			if (p.experienceLevel < ConstellationLedger.COST) {
				return "levels";
			}
			state.ledger.add(p.getUUID(), r.root(), r.from(), r.to(), r.revision());
			reconcile(p);
			ProgressionService.send(p, "");
			return "added";
		} catch (ConstellationLedger.Refused e) {
			return e.getMessage();
		} catch (IllegalArgumentException e) {
			return "invalid";
		} catch (Exception e) {
			SanctuaryMod.LOGGER.error("Constellation action failed; journal and receipt preserved", e);
			return "unavailable";
		}
	}

	private static void send(ServerPlayer p, State s, boolean force) {
		if (!ServerPlayNetworking.canSend(p, ConstellationPayloads.Snapshot.TYPE)
				|| !force && Objects.equals(s.sent.get(p), s.ledger.revision())) {
			return;
		}
		List<ConstellationLedger.Edge> edges = s.ledger.edges();
		int rev = s.ledger.revision();
		// An empty ledger still sends one reset packet, so the client can clear old edges.
		if (edges.isEmpty()) {
			ServerPlayNetworking.send(p, new ConstellationPayloads.Snapshot(true, rev, List.of()));
		} else {
			// For example, 300 edges go out as 0 to 127 with reset set, then 128 to 255, then 256
			// to 299, all with the same revision.
			for (int i = 0; i < edges.size(); i += ConstellationPayloads.Snapshot.BATCH) {
				ServerPlayNetworking.send(p, new ConstellationPayloads.Snapshot(i == 0, rev,
						edges.subList(i, Math.min(edges.size(), i + ConstellationPayloads.Snapshot.BATCH))));
			}
		}
		// Records the revision sent, which the unforced tick sends compare against.
		s.sent.put(p, rev);
	}

	private static final class State {
		ConstellationLedger ledger;
		/**
		 * Starts at -1 so the first perform() always rebuilds the star cache.
		 */
		int starsRevision = -1;
		Map<Long, Integer> stars = new HashMap<>();
		Set<UUID> invalidPayments = new HashSet<>();
		/**
		 * Weak keys, so entries for departed player objects do not keep them alive; DISCONNECT
		 * also removes them.
		 */
		Map<ServerPlayer, Integer> sent = new WeakHashMap<>();
		Map<ServerPlayer, Long> last = new WeakHashMap<>();
	}
}
