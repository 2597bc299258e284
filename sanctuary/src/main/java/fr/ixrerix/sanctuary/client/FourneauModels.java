package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.multiblock.FourneauAppearance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.model.loading.v1.ExtraModelKey;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.SimpleUnbakedExtraModel;
import net.fabricmc.fabric.api.client.model.loading.v1.wrapper.WrapperBlockStateModel;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Swaps the Furnace/Barrel block model at every cell owned by a 3x3x3 appearance the server announced: the tile models are
 * registered as extra models, baked once, and selected per cell by a wrapper around the vanilla furnace and barrel models.
 */
public final class FourneauModels {
    /**
     * Replaced wholesale with an immutable copy on every change rather than mutated, so render
     * threads reading it through modelAt never see a half-written map. Keys are packed chunk
     * positions.
     */
    private static volatile Map<Long, Map<BlockPos, Identifier>> chunks = Map.of();
    /**
     * Every tile model id to register: 27 cask tiles, then for each of the 4 horizontal facings 27
     * furnace tiles plus their lit twins, 243 ids in all.
     */
    private static final List<Identifier> MODELS = new ArrayList<>();
    /** The fire tile of every furnace tile model id. */
    private static final Map<Identifier, FireTile> FIRE_TILES = new HashMap<>();

    static {
        // Loop order is y, then z, then x, matching the offsets apply uses for each cell of the
        // appearance.
        for (int y = 0; y < 3; y++) for (int z = 0; z < 3; z++) for (int x = 0; x < 3; x++)
            MODELS.add(caskId(x, y, z)); // the cask (fut) tiles
        for (Direction d : Direction.Plane.HORIZONTAL)
            for (int y = 0; y < 3; y++) for (int z = 0; z < 3; z++) for (int x = 0; x < 3; x++) {
                Identifier id = id(d, x, y, z);
                MODELS.add(id);
                MODELS.add(litId(id)); // the lit twin, used while the furnace's LIT property is set
                // Only unlit furnace ids are keys here, so a cask id or a lit id returns no fire
                // tile.
                FIRE_TILES.put(id, new FireTile(d, x, y, z));
            }
    }

    /** The fire tile at a cell, or null when the cell has no furnace tile model. */
    public static FireTile fireTile(BlockPos pos) {
        // modelAt may return null; HashMap.get accepts a null key and simply finds nothing, so
        // cells with no tile give null.
        return FIRE_TILES.get(modelAt(pos));
    }

    private static Identifier litId(Identifier id) {
        return id.withPath(id.getPath() + "_lit");
    }

    /** As {@link #modelAt(BlockPos)}, but swaps a furnace tile to its lit twin while the host furnace is lit. */
    public static Identifier modelAt(BlockPos pos, BlockState state) {
        Identifier id = modelAt(pos);
        // The lit swap needs all four checks: the state must be a furnace to own the LIT property,
        // and only furnace tile ids have a lit twin, so a barrel showing a cask tile is left
        // alone.
        return id != null && state.is(Blocks.FURNACE) && state.getValue(AbstractFurnaceBlock.LIT) && FIRE_TILES.containsKey(id)
                ? litId(id) : id;
    }

    private static Identifier id(Direction d, int x, int y, int z) {
        return SanctuaryMod.id("block/fourneau/" + d.getName() + "_" + x + "_" + y + "_" + z);
    }

    private static Identifier caskId(int x, int y, int z) {
        return SanctuaryMod.id("block/fut/" + x + "_" + y + "_" + z);
    }

    /** The tile model owned by a world cell, or null when this client has not seen it assembled. */
    public static Identifier modelAt(BlockPos pos) {
        // Cells are looked up by chunk first, so a cell in a chunk the client never got an update
        // for costs one map miss.
        Map<BlockPos, Identifier> cells = chunks.get(ChunkPos.pack(pos));
        return cells == null ? null : cells.get(pos);
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(FourneauAppearance.Update.TYPE,
                (packet, context) -> context.client().execute(() -> apply(packet)));
        ClientPlayNetworking.registerGlobalReceiver(FourneauAppearance.CaskUpdate.TYPE,
                (packet, context) -> context.client().execute(() -> apply(packet.view(), false)));
        // Disconnecting or changing level drops every known cell, since positions from the old
        // world would otherwise draw tiles in the new one.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> chunks = Map.of());
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((m, l) -> chunks = Map.of());
        // Forget a chunk's cells when it unloads
        ClientChunkEvents.CHUNK_UNLOAD.register((l, c) -> {
            // Copy, edit, then publish an immutable map, the same pattern apply uses, so readers
            // always see a complete snapshot.
            HashMap<Long, Map<BlockPos, Identifier>> next = new HashMap<>(chunks);
            next.remove(c.getPos().pack());
            chunks = Map.copyOf(next);
        });
        ModelLoadingPlugin.register(context -> {
            HashMap<Identifier, SimpleUnbakedExtraModel<BlockStateModel>> sources = new HashMap<>();
            for (Identifier id : MODELS) {
                SimpleUnbakedExtraModel<BlockStateModel> source = SimpleUnbakedExtraModel.blockStateModel(id);
                sources.put(id, source);
                context.addModel(ExtraModelKey.create(id::toString), source);
            }
            // Baked tile models by id, shared by every wrapped furnace and barrel state
            ConcurrentHashMap<Identifier, BlockStateModel> baked = new ConcurrentHashMap<>();
            // Runs once per baked block state; only furnace and barrel states are wrapped, and
            // every other state keeps its original model.
            context.modifyBlockModelAfterBake().register((original, ctx) -> {
                if (!ctx.state().is(Blocks.FURNACE) && !ctx.state().is(Blocks.BARREL)) return original; // untouched fast path
                for (var entry : sources.entrySet())
                    baked.computeIfAbsent(entry.getKey(), k -> entry.getValue().bake(ctx.baker()));
                // Every wrapper gets its own immutable snapshot of the same baked models.
                return new FacadeModel(original, Map.copyOf(baked));
            });
        });
    }

    /** Applies a furnace appearance update. */
    public static void apply(FourneauAppearance.Update p) {
        apply(p, true);
    }

    /** Rewrites one chunk's cells, re-dirtying the sections of every changed cell so vanilla re-extracts them. Placed cells get
     *  furnace tiles when {@code furnace} is set, cask tiles otherwise. */
    private static void apply(FourneauAppearance.Update p, boolean furnace) {
        Minecraft m = Minecraft.getInstance();
        // Updates for another dimension are ignored, because their chunk positions would collide
        // with cells of the level being shown.
        if (m.level == null || !m.level.dimension().identifier().equals(p.dimension())) return;
        long key = p.chunk().pack();
        Map<BlockPos, Identifier> previous = chunks.getOrDefault(key, Map.of());
        HashMap<BlockPos, Identifier> cells = new HashMap<>(previous);
        HashSet<BlockPos> dirty = new HashSet<>();
        if (p.action() == FourneauAppearance.Action.CLEAR_CHUNK) {
            dirty.addAll(cells.keySet());
            cells.clear();
        } else if (p.facing().getAxis().isHorizontal()) for (int y = 0; y < 3; y++) for (int z = 0; z < 3; z++) for (int x = 0; x < 3; x++) {
            BlockPos pos = p.origin().offset(x, y, z);
            // An appearance can straddle a chunk border; each update only writes the cells that
            // fall in its own chunk, so cells in the neighbouring chunk come from that chunk's
            // update.
            if (ChunkPos.pack(pos) != key) continue;
            // A null id means the cell is removed; any action other than PUT or CLEAR_CHUNK clears
            // the appearance's cells.
            Identifier id = p.action() == FourneauAppearance.Action.PUT ? (furnace ? id(p.facing(), x, y, z) : caskId(x, y, z)) : null;
            Identifier before = id == null ? cells.remove(pos) : cells.put(pos, id);
            // Only cells whose model really changed are dirtied, so repeating a PUT triggers no
            // re-extraction.
            if (!Objects.equals(before, id)) dirty.add(pos);
        }
        HashMap<Long, Map<BlockPos, Identifier>> next = new HashMap<>(chunks);
        // An emptied chunk is removed outright, so modelAt returns null instead of searching an
        // empty map.
        if (cells.isEmpty()) next.remove(key); else next.put(key, Map.copyOf(cells));
        chunks = Map.copyOf(next);
        // Dirty each changed cell's section so it re-extracts with the new model
        HashSet<SectionPos> sections = new HashSet<>();
        // Several dirty cells in the same 16x16x16 section collapse into a single rebuild.
        for (BlockPos pos : dirty) sections.add(SectionPos.of(pos));
        for (SectionPos section : sections)
            m.levelExtractor.setSectionDirty(section.x(), section.y(), section.z());
    }

    /** Position of a furnace tile within its 3x3x3 appearance. */
    public record FireTile(Direction facing, int x, int y, int z) {
        /** The appearance's origin, given this tile's cell. */
        public BlockPos origin(BlockPos pos) {
            // For example, the tile at x=2, y=1, z=0 on cell (10, 64, 5) gives origin (8, 63, 5).
            return pos.offset(-x, -y, -z);
        }

        /** Whether this tile is the front centre cell of the middle layer. */
        public boolean emitter() {
            // The emitter is the centre cell of the middle layer on the side the facing points to:
            // z=0 for north, x=2 for east.
            return y == 1 && switch (facing) {
                case NORTH -> x == 1 && z == 0;
                case SOUTH -> x == 1 && z == 2;
                case EAST -> x == 2 && z == 1;
                case WEST -> x == 0 && z == 1;
                default -> false;
            };
        }
    }

    /** Wraps a furnace or barrel model, drawing the tile model of cells that have one and the original everywhere else. */
    private static final class FacadeModel extends WrapperBlockStateModel {
        private final Map<Identifier, BlockStateModel> tiled;

        FacadeModel(BlockStateModel original, Map<Identifier, BlockStateModel> tiled) {
            super(original);
            this.tiled = tiled;
        }

        private BlockStateModel select(BlockPos pos, BlockState state) {
            Identifier id = modelAt(pos, state);
            // An id with no baked model, which should not happen for registered ids, falls back to
            // the original model and does not fail.
            return id == null ? wrapped : tiled.getOrDefault(id, wrapped);
        }

        @Override
        public void emitQuads(QuadEmitter emitter, BlockAndTintGetter view, BlockPos pos, BlockState state, RandomSource random, Predicate<Direction> cull) {
            select(pos, state).emitQuads(emitter, view, pos, state, random, cull);
        }

        @Override
        public Object createGeometryKey(BlockAndTintGetter view, BlockPos pos, BlockState state, RandomSource random) {
            BlockStateModel model = select(pos, state);
            // The chosen tile model is itself the geometry key, so cells sharing a tile model can
            // share cached geometry, while original cells keep the wrapped model's own key.
            return model == wrapped ? wrapped.createGeometryKey(view, pos, state, random) : model;
        }

        @Override
        public Material.Baked particleMaterial(BlockAndTintGetter view, BlockPos pos, BlockState state) {
            return select(pos, state).particleMaterial(view, pos, state);
        }

        @Override
        public int materialFlags(BlockAndTintGetter view, BlockPos pos, BlockState state, RandomSource random) {
            return select(pos, state).materialFlags(view, pos, state, random);
        }
    }

    private FourneauModels() {
    }
}
