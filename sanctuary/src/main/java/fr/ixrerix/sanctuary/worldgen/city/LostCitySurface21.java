/*
 * Writes the blocks for one non-building city parcel and hands building parcels to
 * LostCityInteriors21. Streets and bridges go through road, which picks the paving for each cell
 * from its lane across the run and adds foundations, headroom, railings and steps. Other parcels
 * go through Exterior, a writer that first lets LostCitySurface16 draw a base layout and then adds
 * one amenity chosen by parcel kind. Every write Exterior makes is palette-swapped, moved and
 * rotated to the parcel's facing before it is passed on. All non-building output goes through one
 * ConnectedBlocks20 buffer that is flushed once at the end.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import fr.ixrerix.sanctuary.worldgen.detail.ConnectedBlocks20;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Surfaces for city parcels.  Streets and bridges receive paved lanes, kerbs,
 * steps and bridge railings; exterior amenities are built on a 17x17 footprint
 * with seats, pergolas, basins and an optional underground garage.  Building
 * parcels are delegated to the interior renderer.
 */
public final class LostCitySurface21 {
    /**
     * The order matters in road: when several neighbours are one block higher, the first match in
     * north, east, south, west order sets the step's facing.
     */
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    private LostCitySurface21() {}

    /**
     * Building parcels return before the buffer is created, so only streets, bridges and exteriors
     * write through ConnectedBlocks20.
     */
    public static void render(LostCityPlan.Parcel parcel, LostCityRenderer.BlockWriter output) {
        if (parcel.kind().building()) {
            LostCityInteriors21.render(parcel, output);
            return;
        }
        ConnectedBlocks20.Buffer connected = ConnectedBlocks20.buffer(output);
        if (parcel.kind() == LostCityPlan.Kind.STREET || parcel.kind() == LostCityPlan.Kind.BRIDGE) road(parcel, connected);
        else new Exterior(parcel, connected).render();
        // Runs once, after road or Exterior has made all of its writes through the buffer.
        connected.flush();
    }

    private static void road(LostCityPlan.Parcel parcel, LostCityRenderer.BlockWriter output) {
        // The long axis is the run direction; square parcels count as not alongX.
        boolean alongX = parcel.width() > parcel.depth();
        boolean bridge = parcel.kind() == LostCityPlan.Kind.BRIDGE;
        for (int z = 0; z < parcel.depth(); z++) for (int x = 0; x < parcel.width(); x++) {
            // Heights are taken relative to the parcel floor, so y is this cell's paving level;
            // for example, surfaceY 67 with floorY 64 gives y = 3.
            int y = parcel.surfaceY(x, z) - parcel.floorY();
            // lane counts across the run and run counts along it. On a 12x5 parcel the run is
            // along x and width is 5, so lanes 0 and 4 are kerbs, lanes 1 and 3 are channels and
            // lane 2 is andesite. With width 2 both lanes are kerbs, because kerb is tested first.
            int lane = alongX ? z : x;
            int run = alongX ? x : z;
            int width = alongX ? parcel.depth() : parcel.width();
            boolean kerb = lane == 0 || lane == width - 1;
            boolean channel = lane == 1 || lane == width - 2;
            // Channel lanes get a chiseled block on runs 0, 4, 8 and so on, with plain tuff bricks
            // between.
            Block paving = kerb ? Blocks.POLISHED_TUFF : channel ? (run % 4 == 0 ? Blocks.CHISELED_TUFF_BRICKS : Blocks.TUFF_BRICKS) : Blocks.POLISHED_ANDESITE;
            // Only streets get a stone-brick foundation, foundationDepth blocks deep under the
            // paving; a depth of 0 or less writes none.
            if (!bridge) for (int depth = 1; depth <= parcel.foundationDepth(); depth++) output.set(x, y - depth, z, Blocks.STONE_BRICKS.defaultBlockState());
            output.set(x, y, z, paving.defaultBlockState());
            // The railing and step writes below come after this air, so they replace part of the
            // cleared headroom.
            for (int clear = 1; clear <= 8; clear++) output.set(x, y + clear, z, Blocks.AIR.defaultBlockState());
            // Bridge kerbs become railings: a chiseled post with a slab cap on every fifth run and
            // iron bars elsewhere. continue skips the step check, so a bridge kerb never gets a
            // step.
            if (bridge && kerb) {
                output.set(x, y + 1, z, (run % 5 == 0 ? Blocks.CHISELED_TUFF_BRICKS : Blocks.IRON_BARS).defaultBlockState());
                if (run % 5 == 0) output.set(x, y + 2, z, Blocks.TUFF_BRICK_SLAB.defaultBlockState());
                continue;
            }
            // A stair goes on top of this cell, facing a neighbour inside the parcel that sits
            // exactly one block higher. For example, surfaceY 70 here and 71 to the east gives a
            // stair at y + 1 facing east. Other height differences place nothing.
            for (Direction facing : HORIZONTAL) {
                int nx = x + facing.getStepX(), nz = z + facing.getStepZ();
                if (nx < 0 || nx >= parcel.width() || nz < 0 || nz >= parcel.depth()) continue;
                if (parcel.surfaceY(nx, nz) == parcel.surfaceY(x, z) + 1) {
                    output.set(x, y + 1, z, Blocks.TUFF_BRICK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing));
                    break;
                }
            }
        }
    }

    /**
     * Callers draw in a fixed, unrotated 17x17 frame; set maps each position through x and z,
     * swaps the material with palette and rotates the state by turn before writing to output.
     */
    private static final class Exterior implements LostCityRenderer.BlockWriter {
        final LostCityPlan.Parcel parcel;
        final LostCityRenderer.BlockWriter output;
        /**
         * This block-state rotation matches the coordinate mapping, so directional blocks such as
         * stairs turn with the layout; facing values other than 1, 2 and 3 mean no rotation.
         */
        final Rotation turn;
        Exterior(LostCityPlan.Parcel parcel, LostCityRenderer.BlockWriter output) {
            this.parcel = parcel;
            this.output = output;
            turn = switch (parcel.facing()) {case 1 -> Rotation.CLOCKWISE_90; case 2 -> Rotation.CLOCKWISE_180; case 3 -> Rotation.COUNTERCLOCKWISE_90; default -> Rotation.NONE;};
        }
        int x(int x, int z) {
            // With facing 1 on the 17x17 footprint, (0, 0) maps to (16, 0) and (16, 0) maps to
            // (16, 16).
            return switch (parcel.facing()) {case 1 -> parcel.width() - 1 - z; case 2 -> parcel.width() - 1 - x; case 3 -> z; default -> x;};
        }
        int z(int x, int z) {
            return switch (parcel.facing()) {case 1 -> x; case 2 -> parcel.depth() - 1 - z; case 3 -> parcel.depth() - 1 - x; default -> z;};
        }
        @Override public void set(int x, int y, int z, BlockState state) {
            output.set(x(x, z), y, this.z(x, z), palette(y, state).rotate(turn));
        }
        /**
         * Dark oak always becomes oak and calcite always becomes smooth stone. Stone becomes stone
         * bricks only below y 0, and the tuff family becomes its stone-brick match only above y 0,
         * so tuff paving at y 0 stays tuff. For example, a tuff brick stair at y 1 comes back as a
         * stone brick stair.
         */
        BlockState palette(int y, BlockState state) {
            Block replacement = null;
            if (state.is(Blocks.STONE) && y < 0) replacement = Blocks.STONE_BRICKS;
            else if (state.is(Blocks.DARK_OAK_PLANKS)) replacement = Blocks.OAK_PLANKS;
            else if (state.is(Blocks.DARK_OAK_FENCE)) replacement = Blocks.OAK_FENCE;
            else if (state.is(Blocks.DARK_OAK_STAIRS)) replacement = Blocks.OAK_STAIRS;
            else if (state.is(Blocks.DARK_OAK_SLAB)) replacement = Blocks.OAK_SLAB;
            else if (state.is(Blocks.CALCITE)) replacement = Blocks.SMOOTH_STONE;
            else if (y > 0) {
                if (state.is(Blocks.TUFF_BRICKS)) replacement = Blocks.STONE_BRICKS;
                else if (state.is(Blocks.CHISELED_TUFF_BRICKS) || state.is(Blocks.CHISELED_TUFF)) replacement = Blocks.CHISELED_STONE_BRICKS;
                else if (state.is(Blocks.TUFF_BRICK_SLAB)) replacement = Blocks.STONE_BRICK_SLAB;
                else if (state.is(Blocks.POLISHED_TUFF_SLAB)) replacement = Blocks.SMOOTH_STONE_SLAB;
                else if (state.is(Blocks.TUFF_BRICK_STAIRS)) replacement = Blocks.STONE_BRICK_STAIRS;
                else if (state.is(Blocks.POLISHED_TUFF)) replacement = Blocks.POLISHED_ANDESITE;
            }
            if (replacement == null) return state;
            BlockState next = replacement.defaultBlockState();
            // Every property the replacement also has, such as stair facing or slab type, is
            // carried over so that only the material changes.
            for (Property<?> property : state.getProperties()) if (next.hasProperty(property)) next = copy(next, state, property);
            return next;
        }
        <T extends Comparable<T>> BlockState copy(BlockState into, BlockState from, Property<T> property) {
            // The type parameter binds the value to its property, so setValue type-checks for a
            // wildcard Property.
            return into.setValue(property, from.getValue(property));
        }
        void set(int x, int y, int z, Block block) {set(x, y, z, block.defaultBlockState());}
        /**
         * Chests move to the rotated position like blocks do, and their seed is XORed with a fixed
         * constant before being passed on.
         */
        @Override public void chest(int x, int y, int z, ResourceKey<LootTable> table, long seed) {
            output.chest(x(x, z), y, this.z(x, z), table, seed ^ 0x21c17a7eL);
        }
        /**
         * Bounds are inclusive, and each block goes through set; if a lower bound exceeds its
         * upper bound, nothing is written.
         */
        void box(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) for (int y = y0; y <= y1; y++) set(x, y, z, block);
        }
        void render() {
            // Every layout below uses hard-coded positions 0 to 16, so any other size is rejected
            // before anything is written.
            if (parcel.width() != 17 || parcel.depth() != 17) throw new IllegalArgumentException("Generation21 amenities require the certified 17x17 footprint");
            // The parcel is rebuilt at 17x17 with 0 as its eighth argument and its other fields
            // unchanged. LostCitySurface16 then draws through this Exterior, so its blocks are
            // also palette-swapped and rotated by this parcel's facing.
            LostCityPlan.Parcel north = new LostCityPlan.Parcel(parcel.kind(), parcel.minX(), parcel.minZ(), 17, 17, parcel.floorY(), parcel.floors(), 0, parcel.seed(), parcel.foundationDepth(), parcel.surfaceHeights());
            LostCitySurface16.render(north, new LostCityRenderer.BlockWriter() {
                @Override public void set(int x, int y, int z, BlockState state) {Exterior.this.set(x, y, z, state);}
                @Override public void chest(int x, int y, int z, ResourceKey<LootTable> chestTable, long chestSeed) {Exterior.this.chest(x, y, z, chestTable, chestSeed);}
            });
            // This tuff edge along z 0 is written after the base render, and paths start at z 1,
            // so they do not cover it.
            for (int x = 0; x <= 16; x++) set(x, 0, 0, x % 4 == 0 ? Blocks.CHISELED_TUFF_BRICKS : Blocks.TUFF_BRICKS);
            switch (parcel.kind()) {
                case PARK -> park();
                case PARK_GARDEN -> garden();
                case PARK_PLAYGROUND -> playground();
                case PARK_MEMORIAL -> memorial();
                case PLAZA -> plaza();
                case MARKET -> market();
                case PARKING -> garage();
                // Pool and excavation write down to y -3 and -4 and run only with a foundation
                // depth of at least 8; otherwise a park is built. Any kind not listed throws.
                case POOL -> {if (parcel.foundationDepth() >= 8) pool(); else park();}
                case EXCAVATION -> {if (parcel.foundationDepth() >= 8) excavation(); else park();}
                default -> throw new IllegalArgumentException("Not an exterior amenity");
            }
        }
        void paths() {
            // The two crossing paths are three blocks wide, at x 7..9 and z 7..9, and run from 1
            // to 16; the second write swaps the axes.
            for (int z = 1; z <= 16; z++) for (int x = 7; x <= 9; x++) {
                set(x, 0, z, x == 8 ? Blocks.POLISHED_TUFF : Blocks.TUFF_BRICKS);
                set(z, 0, x, x == 8 ? Blocks.POLISHED_TUFF : Blocks.TUFF_BRICKS);
            }
        }
        /**
         * Stairs run eastward from x and are turned opposite to facing, with a slab at each end.
         * For example, bench(10, 1, 3, 3, SOUTH) puts north-facing stairs at x 10..12 and slabs at
         * x 9 and 13.
         */
        void bench(int x, int y, int z, int length, Direction facing) {
            for (int step = 0; step < length; step++) set(x + step, y, z, Blocks.OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing.getOpposite()));
            set(x - 1, y, z, Blocks.TUFF_BRICK_SLAB);
            set(x + length, y, z, Blocks.TUFF_BRICK_SLAB);
        }
        /**
         * Because the base is at y 1, palette writes it as chiseled stone bricks.
         */
        void lamp(int x, int z) {
            set(x, 1, z, Blocks.CHISELED_TUFF_BRICKS);
            box(x, 2, z, x, 3, z, Blocks.OAK_FENCE);
            set(x, 4, z, Blocks.OAK_PLANKS);
            set(x, 5, z, Blocks.LANTERN);
        }
        void park() {
            paths();
            bench(10, 1, 3, 3, Direction.SOUTH);
            bench(10, 1, 11, 3, Direction.NORTH);
            lamp(5, 11);
            lamp(11, 5);
            box(3, 1, 12, 3, 4, 12, Blocks.OAK_LOG);
            // PERSISTENT leaves are exempt from decay, so the canopy stays in place.
            for (int x = 2; x <= 4; x++) for (int z = 11; z <= 13; z++) set(x, 5, z, Blocks.OAK_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true));
            for (int z = 2; z <= 5; z++) set(6, 0, z, Blocks.POLISHED_ANDESITE);
        }
        void garden() {
            paths();
            // Each 5x5 smooth stone outline spans x0 to x0 + 4, so it ends before or starts after
            // the paths at 7..9; markers go on two opposite corners.
            for (int x0 : new int[] {2, 10}) for (int z0 : new int[] {2, 10}) {
                for (int n = 0; n < 5; n++) {
                    set(x0 + n, 0, z0, Blocks.SMOOTH_STONE);
                    set(x0 + n, 0, z0 + 4, Blocks.SMOOTH_STONE);
                    set(x0, 0, z0 + n, Blocks.SMOOTH_STONE);
                    set(x0 + 4, 0, z0 + n, Blocks.SMOOTH_STONE);
                }
                set(x0, 1, z0, Blocks.CHISELED_TUFF);
                set(x0 + 4, 1, z0 + 4, Blocks.CHISELED_TUFF);
            }
            bench(7, 1, 15, 3, Direction.NORTH);
            // A pergola stands against x 1, with posts at z 2 and 6 up to y 3 and a slab strip at
            // y 4 across z 2..6.
            for (int z : new int[] {2, 6}) box(1, 1, z, 1, 3, z, Blocks.STRIPPED_OAK_LOG);
            box(1, 4, 2, 1, 4, 6, Blocks.OAK_SLAB);
            lamp(15, 8);
        }
        void playground() {
            paths();
            for (int x = 1; x <= 7; x++) {set(x, 0, 1, Blocks.OAK_PLANKS); set(x, 0, 7, Blocks.OAK_PLANKS);}
            for (int z = 1; z <= 7; z++) {set(1, 0, z, Blocks.OAK_PLANKS); set(7, 0, z, Blocks.OAK_PLANKS);}
            set(4, 2, 4, Blocks.OAK_SLAB.defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP));
            set(12, 1, 10, Blocks.OAK_PLANKS);
            for (int x : new int[] {11, 13}) set(x, 4, 13, Blocks.OAK_FENCE);
            set(12, 4, 13, Blocks.OAK_FENCE);
            set(11, 4, 11, Blocks.OAK_FENCE);
            set(13, 4, 11, Blocks.OAK_FENCE);
            bench(3, 1, 13, 3, Direction.NORTH);
            lamp(15, 3);
        }
        void plaza() {
            for (int x = 1; x <= 15; x++) for (int z = 1; z <= 15; z++) {
                // ring is the Chebyshev distance from (8, 8), so the tiles form concentric
                // squares. For example, (5, 8) is ring 3 and gets andesite, (12, 10) is ring 4 and
                // gets tuff bricks, and (8, 9) is ring 1 and gets smooth stone.
                int ring = Math.max(Math.abs(x - 8), Math.abs(z - 8));
                set(x, 0, z, ring == 3 || ring == 6 ? Blocks.POLISHED_ANDESITE : ring == 4 || ring == 7 ? Blocks.TUFF_BRICKS : Blocks.SMOOTH_STONE);
            }
            // A low wall sits on ring 2 with chiseled corners; at y 1, palette turns these into
            // chiseled stone bricks and stone brick slabs.
            for (int x = 6; x <= 10; x++) for (int z = 6; z <= 10; z++) if (x == 6 || x == 10 || z == 6 || z == 10) {
                boolean corner = (x == 6 || x == 10) && (z == 6 || z == 10);
                set(x, 1, z, corner ? Blocks.CHISELED_TUFF_BRICKS : Blocks.TUFF_BRICK_SLAB);
            }
            set(8, 1, 8, Blocks.CHISELED_TUFF);
            set(8, 2, 8, Blocks.CHISELED_TUFF_BRICKS);
            set(8, 3, 8, Blocks.POLISHED_TUFF_SLAB);
            lamp(2, 12);
            lamp(14, 4);
        }
        void memorial() {
            // Tuff brick lines at x or z equal to 5 or 11 divide the andesite floor into a grid.
            for (int x = 1; x <= 15; x++) for (int z = 1; z <= 15; z++) set(x, 0, z, x == 5 || x == 11 || z == 5 || z == 11 ? Blocks.TUFF_BRICKS : Blocks.POLISHED_ANDESITE);
            // These stairs flank the column at (8, 8); palette turns them into stone brick stairs
            // with the same facing.
            for (int x = 7; x <= 9; x++) {
                set(x, 1, 7, Blocks.TUFF_BRICK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
                set(x, 1, 9, Blocks.TUFF_BRICK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
            }
            set(8, 2, 8, Blocks.CHISELED_TUFF);
            set(8, 3, 8, Blocks.CHISELED_TUFF_BRICKS);
            set(8, 4, 8, Blocks.CHISELED_STONE_BRICKS);
            set(8, 5, 8, Blocks.SMOOTH_STONE_SLAB);
            lamp(3, 8);
            lamp(13, 8);
        }
        void market() {
            for (int x = 1; x <= 15; x++) for (int z = 1; z <= 15; z++) set(x, 0, z, (x >= 7 && x <= 9) || (z >= 7 && z <= 9) ? Blocks.TUFF_BRICKS : Blocks.POLISHED_ANDESITE);
            // Each quarter gets a 4x3 stall: the front posts at z0 have a chiseled base, the back
            // posts at z0 + 2 start at y 2, and a slab roof sits at y 4.
            for (int x0 : new int[] {2, 11}) for (int z0 : new int[] {2, 11}) {
                for (int x = x0; x <= x0 + 3; x++) for (int z = z0; z <= z0 + 2; z++) set(x, 4, z, Blocks.OAK_SLAB);
                for (int x : new int[] {x0, x0 + 3}) {set(x, 1, z0, Blocks.CHISELED_TUFF_BRICKS); box(x, 2, z0, x, 3, z0, Blocks.STRIPPED_OAK_LOG);}
                for (int x : new int[] {x0, x0 + 3}) box(x, 2, z0 + 2, x, 3, z0 + 2, Blocks.STRIPPED_OAK_LOG);
                // These beam rows include the post columns, so the top block of each post at y 3
                // ends up as planks.
                box(x0, 3, z0, x0 + 3, 3, z0, Blocks.OAK_PLANKS);
                box(x0, 3, z0 + 2, x0 + 3, 3, z0 + 2, Blocks.OAK_PLANKS);
            }
            set(13, 2, 13, Blocks.AIR);
            set(12, 2, 13, Blocks.FLOWER_POT);
            lamp(1, 8);
            lamp(15, 8);
        }
        void pool() {
            // For each step s the fill runs from y -3 up to -s - 1, so step 1 fills y -3 and -2 at
            // z 5, step 2 fills only y -3 at z 6, and step 3 writes nothing.
            for (int step = 1; step <= 3; step++) for (int x = 7; x <= 9; x++) for (int y = -3; y < -step; y++) set(x, y, step + 4, Blocks.SMOOTH_STONE);
            for (int x = 3; x <= 13; x++) for (int z = 4; z <= 13; z++) if (x == 3 || x == 13 || z == 4 || z == 13) set(x, 0, z, Blocks.SMOOTH_STONE);
            // The canopy covers x 10..15 and z 1..3, with log posts at both ends of both rows.
            for (int x : new int[] {10, 15}) box(x, 1, 1, x, 3, 1, Blocks.STRIPPED_OAK_LOG);
            for (int x : new int[] {10, 15}) box(x, 1, 3, x, 3, 3, Blocks.STRIPPED_OAK_LOG);
            box(10, 3, 1, 15, 3, 1, Blocks.OAK_PLANKS);
            box(10, 3, 3, 15, 3, 3, Blocks.OAK_PLANKS);
            // After this roof, a plank placed at (15, 4, 2) replaces that slab and carries the
            // lantern.
            box(10, 4, 1, 15, 4, 3, Blocks.OAK_SLAB);
            for (int x = 11; x <= 14; x++) set(x, 1, 1, Blocks.WATER_CAULDRON.defaultBlockState().setValue(BlockStateProperties.LEVEL_CAULDRON, 2));
            set(15, 4, 2, Blocks.OAK_PLANKS);
            set(15, 5, 2, Blocks.LANTERN);
            for (int z : new int[] {5, 9}) set(15, 1, z, Blocks.OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
            box(2, 0, 14, 14, 0, 15, Blocks.TUFF_BRICKS);
        }
        void excavation() {
            // For each step s the fill runs from y -4 up to -s - 1, so step 1 fills y -4..-2 at z
            // 3, step 3 fills only y -4 at z 5, and steps 4 and 5 write nothing.
            for (int step = 1; step <= 5; step++) for (int x = 7; x <= 9; x++) for (int y = -4; y < -step; y++) set(x, y, step + 2, Blocks.STONE_BRICKS);
            for (int x : new int[] {4, 12}) {box(x, -4, 11, x, -1, 11, Blocks.CHISELED_STONE_BRICKS); set(x, 0, 11, Blocks.OAK_PLANKS);}
            box(3, 3, 13, 13, 3, 13, Blocks.STRIPPED_OAK_LOG);
            // The frame columns at x 3 and 13 on z 10 and 13 run from y -4 to 2 and carry log
            // beams at y 3.
            for (int x : new int[] {3, 13}) box(x, -4, 13, x, 2, 13, Blocks.STONE_BRICKS);
            for (int x : new int[] {3, 13}) box(x, -4, 10, x, 2, 10, Blocks.STONE_BRICKS);
            box(3, 3, 10, 13, 3, 10, Blocks.STRIPPED_OAK_LOG);
            // The plank joists at y 3 replace the beam logs where they cross. After the slab roof,
            // a plank placed under a lantern replaces the roof slab at (3, 4, 13).
            for (int x : new int[] {3, 8, 13}) box(x, 3, 10, x, 3, 13, Blocks.OAK_PLANKS);
            box(3, 4, 10, 13, 4, 13, Blocks.OAK_SLAB);
            set(3, 4, 13, Blocks.OAK_PLANKS);
            set(3, 5, 13, Blocks.LANTERN);
            set(1, 1, 11, Blocks.GRINDSTONE);
            set(1, 1, 10, Blocks.CRAFTING_TABLE);
        }
        void garage() {
            // A foundation depth of at least 8 sinks the floor to y -5 and adds a ramp; otherwise
            // the floor stays at ground level.
            int floor = parcel.foundationDepth() >= 8 ? -5 : 0;
            // Solid fill under the ramp runs from floor + 1 to -z - 1 in each row: z 0 fills y
            // -4..-1, z 2 fills y -4..-3, and z 4 fills nothing.
            if (floor < 0) for (int z = 0; z <= 4; z++) for (int x = 6; x <= 10; x++) for (int y = floor + 1; y < -z; y++) set(x, y, z, Blocks.STONE_BRICKS);
            for (int x : new int[] {3, 13}) for (int z : new int[] {3, 13}) {
                // The column base is then replaced with chiseled tuff bricks, which palette keeps
                // as tuff at y -4 but turns into chiseled stone bricks at y 1 when the floor is 0.
                box(x, floor + 1, z, x, floor + 4, z, Blocks.POLISHED_ANDESITE);
                set(x, floor + 1, z, Blocks.CHISELED_TUFF_BRICKS);
            }
            // Parking bays cover x 1..5 and 11..15, with smooth stone stripes on rows z 8 and 12.
            for (int z = 6; z <= 15; z++) for (int x = 1; x <= 15; x++) if (x <= 5 || x >= 11) set(x, floor, z, z % 4 == 0 ? Blocks.SMOOTH_STONE : Blocks.POLISHED_ANDESITE);
            for (int x = 0; x <= 16; x++) {
                // The lintel skips x 6..10 only when the floor is sunk, which leaves the ramp
                // opening; the trapdoors skip that span in both cases.
                if (!(floor != 0 && x >= 6 && x <= 10)) set(x, floor + 5, 0, x % 4 == 0 ? Blocks.CHISELED_STONE_BRICKS : Blocks.SMOOTH_STONE);
                if (x < 6 || x > 10) set(x, floor + 3, 0, Blocks.IRON_TRAPDOOR.defaultBlockState().setValue(BlockStateProperties.OPEN, true).setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
            }
            // Each hanging lantern hangs from a smooth stone block one level above it.
            for (int x : new int[] {5, 11}) {
                set(x, floor + 4, 9, Blocks.SMOOTH_STONE);
                set(x, floor + 3, 9, Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true));
            }
        }
    }
}
