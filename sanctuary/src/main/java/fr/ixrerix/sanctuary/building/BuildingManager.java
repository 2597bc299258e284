/*
 * Runs group placement on the server. Clients send BuildingPayload messages that start, refresh or
 * stop an attempt, and each server tick advances the live sessions. ATTEMPTS holds one Attempt per
 * player, tied to a gesture number. LAST_START throttles new starts. PLACING marks, per thread,
 * the placement in progress, so code reached from useItemOn can ask placing and
 * placementStillValid. Player entries are dropped on disconnect, on respawn and when their server
 * stops.
 */
package fr.ixrerix.sanctuary.building;

import fr.ixrerix.sanctuary.mining.MiningManager;
import fr.ixrerix.sanctuary.mining.MiningVanillaAccess;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;

public final class BuildingManager {
    /**
     * A stopped Attempt stays here with a null session, so later payloads carrying the same
     * gesture do not start it again.
     */
    private static final Map<ServerPlayer, Attempt> ATTEMPTS = new ConcurrentHashMap<>();
    /**
     * Server tick of each player's last started attempt.
     */
    private static final Map<ServerPlayer, Integer> LAST_START = new ConcurrentHashMap<>();
    private static final ThreadLocal<Placing> PLACING = new ThreadLocal<>();

    private BuildingManager() {
    }

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(
                BuildingPayload.TYPE, BuildingPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
                BuildingPayload.TYPE,
                (payload, context) -> context.server().execute(() -> handle(context.player(), payload)));
        ServerTickEvents.END_SERVER_TICK.register(BuildingManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> forget(handler.player));
        // Respawning creates a new player object, so the old one's entries are dropped.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> forget(oldPlayer));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            ATTEMPTS.keySet().stream()
                    .filter(p -> p.level().getServer() == server)
                    .toList()
                    .forEach(BuildingManager::forget);
            LAST_START.keySet().removeIf(p -> p.level().getServer() == server);
        });
    }

    public static void handle(ServerPlayer player, BuildingPayload payload) {
        Attempt current = ATTEMPTS.get(player);
        // A release ends the attempt only for the gesture it names; a release for an older gesture
        // is ignored.
        if (!payload.active()) {
            if (current != null && current.gesture == payload.gesture()) {
                current.stop();
                ATTEMPTS.remove(player);
            }
            return;
        }

        ProgressionService.Session session = ProgressionService.session(player.level().getServer());
        ProgressRecord progress = ProgressEffects.get(player);
        // Any invalid request stops the current session but leaves its entry in place.
        if (session == null || !session.healthy
                || progress == null || progress.building() == 0
                || payload.gesture() < 1
                || payload.rank() < 1
                || payload.rank() > BuildingLimits.MAX_RANK) {
            interrupt(player);
            return;
        }
        int rank = BuildingLimits.requested(payload.rank(), progress.building());
        // The same gesture with the same origin and rank only refreshes the session; a changed
        // origin or rank stops it without starting another.
        if (current != null && current.gesture == payload.gesture()) {
            if (current.origin.equals(payload.origin()) && current.rank == rank) {
                if (current.session != null) {
                    current.session.refresh();
                }
            } else {
                current.stop();
            }
            return;
        }
        int tick = player.level().getServer().getTickCount();
        // A new start must come at least 5 ticks after the last one, and the default of -100 lets
        // the first start through. With a last start at tick 200, a payload at 203 is ignored and
        // one at 205 starts.
        if (tick - LAST_START.getOrDefault(player, -100) < 5) {
            return;
        }
        LAST_START.put(player, tick);
        if (current != null) {
            current.stop();
        }
        // create may return null, and the Attempt is stored anyway, which uses up the gesture.
        // Mining is interrupted only when a session actually begins.
        BuildingSession next = BuildingSession.create(player, payload.origin(), rank);
        if (next != null) {
            MiningManager.interrupt(player);
            ((MiningVanillaAccess) player.gameMode).sanctuary$cancelVanillaMining();
        }
        ATTEMPTS.put(player, new Attempt(payload, rank, next));
    }

    public static void tick(MinecraftServer server) {
        ATTEMPTS.forEach((player, attempt) -> {
            if (player.level().getServer() == server) {
                tick(player);
            }
        });
    }

    public static void tick(ServerPlayer player) {
        Attempt attempt = ATTEMPTS.get(player);
        // A session whose tick returns false is stopped but stays in the map.
        if (attempt != null && attempt.session != null && !attempt.session.tick()) {
            attempt.stop();
        }
    }

    public static void interrupt(ServerPlayer player) {
        Attempt attempt = ATTEMPTS.get(player);
        if (attempt != null) {
            attempt.stop();
        }
    }

    public static void forget(ServerPlayer player) {
        interrupt(player);
        ATTEMPTS.remove(player);
        LAST_START.remove(player);
    }

    public static boolean active(ServerPlayer player) {
        Attempt a = ATTEMPTS.get(player);
        return a != null && a.session != null;
    }

    public static int selectedCount(ServerPlayer player) {
        Attempt a = ATTEMPTS.get(player);
        return a != null && a.session != null ? a.session.size() : 0;
    }

    /**
     * Saves the previous marker and restores it afterwards, so a nested placement does not clear
     * the outer one.
     */
    static InteractionResult place(
            ServerPlayer player, BuildSelection.Target target,
            ItemStack stack, ItemStack expected) {
        Placing previous = PLACING.get();
        PLACING.set(new Placing(player, target, stack, expected));
        try {
            return PlacementOrientation.with(
                    player, target.hit(), target.view(),
                    () -> player.gameMode.useItemOn(
                            player, player.level(), stack,
                            InteractionHand.MAIN_HAND, target.hit()));
        } finally {
            if (previous == null) {
                PLACING.remove();
            } else {
                PLACING.set(previous);
            }
        }
    }

    public static boolean placing(ServerPlayer player) {
        Placing p = PLACING.get();
        return p != null && p.player == player;
    }

    /**
     * True for any thread not placing for this player. Otherwise the main hand must still hold the
     * very same stack, still matching the expected copy, and the target must still pass the full
     * check.
     */
    public static boolean placementStillValid(ServerPlayer player) {
        Placing p = PLACING.get();
        return p == null || p.player != player
                || player.getMainHandItem() == p.stack
                && ItemStack.matches(p.stack, p.expected)
                && BuildSelection.context(player, p.target) != null;
    }

    private static final class Attempt {
        final int gesture;
        final BlockPos origin;
        final int rank;
        BuildingSession session;

        Attempt(BuildingPayload payload, int rank, BuildingSession session) {
            this.gesture = payload.gesture();
            this.origin = payload.origin();
            this.rank = rank;
            this.session = session;
        }

        /**
         * Clears only the session; the gesture, origin and rank stay for matching later payloads.
         */
        void stop() {
            session = null;
        }
    }

    private record Placing(
            ServerPlayer player, BuildSelection.Target target,
            ItemStack stack, ItemStack expected) {
    }
}
