/*
 * Receives the client's mining mouse state and keeps at most one Attempt per player, each
 * optionally wrapping a MiningSession that does the charging and breaking. Payload handling is
 * posted to the server's executor. It checks progression health and rank, then stops, refreshes or
 * replaces the player's attempt. A server tick advances every session on that server. Disconnect,
 * respawn and server stop discard the player's entries. destroy and replacesBreakEffect share a
 * thread-local marker, so a break-effect hook can recognise the exact block a session is
 * destroying.
 */
package fr.ixrerix.sanctuary.mining;

import fr.ixrerix.sanctuary.building.BuildingManager;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Server-owned validation and serialisation of one continuous vein operation per player. */
public final class MiningManager {
    /**
     * An attempt can outlive its session with a null session. It still holds the gesture number,
     * so its gesture cannot start again until a release removes it or a new gesture number
     * arrives.
     */
    private static final Map<ServerPlayer, Attempt> ATTEMPTS = new ConcurrentHashMap<>();
    /**
     * Server tick of each player's last accepted start; the -100 default lets the first start
     * through.
     */
    private static final Map<ServerPlayer, Integer> LAST_START = new ConcurrentHashMap<>();
    /**
     * The block that destroy is currently breaking on this thread, restored when destroy returns.
     */
    private static final ThreadLocal<Breaking> BREAKING = new ThreadLocal<>();

    private MiningManager() {}

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(MiningPayload.TYPE, MiningPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(MiningPayload.TYPE,
                (payload, context) -> context.server().execute(() -> handle(context.player(), payload)));
        ServerTickEvents.END_SERVER_TICK.register(MiningManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> forget(handler.player));
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> forget(oldPlayer));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // The keys are collected into a list first, so forget removes entries outside the key
            // stream.
            ATTEMPTS.keySet().stream().filter(player -> player.level().getServer() == server).toList().forEach(MiningManager::forget);
            // Entries here can exist without an attempt, so they are pruned on their own.
            LAST_START.keySet().removeIf(player -> player.level().getServer() == server);
        });
    }

    public static void handle(ServerPlayer player, MiningPayload payload) {
        Attempt current = ATTEMPTS.get(player);
        // A release ends only the attempt with the same gesture; a late release from an earlier
        // gesture is ignored.
        if (!payload.active()) {
            if (current != null && current.gesture == payload.gesture()) {
                current.stop();
                ATTEMPTS.remove(player);
            }
            return;
        }
        ProgressionService.Session session = ProgressionService.session(player.level().getServer());
        ProgressRecord progress = ProgressEffects.get(player);
        // Any failed check, including a rank outside 1 to MAX_RANK, stops the running session but
        // keeps the attempt entry.
        if (session == null || !session.healthy || progress == null || progress.mining() == 0
                || payload.gesture() < 1 || payload.rank() < 1 || payload.rank() > MiningLimits.MAX_RANK) {
            interrupt(player);
            return;
        }
        // The request is capped by the earned mining level, e.g. asking for 7 with mining 3 gives
        // rank 3.
        int rank = MiningLimits.requested(payload.rank(), progress.mining());
        if (current != null && current.gesture == payload.gesture()) {
            if (current.origin.equals(payload.origin()) && current.rank == rank) {
                // A repeat of the same operation only renews the heartbeat; MiningSession.tick
                // ends a session whose heartbeat is more than 12 ticks old.
                if (current.session != null) current.session.refresh();
            } else {
                // changing operation is serialised; a new gesture can start only after this stops
                current.stop();
            }
            return;
        }
        int tick = player.level().getServer().getTickCount();
        // Starts at least 5 ticks apart: after a start at tick 100, a new gesture at tick 104 is
        // dropped without touching the current attempt, while tick 105 passes.
        if (tick - LAST_START.getOrDefault(player, -100) < 5) return;
        LAST_START.put(player, tick);
        if (current != null) current.stop();
        MiningSession next = MiningSession.create(player, payload.origin(), rank);
        if (next != null) {
            // This operation now owns the blocks, so building and vanilla mining must not run alongside it.
            BuildingManager.interrupt(player);
            ((MiningVanillaAccess) player.gameMode).sanctuary$cancelVanillaMining();
        }
        // Stored even when the session is null, so a gesture whose selection came back empty is
        // spent.
        ATTEMPTS.put(player, new Attempt(payload, rank, next));
    }

    public static void tick(MinecraftServer server) {
        ATTEMPTS.forEach((player, attempt) -> {
            if (player.level().getServer() == server) tick(player);
        });
    }

    public static void tick(ServerPlayer player) {
        Attempt attempt = ATTEMPTS.get(player);
        if (attempt == null || attempt.session == null) return;
        // A false tick stops the session but leaves the attempt, which is removed only on release
        // or forget.
        if (!attempt.session.tick()) attempt.stop();
    }

    public static void interrupt(ServerPlayer player) {
        Attempt attempt = ATTEMPTS.get(player);
        if (attempt != null) attempt.stop();
    }

    public static void forget(ServerPlayer player) {
        // Interrupts first so the session clears its crack overlays before the entry is dropped.
        interrupt(player);
        ATTEMPTS.remove(player);
        LAST_START.remove(player);
    }

    public static boolean active(ServerPlayer player) {
        Attempt active = ATTEMPTS.get(player);
        // Counts as active only while a session is live, not merely while an attempt entry exists.
        return active != null && active.session != null;
    }

    public static int selectedCount(ServerPlayer player) {
        Attempt active = ATTEMPTS.get(player);
        return active != null && active.session != null ? active.session.size() : 0;
    }

    /**
     * Runs the complete vanilla destruction of one block while marking it, so the block-break
     * effect it would emit can be replaced. The session plays its own effect instead.
     */
    static boolean destroy(ServerPlayer player, BlockPos pos) {
        // The previous marker is saved and put back in finally, so a nested destroy on this thread
        // leaves the outer marker intact. The thread-local is removed when there was none, even if
        // destroyBlock throws.
        Breaking previous = BREAKING.get();
        BREAKING.set(new Breaking(player, pos));
        try {
            return player.gameMode.destroyBlock(pos);
        } finally {
            if (previous == null) BREAKING.remove();
            else BREAKING.set(previous);
        }
    }

    public static boolean replacesBreakEffect(Entity breaker, BlockPos pos) {
        Breaking breaking = BREAKING.get();
        // Matches the player by identity and the position by value.
        return breaking != null && breaking.player == breaker && breaking.pos.equals(pos);
    }

    private record Breaking(ServerPlayer player, BlockPos pos) {}

    /**
     * Gesture, origin and rank are fixed at creation. The session is nulled on stop, so repeated
     * stop calls do nothing more.
     */
    private static final class Attempt {
        final int gesture;
        final BlockPos origin;
        final int rank;
        MiningSession session;

        Attempt(MiningPayload payload, int rank, MiningSession session) {
            this.gesture = payload.gesture();
            this.origin = payload.origin();
            this.rank = rank;
            this.session = session;
        }

        void stop() {
            if (session != null) session.stop();
            session = null;
        }
    }
}
