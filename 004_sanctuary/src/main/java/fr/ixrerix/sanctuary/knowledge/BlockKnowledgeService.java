/*
 * Keeps a per-player record of which blocks each player has seen, possessed and placed, and merges
 * it with vanilla statistics into BlockKnowledge values. Event hooks feed it: every server tick
 * diffs each player's inventory, and a staggered ray cast samples what the player looks at; each
 * change fires BlockKnowledgeEvents.CHANGED with a freshly computed value. Sessions are created
 * lazily on the server thread by loading a per-player store, and a load or save error marks the
 * session failed so later writes are refused. Dirty sessions are written periodically, before
 * world saves, when the server stops and when a player disconnects.
 */
package fr.ixrerix.sanctuary.knowledge;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Loads and guards each player's independent persistent block memory. */
public final class BlockKnowledgeService {
    /**
     * Ticks between ray casts per player; adding the entity id staggers players, e.g. tick 12 with
     * id 3 gives floorMod(15, 5) = 0, so that player casts on ticks 12, 17, 22.
     */
    public static final int OBSERVATION_INTERVAL = 5;
    /**
     * Server ticks between periodic flushes of dirty sessions.
     */
    public static final int SAVE_INTERVAL = 600;
    /**
     * Ray length in blocks from the eye position.
     */
    public static final double OBSERVATION_DISTANCE = 32.0D;
    public static final TagKey<Block> NATURAL_STRUCTURE_MATERIALS =
            TagKey.create(Registries.BLOCK, SanctuaryMod.id("structure_palette/natural"));
    /**
     * Keyed by server instance identity, then by player UUID; the server's entry is dropped on
     * SERVER_STOPPED, so a later server in the same process starts with fresh sessions.
     */
    private static final Map<MinecraftServer, Map<UUID, Session>> SESSIONS =
            new IdentityHashMap<>();
    /**
     * Built on first use and then reused for the rest of the process.
     */
    private static List<Block> catalog;

    private BlockKnowledgeService() {
    }

    public static void register() {
        // Observing the inventory on join also creates the session, which loads the stored
        // history.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                observeInventory(handler.player));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                server.execute(() -> {
                    Map<UUID, Session> sessions = SESSIONS.get(server);
                    if (sessions == null) return;
                    Session session = sessions.remove(handler.player.getUUID());
                    if (session != null) save(session);
                }));
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                observeInventory(player);
                if (Math.floorMod(server.getTickCount() + player.getId(),
                        OBSERVATION_INTERVAL) == 0) observeLook(player);
            }
            if (server.getTickCount() % SAVE_INTERVAL == 0) flush(server);
        });
        // Runs after the SERVER_STOPPING flush, so no dirty session remains when the map is
        // discarded.
        ServerLifecycleEvents.BEFORE_SAVE.register((server, flush, force) -> flush(server));
        ServerLifecycleEvents.SERVER_STOPPING.register(BlockKnowledgeService::flush);
        ServerLifecycleEvents.SERVER_STOPPED.register(SESSIONS::remove);
    }

    /** Returns whether a player's previous or just-loaded history is trustworthy. */
    public static boolean healthy(ServerPlayer player) {
        // May create and load the session as a side effect.
        return !session(player).failed;
    }

    /** Rebuilds all current Blocodex values from memory and player statistics. */
    public static List<BlockKnowledge> snapshot(ServerPlayer player) {
        // Refreshes carried counts first, then throws IllegalStateException if the history failed
        // to load or save.
        observeInventory(player);
        Session session = requireHealthy(player);
        List<BlockKnowledge> result = new ArrayList<>(catalog().size());
        for (Block block : catalog()) result.add(value(player, block, session));
        // Immutable and ordered by block id because the catalog is sorted.
        return List.copyOf(result);
    }

    /** Reads one block, updating possession from the live inventory first. */
    public static BlockKnowledge knowledge(ServerPlayer player, Block block) {
        observeInventory(player);
        return value(player, block, requireHealthy(player));
    }

    /** Snapshot entries matching the condition whose block carries the given material tag. */
    public static List<BlockKnowledge> palette(
            ServerPlayer player,
            Predicate<BlockKnowledge> condition,
            TagKey<Block> materials) {
        Objects.requireNonNull(condition, "condition");
        Objects.requireNonNull(materials, "materials");
        // Each entry's id string is parsed back to a registry block to test the tag on its default
        // state.
        return snapshot(player).stream().filter(condition).filter(entry ->
                BuiltInRegistries.BLOCK.getValue(Identifier.parse(entry.blockId()))
                        .defaultBlockState().is(materials)).toList();
    }

    /** Adds a sighted block to the requesting player's history only. */
    public static void recordSeen(ServerPlayer player, Block block) {
        if (block.defaultBlockState().isAir() || player.isSpectator()) return;
        Session session = session(player);
        // The memory's recordSeen result gates the rest, so the event fires and the session is
        // marked dirty only when it reports a change.
        if (session.failed || !session.memory.recordSeen(id(block))) return;
        session.dirty = true;
        changed(player, block, session, BlockKnowledgeEvents.Activity.SEEN);
    }

    /** Adds placement progress to the player's history. */
    public static void recordPlaced(ServerPlayer player, Block block) {
        if (block.defaultBlockState().isAir() || player.isSpectator()) return;
        // Refreshes carried counts so the event value reflects the current inventory.
        observeInventory(player);
        Session session = session(player);
        if (session.failed) return;
        // Unlike sightings, every placement marks the session dirty and fires an event.
        session.memory.recordPlaced(id(block));
        session.dirty = true;
        changed(player, block, session, BlockKnowledgeEvents.Activity.PLACED);
    }

    /** Records newly possessed blocks and reports every changed carried count. */
    public static void observeInventory(ServerPlayer player) {
        Session session = session(player);
        if (session.failed) return;
        Map<Block, Integer> current = inventory(player);
        Map<Block, Integer> previous = session.carried;
        // The new map is installed before any event fires, so value() reports the new counts.
        session.carried = current;

        for (Block block : current.keySet()) {
            // Only blocks whose possession the memory reports as newly recorded fire POSSESSED.
            if (!session.memory.recordPossessed(id(block))) continue;
            session.dirty = true;
            changed(player, block, session, BlockKnowledgeEvents.Activity.POSSESSED);
        }
        // Compares the union of old and new keys so blocks that vanished are reported too; e.g.
        // previous {stone=3} and current {stone=1, dirt=2} fire INVENTORY for both stone and dirt.
        if (!current.equals(previous)) {
            Set<Block> changedBlocks = new HashSet<>(previous.keySet());
            changedBlocks.addAll(current.keySet());
            for (Block block : changedBlocks) {
                if (!current.getOrDefault(block, 0)
                        .equals(previous.getOrDefault(block, 0)))
                    changed(player, block, session, BlockKnowledgeEvents.Activity.INVENTORY);
            }
        }
    }

    /** Turns mined, dropped and picked-up statistics into knowledge events. */
    public static void statChanged(ServerPlayer player, Stat<?> stat) {
        Block block;
        BlockKnowledgeEvents.Activity activity;
        // Only mined, dropped and picked-up statistics on blocks or block items are handled;
        // anything else returns at once.
        if (stat.getType() == Stats.BLOCK_MINED && stat.getValue() instanceof Block mined) {
            block = mined;
            activity = BlockKnowledgeEvents.Activity.MINED;
        } else if ((stat.getType() == Stats.ITEM_DROPPED
                || stat.getType() == Stats.ITEM_PICKED_UP)
                && stat.getValue() instanceof BlockItem item) {
            block = item.getBlock();
            activity = stat.getType() == Stats.ITEM_DROPPED
                    ? BlockKnowledgeEvents.Activity.DROPPED
                    : BlockKnowledgeEvents.Activity.POSSESSED;
        } else return;

        Session session = session(player);
        if (session.failed || block.defaultBlockState().isAir()) return;
        observeInventory(player);
        // A positive dropped or picked-up statistic proves the player held the item, so it records
        // possession; mining alone does not.
        if (stat.getType() != Stats.BLOCK_MINED
                && player.getStats().getValue(stat) > 0
                && session.memory.recordPossessed(id(block))) {
            session.dirty = true;
            changed(player, block, session, BlockKnowledgeEvents.Activity.POSSESSED);
        }
        // POSSESSED is fired only through the branch above, so a pickup never produces two events.
        if (activity != BlockKnowledgeEvents.Activity.POSSESSED) {
            changed(player, block, session, activity);
        }
    }

    /** Samples only currently-loaded chunks along the player's real line of sight. */
    public static void observeLook(ServerPlayer player) {
        if (player.isSpectator() || !player.isAlive() || !healthy(player)) return;
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle().scale(OBSERVATION_DISTANCE));
        if (!finite(start) || !finite(end)) return;
        // Converts the ray's horizontal bounding box, widened by one block, to chunk coordinates;
        // e.g. x from 15.5 to 47.5 gives floor(14.5) >> 4 = 0 and floor(48.5) >> 4 = 3.
        int minX = ((int) Math.floor(Math.min(start.x, end.x) - 1.0D)) >> 4;
        int maxX = ((int) Math.floor(Math.max(start.x, end.x) + 1.0D)) >> 4;
        int minZ = ((int) Math.floor(Math.min(start.z, end.z) - 1.0D)) >> 4;
        int maxZ = ((int) Math.floor(Math.max(start.z, end.z) + 1.0D)) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // A single chunk that is not loaded cancels the whole cast.
                if (!player.level().getChunkSource().hasChunk(x, z)) return;
            }
        }
        BlockHitResult hit = player.level().clip(new ClipContext(
                start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, player));
        if (hit.getType() == HitResult.Type.BLOCK) {
            recordSeen(player, player.level().getBlockState(
                    hit.getBlockPos()).getBlock());
        }
    }

    /**
     * Writes every dirty, healthy session of this server; failures only mark that session failed.
     */
    public static void flush(MinecraftServer server) {
        Map<UUID, Session> sessions = SESSIONS.get(server);
        if (sessions != null) sessions.values().forEach(BlockKnowledgeService::save);
    }

    private static BlockKnowledge value(
            ServerPlayer player, Block block, Session session) {
        // Seen, possessed and placed come from memory; mined and dropped always come from live
        // statistics.
        BlockKnowledgeMemory.Entry history = session.memory.entry(id(block));
        ServerStatsCounter stats = player.getStats();
        // Negative statistic values are clamped to zero.
        long mined = Math.max(0, stats.getValue(Stats.BLOCK_MINED, block));
        long dropped = 0L;
        boolean possessed = history.possessed();
        // Item statistics are used only when the block's item maps back to this same block.
        if (block.asItem() instanceof BlockItem item && item.getBlock() == block) {
            dropped = Math.max(0, stats.getValue(Stats.ITEM_DROPPED, item));
            // Any drop or pickup counts as possession even if memory never recorded it.
            possessed |= dropped > 0L
                    || stats.getValue(Stats.ITEM_PICKED_UP, item) > 0;
        }
        return new BlockKnowledge(id(block), history.seen(),
                possessed, mined, dropped, history.placed(),
                session.carried.getOrDefault(block, 0));
    }

    /** Counts block items in the inventory and the menu's carried stack. */
    private static Map<Block, Integer> inventory(ServerPlayer player) {
        Map<Block, Integer> result = new HashMap<>();
        // Reads every index up to the inventory's container size.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            add(result, player.getInventory().getItem(slot));
        }
        // The stack on the cursor of the open menu is counted so items being moved between slots
        // do not look like they left the inventory.
        if (player.containerMenu != null) add(result, player.containerMenu.getCarried());
        return result;
    }

    private static void add(Map<Block, Integer> result, ItemStack stack) {
        if (!stack.isEmpty() && stack.getItem() instanceof BlockItem item
                && !item.getBlock().defaultBlockState().isAir()) {
            // Counts for the same block in several slots are summed, saturating at
            // Integer.MAX_VALUE instead of overflowing.
            result.merge(item.getBlock(), stack.getCount(),
                    (left, right) -> (int) Math.min(Integer.MAX_VALUE,
                            (long) left + right));
        }
    }

    private static void changed(
            ServerPlayer player, Block block, Session session,
            BlockKnowledgeEvents.Activity activity) {
        // The value is recomputed for every event, so listeners always see current statistics and
        // counts.
        BlockKnowledgeEvents.CHANGED.invoker().onChanged(
                player, value(player, block, session), activity);
    }

    private static Session requireHealthy(ServerPlayer player) {
        Session session = session(player);
        if (session.failed) {
            throw new IllegalStateException("Sanctuary block knowledge is unavailable for "
                    + player.getUUID());
        }
        return session;
    }

    private static Session session(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // Sessions are plain HashMaps, so any off-thread call throws instead of touching them.
        if (!server.isSameThread()) {
            throw new IllegalStateException(
                    "Block knowledge must be accessed on the server thread");
        }
        return SESSIONS.computeIfAbsent(server, ignored -> new HashMap<>())
                .computeIfAbsent(player.getUUID(), uuid -> {
                    BlockKnowledgeStore store = new BlockKnowledgeStore(
                            server.getWorldPath(LevelResource.ROOT)
                                    .resolve("data/sanctuary-blocodex"), uuid);
                    Session created = new Session(store);
                    try {
                        created.memory = store.load();
                    } catch (IOException exception) {
                        // A failed session keeps no memory; every writer checks failed first, so
                        // the existing history on disk is left as it is.
                        created.failed = true;
                        SanctuaryMod.LOGGER.error("Cannot load block knowledge for {};"
                                        + " existing history will not be replaced",
                                uuid, exception);
                    }
                    return created;
                });
    }

    private static void save(Session session) {
        // Clean sessions are skipped, and failed ones are never written.
        if (!session.dirty || session.failed) return;
        try {
            session.store.save(session.memory);
            // Dirty is cleared only after a successful write, so a failed save is retried by
            // nothing but a reload.
            session.dirty = false;
        } catch (IOException exception) {
            // Stays failed until the session is discarded on disconnect or server stop and loaded
            // again.
            session.failed = true;
            SanctuaryMod.LOGGER.error(
                    "Cannot save block knowledge; this history is unavailable until a successful reload",
                    exception);
        }
    }

    private static List<Block> catalog() {
        if (catalog == null) {
            // Air blocks are excluded and the rest are sorted by registry id string.
            catalog = BuiltInRegistries.BLOCK.stream()
                    .filter(block -> !block.defaultBlockState().isAir())
                    .sorted(Comparator.comparing(BlockKnowledgeService::id))
                    .toList();
        }
        return catalog;
    }

    private static String id(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block).toString();
    }

    private static boolean finite(Vec3 vector) {
        // Guards against NaN or infinite positions before they are floored to ints.
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    /**
     * Per-player state: the store, the loaded memory, the last carried counts and the dirty and
     * failed flags.
     */
    private static final class Session {
        final BlockKnowledgeStore store;
        /**
         * Remains null when loading failed.
         */
        BlockKnowledgeMemory memory;
        /**
         * Starts empty, so the first observation reports every carried block as an INVENTORY
         * change.
         */
        Map<Block, Integer> carried = Map.of();
        boolean dirty;
        boolean failed;

        Session(BlockKnowledgeStore store) {
            this.store = store;
        }
    }
}
