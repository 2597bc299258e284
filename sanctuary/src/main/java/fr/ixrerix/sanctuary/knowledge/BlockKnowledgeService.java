/*
 * Keeps each player's Sanctuary block codex in a session per server, loaded from a per-player
 * store under the world's data/sanctuary-blocodex folder. Join and every tick rescan inventories,
 * and look rays run every fifth tick, staggered per player. Callers feed placements and stat
 * changes in, and each recorded change fires BlockKnowledgeEvents.CHANGED with a freshly built
 * BlockKnowledge. Sessions are saved every 600 ticks, before world saves, on stop and on
 * disconnect. A failed load or save marks the session failed, which makes reads throw and writes
 * do nothing. Sessions may only be reached on the server thread.
 */
package fr.ixrerix.sanctuary.knowledge;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.knowledge.BlockKnowledgeEvents.Activity;
import fr.ixrerix.sanctuary.recipes.RecipeService;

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
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/// Server-authoritative bridge between gameplay observations and the persistent
/// Sanctuary block codex.  Other systems should use this service instead of
/// touching the store or creating their own gameplay hooks.
@SuppressWarnings("unused")
public final class BlockKnowledgeService {
    /**
     * In ticks, with each player offset by entity id in the tick handler.
     */
    public static final int OBSERVATION_INTERVAL = 5;
    /**
     * In ticks, so 30 seconds at the standard 20 ticks per second.
     */
    public static final int SAVE_INTERVAL = 600;
    /**
     * Length of the block look ray in blocks.
     */
    public static final double OBSERVATION_DISTANCE = 32.0;

    /// Tag of natural materials usable in structure palettes.
    public static final TagKey<Block> NATURAL_STRUCTURE_MATERIALS = TagKey.create(
        Registries.BLOCK,
        SanctuaryMod.id("structure_palette/natural"));

    /**
     * Keyed by server identity and cleared for a server on SERVER_STOPPED. session() refuses calls
     * from outside the server thread.
     */
    private static final Map<MinecraftServer, Map<UUID, Session>> SESSIONS =
        new IdentityHashMap<>();
    /**
     * Built once and kept for the life of the process, even across servers.
     */
    private static List<Block> catalog;

    private BlockKnowledgeService() {
    }

    public static void register() {
        DiscoveryCommands.register();

        // Scanning on join also creates the session, which loads the player's store.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
            observeInventory(handler.player));
        // Runs on the server thread through execute. It drops the session and saves it if dirty,
        // and a failed session is dropped unsaved so the next join tries a fresh load.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
            server.execute(() -> {
                Map<UUID, Session> sessions = SESSIONS.get(server);
                if (sessions == null) {
                    return;
                }
                Session session = sessions.remove(handler.player.getUUID());
                if (session != null) {
                    save(session);
                }
            }));

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                observeInventory(player);
                // Spreads look rays over ticks. At tick 100, a player with id 10 gives 110 mod 5 =
                // 0 and is scanned, while id 7 gives 2 and is not. floorMod keeps negative sums in
                // range.
                if (Math.floorMod(server.getTickCount() + player.getId(), OBSERVATION_INTERVAL) == 0) {
                    observeLook(player);
                }
            }

            // flush writes only dirty, non-failed sessions.
            if (server.getTickCount() % SAVE_INTERVAL == 0) {
                flush(server);
            }
        });
        // Keeps the codex in step with world saves.
        ServerLifecycleEvents.BEFORE_SAVE.register((server, flush, force) -> flush(server));
        ServerLifecycleEvents.SERVER_STOPPING.register(BlockKnowledgeService::flush);
        // Runs after the flush on SERVER_STOPPING, discarding that server's session map.
        ServerLifecycleEvents.SERVER_STOPPED.register(SESSIONS::remove);
    }

    /**
     * Creates and loads the session if none exists yet.
     */
    public static boolean healthy(ServerPlayer player) {
        return !session(player).failed;
    }

    /**
     * Rescans first so carried counts are current, then throws IllegalStateException for a failed
     * session. It returns one entry per non-air registered block, sorted by id, as an unmodifiable
     * list.
     */
    public static List<BlockKnowledge> snapshot(ServerPlayer player) {
        observeInventory(player);
        Session session = requireHealthy(player);
        List<BlockKnowledge> result = new ArrayList<>(catalog().size());
        for (Block block : catalog()) {
            result.add(value(player, block, session));
        }
        return List.copyOf(result);
    }

    public static BlockKnowledge knowledge(ServerPlayer player, Block block) {
        observeInventory(player);
        return value(player, block, requireHealthy(player));
    }

    /// Returns the snapshot entries that match the condition and whose block
    /// belongs to the given material tag.
    public static List<BlockKnowledge> palette(
        ServerPlayer player,
        Predicate<BlockKnowledge> condition,
        TagKey<Block> materials
    ) {
        // Each entry's id string is parsed back to a block so that its default state can be tested
        // against the tag.
        Objects.requireNonNull(condition, "condition");
        Objects.requireNonNull(materials, "materials");
        return snapshot(player).stream()
            .filter(condition)
            .filter(entry -> BuiltInRegistries.BLOCK
                .getValue(Identifier.parse(entry.blockId()))
                .defaultBlockState()
                .is(materials))
            .toList();
    }

    /**
     * Air and spectators are ignored, while discover() below skips only air.
     */
    public static void recordSeen(ServerPlayer player, Block block) {
        if (block.defaultBlockState().isAir() || player.isSpectator()) {
            return;
        }
        discover(player, block);
    }

    /// Records the block as seen without the spectator check, for discoveries
    /// made other than by looking at the block.
    public static void discover(ServerPlayer player, Block block) {
        if (block.defaultBlockState().isAir()) {
            return;
        }

        Session session = session(player);
        if (session.failed) {
            return;
        }
        // Marks the session dirty and fires SEEN only when the memory reports true, so repeated
        // sightings fire no event.
        if (session.memory.recordSeen(id(block))) {
            session.dirty = true;
            changed(player, block, session, Activity.SEEN);
        }
    }

    public static void recordPlaced(ServerPlayer player, Block block) {
        if (block.defaultBlockState().isAir() || player.isSpectator()) {
            return;
        }

        // Rescans first so the event's carried count matches the current inventory.
        observeInventory(player);
        Session session = session(player);
        if (session.failed) {
            return;
        }
        // The return value is not checked, so every placement marks the session dirty and fires
        // PLACED.
        session.memory.recordPlaced(id(block));
        session.dirty = true;
        changed(player, block, session, Activity.PLACED);
    }

    /**
     * Replaces the carried map with a fresh scan. First-time holdings fire POSSESSED, and every
     * block whose count differs from the last scan fires INVENTORY.
     */
    public static void observeInventory(ServerPlayer player) {
        Session session = session(player);
        if (session.failed) {
            return;
        }
        Map<Block, Integer> current = inventory(player);
        Map<Block, Integer> previous = session.carried;
        // Replaced before any event fires, so value() reports the new counts.
        session.carried = current;

        for (Block block : current.keySet()) {
            if (session.memory.recordPossessed(id(block))) {
                session.dirty = true;
                changed(player, block, session, Activity.POSSESSED);
            }
        }

        if (!current.equals(previous)) {
            // Covers blocks that appeared and blocks that ran out, and a missing key counts as 0.
            // From {stone:64} to {stone:63, dirt:1}, both stone and dirt fire INVENTORY.
            Set<Block> changed = new HashSet<>(previous.keySet());
            changed.addAll(current.keySet());
            for (Block block : changed) {
                // equals compares the boxed Integers by value.
                if (!current.getOrDefault(block, 0).equals(previous.getOrDefault(block, 0))) {
                    changed(player, block, session, Activity.INVENTORY);
                }
            }
        }
    }

    /**
     * Turns a block-mined stat into MINED and a block item's dropped or picked-up stat into
     * DROPPED or POSSESSED. Any other stat returns at once.
     */
    public static void statChanged(ServerPlayer player, Stat<?> stat) {
        Block block;
        Activity activity;
        if (stat.getType() == Stats.BLOCK_MINED && stat.getValue() instanceof Block mined) {
            block = mined;
            activity = Activity.MINED;
        } else if ((stat.getType() == Stats.ITEM_DROPPED || stat.getType() == Stats.ITEM_PICKED_UP)
            && stat.getValue() instanceof BlockItem item) {
            block = item.getBlock();
            activity = stat.getType() == Stats.ITEM_DROPPED ? Activity.DROPPED : Activity.POSSESSED;
        } else {
            return;
        }

        Session session = session(player);
        if (session.failed || block.defaultBlockState().isAir()) {
            return;
        }
        // This rescan may already fire POSSESSED for an item just picked up.
        observeInventory(player);
        // Dropped and picked-up stats with a positive counter mark the block as possessed, firing
        // only when the memory reports a new entry. Mined stats never mark possession.
        if (stat.getType() != Stats.BLOCK_MINED
            && player.getStats().getValue(stat) > 0
            && session.memory.recordPossessed(id(block))) {
            session.dirty = true;
            changed(player, block, session, Activity.POSSESSED);
        }
        // POSSESSED is reported only through the recordPossessed paths, while MINED and DROPPED
        // fire every time.
        if (activity != Activity.POSSESSED) {
            changed(player, block, session, activity);
        }
    }

    public static void observeLook(ServerPlayer player) {
        if (player.isSpectator() || !player.isAlive() || !healthy(player)) {
            return;
        }
        Vec3 eye = player.getEyePosition();
        // direction holds the ray's end point, OBSERVATION_DISTANCE blocks along the look vector,
        // not a direction.
        Vec3 direction = eye.add(player.getLookAngle().scale(OBSERVATION_DISTANCE));
        // Skips the look if either point has a NaN or infinite coordinate, before any cast to int.
        if (!finite(eye) || !finite(direction)) {
            return;
        }
        // Chunk range of the ray's bounding box with a one-block margin, since >> 4 turns block x
        // into chunk x. For x from 10.5 to 42.5 this is floor(9.5) >> 4 = 0 up to floor(43.5) >> 4
        // = 2. Any unloaded chunk in the range cancels the whole look.
        int minX = (int) Math.floor(Math.min(eye.x, direction.x) - 1.0) >> 4;
        int maxX = (int) Math.floor(Math.max(eye.x, direction.x) + 1.0) >> 4;
        int minZ = (int) Math.floor(Math.min(eye.z, direction.z) - 1.0) >> 4;
        int maxZ = (int) Math.floor(Math.max(eye.z, direction.z) + 1.0) >> 4;
        for (int chunkX = minX; chunkX <= maxX; chunkX++) {
            for (int chunkZ = minZ; chunkZ <= maxZ; chunkZ++) {
                if (!player.level().getChunkSource().hasChunk(chunkX, chunkZ)) {
                    return;
                }
            }
        }

        // Uses outline shapes and any fluid, so fluid surfaces stop the ray as well.
        BlockHitResult hit = player.level().clip(new ClipContext(
            eye,
            direction,
            ClipContext.Block.OUTLINE,
            ClipContext.Fluid.ANY,
            player));

        // Dropped stacks are item entities, not blocks; a shorter look ray
        // detects them, stopping before the block that was hit.
        Vec3 itemDirection = eye.add(player.getLookAngle().scale(8.0));
        // 64 is 8 squared, so an item must lie within 8 blocks and nearer than the block hit. The
        // search box is widened by 0.25 on every side.
        EntityHitResult itemHit = ProjectileUtil.getEntityHitResult(
            player,
            eye,
            itemDirection,
            new AABB(eye, itemDirection).inflate(0.25),
            entity -> entity instanceof ItemEntity && entity.isAlive(),
            Math.min(64.0, eye.distanceToSqr(hit.getLocation())));
        if (itemHit != null && itemHit.getEntity() instanceof ItemEntity itemEntity) {
            ItemStack stack = itemEntity.getItem();
            if (!stack.isEmpty()) {
                if (stack.getItem() instanceof BlockItem blockItem) {
                    recordSeen(player, blockItem.getBlock());
                } else {
                    // Items without a block go to recipe discovery instead.
                    RecipeService.discover(player, stack.getItem());
                }
            }
        }

        // A miss records nothing, and a hit records the block type found at the hit position in
        // the world.
        if (hit.getType() == HitResult.Type.BLOCK) {
            recordSeen(player, player.level().getBlockState(hit.getBlockPos()).getBlock());
        }
    }

    public static void flush(MinecraftServer server) {
        Map<UUID, Session> sessions = SESSIONS.get(server);
        if (sessions != null) {
            sessions.values().forEach(BlockKnowledgeService::save);
        }
    }

    /**
     * Merges stored history with the player's vanilla stats, clamping negative counters to 0.
     * Stats can also mark possession, but only when the block's item maps back to this same block,
     * and otherwise dropped stays 0. The carried count comes from the last inventory scan.
     */
    private static BlockKnowledge value(ServerPlayer player, Block block, Session session) {
        BlockKnowledgeMemory.Entry history = session.memory.entry(id(block));
        ServerStatsCounter stats = player.getStats();
        long mined = Math.max(0, stats.getValue(Stats.BLOCK_MINED, block));
        long dropped = 0;
        boolean possessed = history.possessed();
        if (block.asItem() instanceof BlockItem item && item.getBlock() == block) {
            dropped = Math.max(0, stats.getValue(Stats.ITEM_DROPPED, item));
            possessed |= dropped > 0 || stats.getValue(Stats.ITEM_PICKED_UP, item) > 0;
        }
        return new BlockKnowledge(
            id(block),
            history.seen(),
            possessed,
            mined,
            dropped,
            history.placed(),
            session.carried.getOrDefault(block, 0));
    }

    /**
     * Counts every inventory slot plus the stack held on the cursor in the open menu.
     */
    private static Map<Block, Integer> inventory(ServerPlayer player) {
        Map<Block, Integer> result = new HashMap<>();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            add(result, player.getInventory().getItem(i));
        }
        if (player.containerMenu != null) {
            add(result, player.containerMenu.getCarried());
        }
        return result;
    }

    private static void add(Map<Block, Integer> result, ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem item)
            || item.getBlock().defaultBlockState().isAir()) {
            return;
        }
        // Sums counts with saturation, so Integer.MAX_VALUE - 10 plus 64 stays at
        // Integer.MAX_VALUE.
        result.merge(item.getBlock(), stack.getCount(),
            (left, right) -> (int) Math.min(Integer.MAX_VALUE, (long) left + right));
    }

    /**
     * Builds the value after the memory has been updated, so listeners see the new state.
     */
    private static void changed(ServerPlayer player, Block block, Session session, Activity activity) {
        BlockKnowledgeEvents.CHANGED.invoker().onChanged(
            player,
            value(player, block, session),
            activity);
    }

    private static Session requireHealthy(ServerPlayer player) {
        Session session = session(player);
        if (session.failed) {
            throw new IllegalStateException(
                "Sanctuary block knowledge is unavailable for " + player.getUUID());
        }
        return session;
    }

    /**
     * Throws off the server thread, otherwise loads the session lazily. A failed load keeps the
     * session in the map marked failed, so the load is not retried and nothing is saved over the
     * existing history.
     */
    private static Session session(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (!server.isSameThread()) {
            throw new IllegalStateException("Block knowledge must be accessed on the server thread");
        }
        return SESSIONS.computeIfAbsent(server, ignored -> new HashMap<>())
            .computeIfAbsent(player.getUUID(), uuid -> {
                BlockKnowledgeStore store = new BlockKnowledgeStore(
                    server.getWorldPath(LevelResource.ROOT).resolve("data/sanctuary-blocodex"),
                    uuid);
                Session session = new Session(store);
                try {
                    session.memory = store.load();
                } catch (IOException exception) {
                    session.failed = true;
                    SanctuaryMod.LOGGER.error(
                        "Cannot load block knowledge for {}; existing history will not be replaced",
                        uuid,
                        exception);
                }
                return session;
            });
    }

    /**
     * A failed save keeps the session failed until it is dropped on disconnect or server stop, and
     * the next session() call loads it again.
     */
    private static void save(Session session) {
        if (!session.dirty || session.failed) {
            return;
        }
        try {
            session.store.save(session.memory);
            session.dirty = false;
        } catch (IOException exception) {
            session.failed = true;
            SanctuaryMod.LOGGER.error(
                "Cannot save block knowledge; this history is unavailable until a successful reload",
                exception);
        }
    }

    /**
     * Every non-air registered block sorted by id string, so snapshot order is stable.
     */
    private static List<Block> catalog() {
        if (catalog == null) {
            catalog = BuiltInRegistries.BLOCK.stream()
                .filter(block -> !block.defaultBlockState().isAir())
                .sorted(Comparator.comparing(BlockKnowledgeService::id))
                .toList();
        }
        return catalog;
    }

    /**
     * The registry key as a namespace:path string.
     */
    private static String id(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block).toString();
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.x)
            && Double.isFinite(vector.y)
            && Double.isFinite(vector.z);
    }

    private static final class Session {
        final BlockKnowledgeStore store;
        BlockKnowledgeMemory memory;
        /**
         * Starts empty, so the first scan fires INVENTORY for every block held.
         */
        Map<Block, Integer> carried = Map.of();
        /**
         * Set on each recorded change and cleared only by a successful save.
         */
        boolean dirty;
        /**
         * Set by a failed load or save. While set, reads throw and writes are skipped.
         */
        boolean failed;

        Session(BlockKnowledgeStore store) {
            this.store = store;
        }
    }
}
