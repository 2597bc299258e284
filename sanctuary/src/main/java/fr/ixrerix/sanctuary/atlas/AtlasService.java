/*
 * Serves each player's per-altitude atlas in the overworld. It loads one store per altitude from
 * the world folder on first use, and every fourth tick it fills the stores by sampling chunks
 * around the player. It answers client requests by queueing a job that streams tiles back a few
 * per tick. Requests are moved onto the server thread, so all access to the per-server, per-player
 * state happens in tick order. Stores are saved one layer per tick on a timer, and in full on
 * disconnect and on server stop; a load or save error disables that player's atlas until the state
 * is dropped.
 */
package fr.ixrerix.sanctuary.atlas;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.knowledge.census.LoadedChunks;
import fr.ixrerix.sanctuary.operator.OperatorService;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public final class AtlasService {
    /**
     * Atlas state per server and then per player; weak keys let a discarded server drop its
     * entries, and SERVER_STOPPING also removes them after saving.
     */
    private static final Map<MinecraftServer, Map<UUID, State>> STATES = new WeakHashMap<>();
    /**
     * The 25 chunk offsets of the 5x5 square around the player, nearest first, used as the
     * sampling pattern.
     */
    private static final int[][] OFFSETS = offsets();
    private AtlasService() {}

    public static void register() {
        AtlasMarkers.register();
        PayloadTypeRegistry.serverboundPlay().register(AtlasPayloads.Request.TYPE,
                AtlasPayloads.Request.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AtlasPayloads.Response.TYPE,
                AtlasPayloads.Response.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AtlasDemeurePayload.TYPE,
                AtlasDemeurePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(AtlasPayloads.Request.TYPE,
                (p, c) -> c.server().execute(() -> request(c.player(), p)));
        ServerTickEvents.END_SERVER_TICK.register(AtlasService::tick);
        // Removing the state on disconnect means a reconnect reloads the stores from disk, which
        // also retries an atlas that failed to load.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            var states = STATES.get(server);
            State state;
            if (states != null
                    && (state = states.remove(handler.player.getUUID())) != null) save(state);
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            var states = STATES.remove(server);
            if (states != null) states.values().forEach(AtlasService::save);
        });
    }

    public static boolean canOperate(ServerPlayer player) {
        return OperatorService.allowed(player);
    }
    /**
     * Reading needs a healthy progression session and the overworld; an operator request also
     * needs operator permission, and a normal one needs a progress record with the atlas unlocked.
     */
    public static boolean canRead(ServerPlayer player, boolean operator) {
        var session = ProgressionService.session(player.level().getServer());
        var record = ProgressEffects.get(player);
        return session != null && session.healthy
                && player.level().dimension() == Level.OVERWORLD
                && (operator ? canOperate(player) : record != null && record.atlas());
    }

    private static State state(ServerPlayer player) {
        var server = player.level().getServer();
        // Creates the state on first access for each server and player. A load failure is recorded
        // in the cached state rather than thrown, so later calls get the same failed state without
        // reading the files again.
        return STATES.computeIfAbsent(server, ignored -> new HashMap<>())
                .computeIfAbsent(player.getUUID(), id -> {
                    var state = new State();
                    // Starting lastSave at the current tick delays the first periodic save by 240
                    // ticks.
                    state.lastSave = server.getTickCount();
                    try {
                        var root = server.getWorldPath(LevelResource.ROOT)
                                .resolve("data/sanctuary-atlas");
                        long seed = server.overworld().getSeed();
                        state.store = new AtlasStore(root.resolve(id + ".json"), id, seed);
                        // The 640 layer shares the main store file; other altitudes get their own files
                        for (int altitude : AtlasAltitude.LEVELS)
                            state.layers.put(altitude, altitude == AtlasAltitude.SURFACE ? state.store
                                    : new AtlasStore(root.resolve("layers/" + id + "/" + altitude + ".json"), id, seed));
                    } catch (Exception e) {
                        // If a store fails to load, layers holds only the altitudes built before
                        // the error; failed makes callers skip them, and save never writes over
                        // the file.
                        state.failed = true;
                        SanctuaryMod.LOGGER.error(
                                "Atlas unavailable for {} (file preserved)", id, e);
                    }
                    return state;
                });
    }
    public static AtlasStore observations(ServerPlayer player) { return state(player).store; }
    public static AtlasStore observations(ServerPlayer player, int altitude) {
        // The altitude is checked by AtlasAltitude.validate before lookup; after a load failure
        // this can return null for a layer that was never created.
        return state(player).layers.get(AtlasAltitude.validate(altitude));
    }
    private static void save(State state) {
        if (state.failed || state.store == null) return;
        try {
            // The surface entry is the same object as store, so it is saved once through layers;
            // the first exception stops the loop and leaves later layers unsaved.
            for (AtlasStore store : state.layers.values()) store.save();
        } catch (Exception e) {
            // Marking failed stops sampling, saving and job work for this player until the state
            // is recreated.
            state.failed = true; state.job = null;
            SanctuaryMod.LOGGER.error("Could not save atlas (file preserved)", e);
        }
    }

    private static void request(ServerPlayer player, AtlasPayloads.Request request) {
        var session = ProgressionService.session(player.level().getServer());
        if (session == null || !session.healthy) {
            reply(player, request, true, true, "unavailable", List.of());
            return;
        }
        var state = state(player);
        // A zero token cancels the running job; it is handled before the rate limit, so cancelling
        // is never throttled.
        if (request.token() == 0) { state.job = null; return; }
        int now = player.level().getServer().getTickCount();
        // Any new request drops the previous job, even one that is rejected below.
        state.job = null;
        // Requests less than 10 ticks apart get a retry status; lastRequest starts at -100, so the
        // first request always passes.
        if (now - state.lastRequest < 10) {
            reply(player, request, true, true, "retry", List.of());
            return;
        }
        state.lastRequest = now;
        if (state.failed) {
            reply(player, request, true, true, "storage_invalid", List.of());
            return;
        }
        if (!canRead(player, request.operator())) {
            // The reason is chosen in order: the wrong dimension wins, then operator requests are
            // denied and normal ones are locked.
            reply(player, request, true, true,
                    player.level().dimension() != Level.OVERWORLD ? "dimension"
                            : (request.operator() ? "denied" : "locked"), List.of());
            return;
        }
        var store = state.layers.get(request.altitude());
        var keys = new ArrayList<AtlasStore.Key>();
        // The window is 64 by 64 chunks with the centre at offset 32; for centerX 10 it spans x
        // from -22 to 41.
        int minX = request.centerX() - 32, minZ = request.centerZ() - 32;
        if (request.operator()) {
            // Operator requests list loaded chunks in the window, which are sampled live later;
            // normal requests list only tiles already stored.
            for (var chunk : LoadedChunks.full(player.level())) {
                var pos = chunk.getPos();
                if (inside(pos.x(), pos.z(), minX, minZ)) keys.add(new AtlasStore.Key(pos.x(), pos.z()));
            }
        } else {
            for (int z = minZ; z < minZ + 64; z++) for (int x = minX; x < minX + 64; x++)
                if (Math.abs((long) x) <= 1_875_000 && Math.abs((long) z) <= 1_875_000
                        && store.contains(x, z)) keys.add(new AtlasStore.Key(x, z));
        }
        // Ordering by Manhattan distance streams nearer tiles first, and the long arithmetic keeps
        // the difference from overflowing; with centre (0,0), key (3,-4) scores 7 and comes before
        // (8,0).
        keys.sort(Comparator.comparingLong(k -> Math.abs((long) k.x() - request.centerX())
                + Math.abs((long) k.z() - request.centerZ())));
        // This first reply has reset set and carries no tiles; done is already true when nothing
        // matched, and then no job is queued.
        reply(player, request, true, keys.isEmpty(), store.full() ? "full" : "ready",
                List.of());
        if (!keys.isEmpty()) state.job = new Job(request, new ArrayDeque<>(keys));
    }

    private static boolean inside(int x, int z, int minX, int minZ) {
        return x >= minX && x < minX + 64 && z >= minZ && z < minZ + 64;
    }
    private static void tick(MinecraftServer server) {
        var session = ProgressionService.session(server);
        // Nothing is sampled, saved or streamed while the progression session is missing or
        // unhealthy.
        if (session == null || !session.healthy) return;
        int now = server.getTickCount();
        // Shared by all players, so the periodic save writes at most one layer per tick in total.
        boolean saved = false;
        var states = STATES.get(server);
        for (var player : server.getPlayerList().getPlayers()) {
            // Players without a progress record are skipped unless a request already gave them
            // state; no store is created for them here and they are not sampled.
            boolean recorded = ProgressEffects.get(player) != null;
            if (!recorded && (states == null || !states.containsKey(player.getUUID()))) continue;
            var state = state(player);
            if (state.failed) continue;
            if (recorded && player.level().dimension() == Level.OVERWORLD && player.isAlive()
                    && !player.isSpectator() && now % 4 == 0) {
                // One offset is used per sampling tick, so the full 5x5 square around the player
                // is covered every 100 ticks, starting with the player's own chunk.
                var offset = OFFSETS[state.cursor++ % OFFSETS.length];
                var position = player.chunkPosition();
                int x = position.x() + offset[0], z = position.z() + offset[1];
                // Each sampled altitude goes through AtlasFog.reveal with the player's block
                // position and is merged into the store of the same altitude.
                if (Math.abs((long) x) <= 1_875_000 && Math.abs((long) z) <= 1_875_000)
                    AtlasSampler.sampleLayers(player.level(), x, z).forEach((altitude, tile) ->
                            state.layers.get(altitude).observe(AtlasFog.reveal(
                                    tile, player.getX(), player.getZ())));
            }
            // At most one layer of one player is saved per tick, rotating through the layers
            if (!saved && now - state.lastSave >= 240) {
                // The first player in list order whose last save is at least 240 ticks old saves
                // the next layer in LEVELS order; other players wait for a later tick, so each
                // player cycles through N layers in about N times 240 ticks.
                try { state.layers.get(AtlasAltitude.LEVELS.get(state.saveLayer++
                        % AtlasAltitude.LEVELS.size())).save(); }
                catch (Exception e) {
                    state.failed = true; state.job = null;
                    SanctuaryMod.LOGGER.error("Could not save atlas layer (file preserved)", e);
                }
                // lastSave is reset even after a failed save; in that case the state is already
                // marked failed.
                state.lastSave = now; saved = true;
            }
            var job = state.job;
            if (job == null) continue;
            // Permission is checked again each tick because it can be lost while a job streams;
            // the client then gets a reset denied reply and the job is dropped.
            if (!canRead(player, job.request.operator())) {
                reply(player, job.request, true, true, "denied", List.of());
                state.job = null; continue;
            }
            var tiles = new ArrayList<AtlasStore.Tile>();
            // Operator tiles are sampled from the world at 4 per tick, while stored tiles are
            // copied out of the store at 16 per tick.
            int budget = job.request.operator() ? 4 : 16;
            while (budget-- > 0 && !job.remaining.isEmpty()) {
                var key = job.remaining.removeFirst();
                var tile = job.request.operator()
                        ? AtlasSampler.sample(player.level(), key.x(), key.z(), job.request.altitude())
                        : state.layers.get(job.request.altitude()).get(key.x(), key.z());
                // Keys that yield no tile are skipped, and the reply still goes out, possibly with
                // an empty tile list.
                if (tile != null) tiles.add(tile);
            }
            boolean done = job.remaining.isEmpty();
            // Follow-up replies have reset cleared; the status reports whether the layer has
            // reached MAX_TILES.
            reply(player, job.request, false, done,
                    state.layers.get(job.request.altitude()).full() ? "full" : "ready", tiles);
            if (done) state.job = null;
        }
    }

    private static void reply(ServerPlayer player, AtlasPayloads.Request request, boolean reset,
                              boolean done, String status, List<AtlasStore.Tile> tiles) {
        // Each payload is sent only if the client registered its type.
        if (ServerPlayNetworking.canSend(player, AtlasPayloads.Response.TYPE))
            ServerPlayNetworking.send(player, new AtlasPayloads.Response(
                    request.token(), reset, done, canOperate(player), request.operator(),
                    status, tiles));
        // Markers go only with a reset reply whose status is ready or full, which is once per
        // accepted request; they never go with error replies or streamed batches.
        if (reset && (status.equals("ready") || status.equals("full"))
                && ServerPlayNetworking.canSend(player, AtlasMarkerPayload.TYPE))
            ServerPlayNetworking.send(player, AtlasMarkers.snapshot(player, request));
        // The Demeure payload goes with every reply that carries tiles and uses the same token.
        if (!tiles.isEmpty() && ServerPlayNetworking.canSend(player, AtlasDemeurePayload.TYPE))
            ServerPlayNetworking.send(player, new AtlasDemeurePayload(request.token(),
                    AtlasDemeurePayload.forTiles(player, request.operator(), tiles)));
    }

    private static int[][] offsets() {
        var values = new ArrayList<int[]>();
        for (int z = -2; z <= 2; z++) for (int x = -2; x <= 2; x++) values.add(new int[]{x, z});
        // The sort is stable, so ties keep row order: (0,0) comes first, then (0,-1), (-1,0),
        // (1,0) and (0,1), and the corners at distance 8 come last.
        values.sort(Comparator.comparingInt(p -> p[0] * p[0] + p[1] * p[1]));
        return values.toArray(int[][]::new);
    }

    /**
     * A pending stream: the request it answers and the keys still to send, nearest first.
     */
    private record Job(AtlasPayloads.Request request, ArrayDeque<AtlasStore.Key> remaining) {}
    private static final class State {
        AtlasStore store;
        boolean failed;
        /**
         * Index into OFFSETS, advanced once per sampling tick.
         */
        int cursor;
        int lastRequest = -100;
        int lastSave;
        /**
         * Index into AtlasAltitude.LEVELS of the next layer to save on the timer.
         */
        int saveLayer;
        Job job;
        /**
         * Insertion order follows AtlasAltitude.LEVELS, so save writes the layers in that order.
         */
        final Map<Integer, AtlasStore> layers = new LinkedHashMap<>();
    }
}
