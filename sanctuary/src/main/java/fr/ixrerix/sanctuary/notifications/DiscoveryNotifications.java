/*
 * Tracks, for each server player, which blocks are known, seen and possessed, and sends that
 * player a Pulse with the known and total counts plus queued block notices. A join seeds a State
 * from a knowledge snapshot, BlockKnowledgeEvents.CHANGED updates it and marks it dirty, and every
 * tenth server tick each dirty state is turned into a Pulse by drain, which empties the queue.
 * States live in a WeakHashMap keyed by player; they are removed on disconnect and cleared when
 * the server stops. Players for whom ProgressEffects.get returns null are skipped at every step.
 */
package fr.ixrerix.sanctuary.notifications;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.knowledge.BlockKnowledge;
import fr.ixrerix.sanctuary.knowledge.BlockKnowledgeEvents;
import fr.ixrerix.sanctuary.knowledge.BlockKnowledgeService;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.recipes.RecipeKnowledge;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Server-side tracker that sends each player their discovery progress and new block notices. */
public final class DiscoveryNotifications {
    /**
     * The owned flag marks a notice for first possession rather than only a first sighting; once a
     * queued notice is owned it stays owned until drained.
     */
    public record Notice(String block, boolean owned) {}

    /** Incremental delivery with a fixed batch cap. */
    public record Pulse(int known, int total, List<Notice> notices) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Pulse> TYPE =
                new CustomPacketPayload.Type<>(SanctuaryMod.id("discovery_notices_v1"));
        /**
         * Writes known, total and the notice count, then each id (at most 256 characters) and
         * flag; the reader rejects counts outside 0 to 32 before reading entries.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Pulse> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeVarInt(p.known);
                    b.writeVarInt(p.total);
                    b.writeVarInt(p.notices.size());
                    for (Notice n : p.notices) {
                        b.writeUtf(n.block, 256);
                        b.writeBoolean(n.owned);
                    }
                },
                b -> {
                    int known = b.readVarInt();
                    int total = b.readVarInt();
                    int size = b.readVarInt();
                    if (size < 0 || size > 32) throw new IllegalArgumentException("Notice count");
                    ArrayList<Notice> list = new ArrayList<>();
                    for (int i = 0; i < size; i++) list.add(new Notice(b.readUtf(256), b.readBoolean()));
                    return new Pulse(known, total, list);
                });
        /**
         * Decoded pulses also pass through here, so a packet with bad counts or an invalid block
         * id fails to decode. The list is copied so the payload cannot change after validation.
         */
        public Pulse {
            if (known < 0 || total < known || total > 65536 || notices.size() > 32) {
                throw new IllegalArgumentException("Discovery counts");
            }
            notices = List.copyOf(notices);
            notices.forEach(n -> {
                if (!RecipeKnowledge.validId(n.block)) throw new IllegalArgumentException("Block identifier");
            });
        }

        @Override public Type<Pulse> type() {
            return TYPE;
        }
    }

    /**
     * The three sets drive the first-time checks in changed. Pending keeps first-insertion order,
     * and dirty starts true so a new session sends its counts on the next send tick.
     */
    private static final class State {
        final Set<String> known = new HashSet<>();
        final Set<String> seen = new HashSet<>();
        final Set<String> owned = new HashSet<>();
        final LinkedHashMap<String, Notice> pending = new LinkedHashMap<>();
        int total;
        boolean dirty = true;
    }

    /**
     * Disconnect removal is queued with execute so it runs on the server thread, the same thread
     * as the tick handler.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

    private DiscoveryNotifications() {}

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(Pulse.TYPE, Pulse.CODEC);
        ServerPlayConnectionEvents.JOIN.register((h, sender, s) -> start(h.player));
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> s.execute(() -> STATES.remove(h.player)));
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> STATES.clear());
        BlockKnowledgeEvents.CHANGED.register(DiscoveryNotifications::changed);
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Sends at most once every 10 ticks, so several changes in that window share one
            // pulse.
            if (server.getTickCount() % 10 != 0) return;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (ProgressEffects.get(p) == null) continue;
                // Seeds players whose join seeding was skipped, for example while knowledge was
                // not healthy; start may decline again, hence the null check.
                if (!STATES.containsKey(p)) start(p);
                State s = STATES.get(p);
                if (s != null && s.dirty && ServerPlayNetworking.canSend(p, Pulse.TYPE)) {
                    ServerPlayNetworking.send(p, drain(p));
                }
            }
        });
    }

    /**
     * Replaces any existing state, so pending notices are dropped and the counts are rebuilt from
     * the snapshot.
     */
    public static void start(ServerPlayer p) {
        // Only seed a session from a healthy knowledge collection.
        if (ProgressEffects.get(p) == null || !BlockKnowledgeService.healthy(p)) return;
        List<BlockKnowledge> snapshot = BlockKnowledgeService.snapshot(p);
        State s = new State();
        s.total = snapshot.size();
        for (BlockKnowledge k : snapshot) {
            if (k.known()) s.known.add(k.blockId());
            if (k.seen()) s.seen.add(k.blockId());
            if (k.possessed()) s.owned.add(k.blockId());
        }
        STATES.put(p, s);
    }

    private static void changed(ServerPlayer p, BlockKnowledge k, BlockKnowledgeEvents.Activity activity) {
        State s = STATES.get(p);
        if (s == null || ProgressEffects.get(p) == null) return;
        // Newly known blocks only refresh the counter; notices are for first sightings and first possession.
        s.dirty |= k.known() && s.known.add(k.blockId());
        boolean firstSeen = k.seen() && s.seen.add(k.blockId());
        boolean firstOwned = k.possessed() && s.owned.add(k.blockId());
        if (!firstSeen && !firstOwned) return;
        // Merges with a queued notice: a block first seen and then first owned before a drain
        // gives one notice with owned set to true.
        Notice previous = s.pending.get(k.blockId());
        s.pending.put(k.blockId(), new Notice(k.blockId(), firstOwned || (previous != null && previous.owned)));
        while (s.pending.size() > 32) s.pending.remove(s.pending.keySet().iterator().next());
        s.dirty = true;
    }

    /**
     * Throws when the player has no state. The caller checks dirty first and sends the result;
     * draining clears the queue and the dirty flag.
     */
    public static Pulse drain(ServerPlayer p) {
        State s = STATES.get(p);
        if (s == null) throw new IllegalStateException("No discovery session");
        Pulse pulse = new Pulse(s.known.size(), s.total, List.copyOf(s.pending.values()));
        s.pending.clear();
        s.dirty = false;
        return pulse;
    }
}
