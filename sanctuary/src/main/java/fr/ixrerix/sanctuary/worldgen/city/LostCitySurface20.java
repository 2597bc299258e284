/*
 * Renders the open-air parcels of a city plan: building kinds go to the interior renderer, streets
 * and bridges get paved in place, and every other exterior is drawn in north-facing local
 * coordinates and then turned to the parcel's facing. Non-building output passes through a
 * ConnectedBlocks20 buffer that is flushed once, after the road or exterior has written all its
 * blocks. Exterior reuses LostCitySurface16's layout through a wrapping writer that swaps some
 * materials. It then overlays a front curb and one amenity chosen by the parcel kind.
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
import net.minecraft.world.level.storage.loot.LootTable;

public final class LostCitySurface20 {
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    private LostCitySurface20() {}

    public static void render(LostCityPlan.Parcel parcel, LostCityRenderer.BlockWriter output) {
        // Building kinds return early, so they never touch the connected-blocks buffer created
        // below.
        if (parcel.kind().building()) {
            LostCityInteriors20.render(parcel, output);
            return;
        }
        ConnectedBlocks20.Buffer connected = ConnectedBlocks20.buffer(output);
        if (parcel.kind() == LostCityPlan.Kind.STREET || parcel.kind() == LostCityPlan.Kind.BRIDGE) {
            road(parcel, connected);
        } else {
            new Exterior(parcel, connected).render();
        }
        // Runs only after all road or exterior writes, so it sees the whole parcel's blocks at
        // once.
        connected.flush();
    }

    private static void road(LostCityPlan.Parcel parcel, LostCityRenderer.BlockWriter output) {
        // A square parcel counts as running along z, so x becomes the across axis. Example: width
        // 17, depth 5 gives alongX true, across = z and breadth 5.
        boolean alongX = parcel.width() > parcel.depth();
        boolean bridge = parcel.kind() == LostCityPlan.Kind.BRIDGE;
        for (int z = 0; z < parcel.depth(); z++) for (int x = 0; x < parcel.width(); x++) {
            // Heights are written relative to the parcel floor, so y is 0 where the surface sits
            // at floorY.
            int y = parcel.surfaceY(x, z) - parcel.floorY();
            int across = alongX ? z : x;
            int along = alongX ? x : z;
            int breadth = alongX ? parcel.depth() : parcel.width();
            boolean edge = across == 0 || across == breadth - 1;
            // With breadth 5: rows 0 and 4 are polished tuff kerbs, rows 1 and 3 are tuff bricks
            // with a chiseled block every fourth step along, and row 2 is andesite.
            Block paving = edge
                    ? Blocks.POLISHED_TUFF
                    : across == 1 || across == breadth - 2
                    ? along % 4 == 0 ? Blocks.CHISELED_TUFF_BRICKS : Blocks.TUFF_BRICKS
                    : Blocks.POLISHED_ANDESITE;
            // Bridges get no foundation, so the deck stands over whatever lies below it.
            if (!bridge) for (int down = 1; down <= parcel.foundationDepth(); down++) {
                output.set(x, y - down, z, Blocks.STONE_BRICKS.defaultBlockState());
            }
            output.set(x, y, z, paving.defaultBlockState());
            // Clears eight blocks of headroom above the paving. Any rail or stair placed next
            // therefore overwrites air rather than being cleared afterwards.
            for (int up = 1; up <= 8; up++) output.set(x, y + up, z, Blocks.AIR.defaultBlockState());
            // Bridge kerbs become a railing of iron bars with a capped chiseled post every fifth
            // block. The continue skips stair placement on these cells.
            if (bridge && edge) {
                output.set(x, y + 1, z, (along % 5 == 0 ? Blocks.CHISELED_TUFF_BRICKS : Blocks.IRON_BARS).defaultBlockState());
                if (along % 5 == 0) output.set(x, y + 2, z, Blocks.TUFF_BRICK_SLAB.defaultBlockState());
                continue;
            }
            // Where a neighbour's surface is exactly one block higher, a stair facing that
            // neighbour fills the step. Directions are tried north, east, south, west, and the
            // first match wins. Neighbours outside the parcel are ignored.
            for (Direction direction : HORIZONTAL) {
                int nx = x + direction.getStepX(), nz = z + direction.getStepZ();
                if (nx < 0 || nx >= parcel.width() || nz < 0 || nz >= parcel.depth()) continue;
                if (parcel.surfaceY(nx, nz) == parcel.surfaceY(x, z) + 1) {
                    output.set(x, y + 1, z, Blocks.TUFF_BRICK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, direction));
                    break;
                }
            }
        }
    }

    // Writes in north-facing local coordinates, turned to the parcel's facing.
    private static final class Exterior implements LostCityRenderer.BlockWriter {
        final LostCityPlan.Parcel parcel;
        final LostCityRenderer.BlockWriter output;
        final Rotation turn;

        Exterior(LostCityPlan.Parcel parcel, LostCityRenderer.BlockWriter output) {
            this.parcel = parcel;
            this.output = output;
            // Facing values other than 1 to 3 fall to the default, which is the unturned north
            // layout.
            turn = switch (parcel.facing()) {
                case 1 -> Rotation.CLOCKWISE_90;
                case 2 -> Rotation.CLOCKWISE_180;
                case 3 -> Rotation.COUNTERCLOCKWISE_90;
                default -> Rotation.NONE;
            };
        }

        /**
         * With facing 1 on a 17-wide parcel, local (0, 0) lands at (16, 0) and local (16, 0) lands
         * at (16, 16). The local north edge therefore becomes the east edge, matching
         * CLOCKWISE_90.
         */
        int x(int x, int z) {
            return switch (parcel.facing()) {
                case 1 -> parcel.width() - 1 - z;
                case 2 -> parcel.width() - 1 - x;
                case 3 -> z;
                default -> x;
            };
        }

        /**
         * Paired with x(); for facing 2, local (x, z) maps to (width-1-x, depth-1-z), a half turn.
         */
        int z(int x, int z) {
            return switch (parcel.facing()) {
                case 1 -> x;
                case 2 -> parcel.depth() - 1 - z;
                case 3 -> parcel.depth() - 1 - x;
                default -> z;
            };
        }

        @Override public void set(int x, int y, int z, BlockState state) {
            output.set(x(x, z), y, z(x, z), state.rotate(turn));
        }

        void set(int x, int y, int z, Block block) {
            set(x, y, z, block.defaultBlockState());
        }

        /**
         * Only the position is turned. The loot seed is mixed with a fixed constant before being
         * passed on.
         */
        @Override public void chest(int x, int y, int z, ResourceKey<LootTable> table, long seed) {
            output.chest(x(x, z), y, z(x, z), table, seed ^ 0x20c17a7eL);
        }

        /**
         * Bounds are inclusive on every axis, so box(x, 2, z, x, 3, z, b) places two blocks.
         */
        void box(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) for (int y = y0; y <= y1; y++) set(x, y, z, block);
        }

        void render() {
            // The turning in x() and z() and every hard-coded coordinate below assume a 17 by 17
            // parcel.
            if (parcel.width() != 17 || parcel.depth() != 17) throw new IllegalArgumentException(
                    "Generation20 amenities require the certified 17x17 footprint");
            // The copy keeps the parcel's fields, fixes the size at 17 and passes 0 in one slot.
            // The wrapping writer below then applies this parcel's own turn through Exterior.set.
            LostCityPlan.Parcel north = new LostCityPlan.Parcel(parcel.kind(), parcel.minX(), parcel.minZ(),
                    17, 17, parcel.floorY(), parcel.floors(), 0, parcel.seed(), parcel.foundationDepth(),
                    parcel.surfaceHeights());
            LostCitySurface16.render(north, new LostCityRenderer.BlockWriter() {
                @Override public void set(int x, int y, int z, BlockState state) {
                    // Stone the older layout places below the floor becomes stone bricks, and dark
                    // oak pieces become oak; stairs keep their facing across the swap.
                    if (state.is(Blocks.STONE) && y < 0) state = Blocks.STONE_BRICKS.defaultBlockState();
                    if (state.is(Blocks.DARK_OAK_PLANKS)) state = Blocks.OAK_PLANKS.defaultBlockState();
                    if (state.is(Blocks.DARK_OAK_FENCE)) state = Blocks.OAK_FENCE.defaultBlockState();
                    if (state.is(Blocks.DARK_OAK_STAIRS)) state = Blocks.OAK_STAIRS.defaultBlockState().setValue(
                            BlockStateProperties.HORIZONTAL_FACING, state.getValue(BlockStateProperties.HORIZONTAL_FACING));
                    Exterior.this.set(x, y, z, state);
                }

                @Override public void chest(int x, int y, int z, ResourceKey<LootTable> table, long seed) {
                    Exterior.this.chest(x, y, z, table, seed);
                }
            });
            // A curb along local z = 0 is drawn after the older layout, so it overwrites that row.
            // Every fourth block is chiseled.
            for (int x = 0; x <= 16; x++) set(x, 0, 0, x % 4 == 0 ? Blocks.CHISELED_TUFF_BRICKS : Blocks.TUFF_BRICKS);
            switch (parcel.kind()) {
                case PARK -> park();
                case PARK_GARDEN -> garden();
                case PARK_PLAYGROUND -> playground();
                case PARK_MEMORIAL -> memorial();
                case PLAZA -> plaza();
                case MARKET -> market();
                case PARKING -> garage();
                // Pools and excavations dig below the floor, so with a foundation shallower than 8
                // they fall back to a plain park.
                case POOL -> { if (parcel.foundationDepth() >= 8) pool(); else park(); }
                case EXCAVATION -> { if (parcel.foundationDepth() >= 8) excavation(); else park(); }
                default -> throw new IllegalArgumentException("Not an exterior amenity");
            }
        }

        /**
         * Draws two crossing three-wide paths with a polished centre line. They start at 1 so the
         * curb row at z = 0 is left alone.
         */
        void paths() {
            for (int n = 1; n <= 16; n++) for (int across = 7; across <= 9; across++) {
                set(across, 0, n, across == 8 ? Blocks.POLISHED_TUFF : Blocks.TUFF_BRICKS);
                set(n, 0, across, across == 8 ? Blocks.POLISHED_TUFF : Blocks.TUFF_BRICKS);
            }
        }

        /**
         * Stairs face away from the view direction, so a sitter looks toward view. Slabs cap both
         * ends, one block beyond the stairs.
         */
        void bench(int x, int y, int z, int length, Direction view) {
            for (int dx = 0; dx < length; dx++) {
                set(x + dx, y, z, Blocks.OAK_STAIRS.defaultBlockState().setValue(
                        BlockStateProperties.HORIZONTAL_FACING, view.getOpposite()));
            }
            set(x - 1, y, z, Blocks.TUFF_BRICK_SLAB);
            set(x + length, y, z, Blocks.TUFF_BRICK_SLAB);
        }

        /**
         * Post from y 1 to 5: chiseled base, two fences, a plank and a lantern on top.
         */
        void lamp(int x, int z) {
            set(x, 1, z, Blocks.CHISELED_TUFF_BRICKS);
            box(x, 2, z, x, 3, z, Blocks.BIRCH_FENCE);
            set(x, 4, z, Blocks.BIRCH_PLANKS);
            set(x, 5, z, Blocks.LANTERN);
        }

        void park() {
            paths();
            bench(10, 1, 3, 3, Direction.SOUTH);
            bench(10, 1, 11, 3, Direction.NORTH);
            lamp(5, 11);
            lamp(11, 5);
            box(3, 1, 12, 3, 4, 12, Blocks.BIRCH_LOG);
            // Leaves are marked persistent so the log-less canopy cells do not decay.
            for (int x = 2; x <= 4; x++) for (int z = 11; z <= 13; z++) set(x, 5, z,
                    Blocks.BIRCH_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true));
            for (int z = 2; z <= 5; z++) set(6, 0, z, Blocks.POLISHED_GRANITE);
        }

        void garden() {
            paths();
            // Draws four 5 by 5 diorite outlines at the corners, each spanning x0..x0+4 and
            // z0..z0+4. Chiseled tuff marks two opposite corners of each.
            for (int x0 : new int[] {2, 10}) for (int z0 : new int[] {2, 10}) {
                for (int n = 0; n < 5; n++) {
                    set(x0 + n, 0, z0, Blocks.POLISHED_DIORITE); set(x0 + n, 0, z0 + 4, Blocks.POLISHED_DIORITE);
                    set(x0, 0, z0 + n, Blocks.POLISHED_DIORITE); set(x0 + 4, 0, z0 + n, Blocks.POLISHED_DIORITE);
                }
                set(x0, 1, z0, Blocks.CHISELED_TUFF); set(x0 + 4, 1, z0 + 4, Blocks.CHISELED_TUFF);
            }
            bench(7, 1, 15, 3, Direction.NORTH);
            // Two log posts at z 2 and 6 hold a slab roof running from z 2 to 6 along x = 1.
            for (int z : new int[] {2, 6}) box(1, 1, z, 1, 3, z, Blocks.STRIPPED_OAK_LOG);
            box(1, 4, 2, 1, 4, 6, Blocks.BIRCH_SLAB);
            lamp(15, 8);
        }

        void playground() {
            paths();
            // Outlines a 7 by 7 birch plank square in the local north-west quarter.
            for (int x = 1; x <= 7; x++) { set(x, 0, 1, Blocks.BIRCH_PLANKS); set(x, 0, 7, Blocks.BIRCH_PLANKS); }
            for (int z = 1; z <= 7; z++) { set(1, 0, z, Blocks.BIRCH_PLANKS); set(7, 0, z, Blocks.BIRCH_PLANKS); }
            for (int x : new int[] {11, 13}) set(x, 4, 13, Blocks.BIRCH_FENCE);
            set(12, 4, 13, Blocks.BIRCH_FENCE);
            set(11, 4, 11, Blocks.BIRCH_FENCE);
            set(13, 4, 11, Blocks.BIRCH_FENCE);
            bench(3, 1, 13, 3, Direction.NORTH);
            lamp(15, 3);
        }

        void plaza() {
            for (int x = 1; x <= 15; x++) for (int z = 1; z <= 15; z++) {
                // Chebyshev distance from the centre makes square rings. Example: (8, 2) gives d =
                // 6, so granite; (11, 9) gives d = 3, also granite; d 4 or 7 gives tuff bricks.
                int d = Math.max(Math.abs(x - 8), Math.abs(z - 8));
                set(x, 0, z, d == 3 || d == 6 ? Blocks.POLISHED_GRANITE : d == 4 || d == 7 ? Blocks.TUFF_BRICKS : Blocks.POLISHED_DIORITE);
            }
            // Places a parapet on the d = 2 ring at y 1, with chiseled posts on the four corners
            // and slabs between them.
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
            for (int x = 1; x <= 15; x++) for (int z = 1; z <= 15; z++) set(x, 0, z,
                    x == 5 || x == 11 || z == 5 || z == 11 ? Blocks.TUFF_BRICKS : Blocks.POLISHED_ANDESITE);
            // Stair rows on either side of the pillar face inward toward it.
            for (int x = 7; x <= 9; x++) {
                set(x, 1, 7, Blocks.TUFF_BRICK_STAIRS.defaultBlockState().setValue(
                        BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
                set(x, 1, 9, Blocks.TUFF_BRICK_STAIRS.defaultBlockState().setValue(
                        BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
            }
            set(8, 2, 8, Blocks.CHISELED_TUFF);
            set(8, 3, 8, Blocks.CHISELED_TUFF_BRICKS);
            set(8, 4, 8, Blocks.CHISELED_STONE_BRICKS);
            set(8, 5, 8, Blocks.POLISHED_DIORITE_SLAB);
            lamp(3, 8);
            lamp(13, 8);
        }

        void market() {
            for (int x = 1; x <= 15; x++) for (int z = 1; z <= 15; z++) set(x, 0, z,
                    x >= 7 && x <= 9 || z >= 7 && z <= 9 ? Blocks.TUFF_BRICKS : Blocks.POLISHED_GRANITE);
            for (int x0 : new int[] {2, 11}) for (int z0 : new int[] {2, 11}) {
                // The subtraction binds tighter than &, so slabs alternate birch and oak by the
                // column's parity from x0.
                for (int x = x0; x <= x0 + 3; x++) for (int z = z0; z <= z0 + 2; z++) set(
                        x, 4, z, (x - x0 & 1) == 0 ? Blocks.BIRCH_SLAB : Blocks.OAK_SLAB);
                // Posts stand only on the stall's front edge, at z0, at both of its x ends.
                for (int x : new int[] {x0, x0 + 3}) {
                    set(x, 1, z0, Blocks.CHISELED_TUFF_BRICKS);
                    box(x, 2, z0, x, 3, z0, Blocks.STRIPPED_OAK_LOG);
                }
                set(x0 + 1, 5, z0 + 1, Blocks.BIRCH_SLAB);
            }
            lamp(1, 8);
            lamp(15, 8);
        }

        void pool() {
            // Only the rim of the basin, x 3..13 by z 4..13, is paved at y 0.
            for (int x = 3; x <= 13; x++) for (int z = 4; z <= 13; z++) if (x == 3 || x == 13 || z == 4 || z == 13) set(x, 0, z, Blocks.POLISHED_DIORITE);
            for (int x : new int[] {10, 15}) box(x, 1, 1, x, 3, 1, Blocks.STRIPPED_BIRCH_LOG);
            box(10, 4, 1, 15, 4, 3, Blocks.BIRCH_SLAB);
            // Four partly filled cauldrons stand under a slab canopy held up by the two birch
            // posts.
            for (int x = 11; x <= 14; x++) set(x, 1, 1, Blocks.WATER_CAULDRON.defaultBlockState()
                    .setValue(BlockStateProperties.LEVEL_CAULDRON, 2));
            set(15, 4, 2, Blocks.BIRCH_PLANKS);
            set(15, 5, 2, Blocks.LANTERN);
            for (int z : new int[] {5, 9}) set(15, 1, z, Blocks.OAK_STAIRS.defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
            box(2, 0, 14, 14, 0, 15, Blocks.TUFF_BRICKS);
        }

        void excavation() {
            for (int x : new int[] {4, 12}) {
                // Supports reach down to y -4, which is why this is used only with a foundation
                // depth of at least 8.
                box(x, -4, 11, x, -1, 11, Blocks.CHISELED_STONE_BRICKS);
                set(x, 0, 11, Blocks.OAK_PLANKS);
            }
            box(3, 3, 13, 13, 3, 13, Blocks.STRIPPED_OAK_LOG);
            for (int x : new int[] {3, 13}) box(x, -4, 13, x, 2, 13, Blocks.STONE_BRICKS);
            set(3, 4, 13, Blocks.LANTERN);
            set(1, 1, 11, Blocks.GRINDSTONE);
            set(1, 1, 10, Blocks.CRAFTING_TABLE);
        }

        void garage() {
            // With a deep foundation, the whole garage sits five blocks below the floor; otherwise
            // it sits at ground level.
            int base = parcel.foundationDepth() >= 8 ? -5 : 0;
            for (int x : new int[] {3, 13}) for (int z : new int[] {3, 13}) {
                box(x, base + 1, z, x, base + 4, z, Blocks.POLISHED_ANDESITE);
                set(x, base + 1, z, Blocks.CHISELED_TUFF_BRICKS);
            }
            // Parking bays fill x 1..5 and 11..15 from z 6 back. The x 6..10 lane between them is
            // left untouched, and every fourth row is striped with diorite.
            for (int z = 6; z <= 15; z++) for (int x = 1; x <= 15; x++) if (x <= 5 || x >= 11) {
                set(x, base, z, z % 4 == 0 ? Blocks.POLISHED_DIORITE : Blocks.POLISHED_ANDESITE);
            }
            for (int x = 0; x <= 16; x++) {
                set(x, base + 5, 0, x % 4 == 0 ? Blocks.CHISELED_TUFF_BRICKS : Blocks.TUFF_BRICKS);
                // Open trapdoors form a front screen, with a gap at x 6..10 where the lane meets
                // the street.
                if (x < 6 || x > 10) set(x, base + 3, 0, Blocks.IRON_TRAPDOOR.defaultBlockState()
                        .setValue(BlockStateProperties.OPEN, true)
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
            }
            // Each lantern hangs below a smooth stone block one level above it.
            for (int x : new int[] {5, 11}) {
                set(x, base + 4, 9, Blocks.SMOOTH_STONE);
                set(x, base + 3, 9, Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true));
            }
        }
    }
}
