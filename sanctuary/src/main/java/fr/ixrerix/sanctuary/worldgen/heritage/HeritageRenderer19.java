/*
 * Draws heritage sites and route segments into a LostCityRenderer.BlockWriter, using coordinates
 * local to each site or segment. renderSegment writes each route cell as its own column. render
 * hands a site to a Painter, which maps canonical facade coordinates to local x and z through the
 * site's facing. Painter.site writes in a fixed order: supports, foundation, floor, walls and
 * hollow interior, roof, windows, furnishings, door, lanterns. Each write replaces the block
 * already at that spot, so later steps cut into earlier ones, as the door does into the masonry
 * front wall.
 */
package fr.ixrerix.sanctuary.worldgen.heritage;

import fr.ixrerix.sanctuary.worldgen.city.LostCityPalette;
import fr.ixrerix.sanctuary.worldgen.city.LostCityRenderer;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Draws generation-19 heritage sites and route segments. Sites are written relative to
 * (minX, floorY, minZ): the foundation top is y 0, the roof is y height. Segments are written
 * relative to the segment's minimum corner.
 */
public final class HeritageRenderer19 {
    private HeritageRenderer19() {}

    public static void render(HeritagePlan19.Site site, LostCityRenderer.BlockWriter out) {
        // With detail false the windows use full glass blocks, not panes.
        new Painter(site, out, false).site();
    }

    /** Route cells: a foundation column, the road top at floorY, rail when present, and headroom. */
    public static void renderSegment(HeritagePlan19.Segment segment, LostCityRenderer.BlockWriter out) {
        // Cell coordinates are world coordinates shifted by the segment's corner. For example,
        // with minY 60, floorY 63 and y0 60, cobblestone fills local y 0 to 2 and the road top
        // sits at y 3; a cell whose minY is not below its floorY gets no foundation.
        int x0 = segment.minX(), y0 = segment.minY(), z0 = segment.minZ();
        for (HeritagePlan19.Cell cell : segment.cells()) {
            int x = cell.x() - x0, z = cell.z() - z0, floor = cell.floorY() - y0;
            for (int y = cell.minY() - y0; y < floor; y++) out.set(x, y, z, Blocks.COBBLESTONE.defaultBlockState());
            // Pavement is chosen from world cell coordinates rather than local ones, so a given
            // cell gets the same block whatever the segment's corner.
            BlockState top = segment.kind() == HeritagePlan19.RouteKind.FREIGHT
                    ? Blocks.POLISHED_ANDESITE.defaultBlockState()
                    : LostCityPalette.pavement(segment.seed(), cell.x(), cell.z());
            out.set(x, floor, z, top);
            // Headroom is cleared up to maxY inclusive before the rail is written, so the rail
            // replaces the air at floor + 1. The rail name must match a RailShape constant, or
            // valueOf throws.
            for (int y = floor + 1; y <= cell.maxY() - y0; y++) out.set(x, y, z, Blocks.AIR.defaultBlockState());
            // A rail that is planned but not intact leaves an empty track bed.
            if (cell.railPresent()) out.set(x, floor + 1, z, Blocks.RAIL.defaultBlockState()
                    .setValue(BlockStateProperties.RAIL_SHAPE, RailShape.valueOf(cell.rail().name())));
        }
    }

    /**
     * Paints one site in a frame turned so the door is always on the front wall (v 0): u runs
     * along the facade, v runs into the building.
     */
    static final class Painter {
        /**
         * Indexed by facing, so facing must be 0 to 3 or the lookup throws.
         */
        private static final Rotation[] TURNS = {Rotation.NONE, Rotation.CLOCKWISE_90, Rotation.CLOCKWISE_180, Rotation.COUNTERCLOCKWISE_90};
        final HeritagePlan19.Site s;
        final LostCityRenderer.BlockWriter out;
        final boolean detail;
        final int w, d, h, f;

        Painter(HeritagePlan19.Site site, LostCityRenderer.BlockWriter out, boolean detail) {
            this.s = site;
            this.out = out;
            this.detail = detail;
            w = site.width();
            d = site.depth();
            h = site.height();
            f = site.facing();
        }

        /** Writes at canonical (u, y, v), turning the block with the facade. */
        void put(int u, int y, int v, BlockState state) {
            // Facing picks the turn. For example, with w 9, d 11 and f 2, canonical (0, y, 0)
            // lands at local x 8, z 10, and the block is rotated 180 degrees to match.
            int x = f == 0 ? u : f == 1 ? w - 1 - v : f == 2 ? w - 1 - u : v;
            int z = f == 0 ? v : f == 1 ? u : f == 2 ? d - 1 - v : d - 1 - u;
            out.set(x, y, z, state.rotate(TURNS[f]));
        }

        void put(int u, int y, int v, Block block) {
            put(u, y, v, block.defaultBlockState());
        }

        void box(int u0, int y0, int v0, int u1, int y1, int v1, Block block) {
            for (int u = u0; u <= u1; u++) for (int v = v0; v <= v1; v++) for (int y = y0; y <= y1; y++) put(u, y, v, block);
        }

        /**
         * Same coordinate mapping as put. The loot seed is the site seed XORed with a fixed
         * constant, so each site seeds its own chest.
         */
        void chest(int u, int y, int v, ResourceKey<LootTable> table) {
            int x = f == 0 ? u : f == 1 ? w - 1 - v : f == 2 ? w - 1 - u : v;
            int z = f == 0 ? v : f == 1 ? u : f == 2 ? d - 1 - v : d - 1 - u;
            out.chest(x, y, z, table, s.seed() ^ 0x19C4E57L);
        }

        BlockState facing(Block block, Direction direction) {
            return block.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, direction);
        }

        void site() {
            // Supports are world columns under the foundation; the lowest block is smooth stone.
            for (HeritagePlan19.Support support : s.supports()) {
                // Supports bypass put: they are placed straight from world coordinates, so the
                // facing never turns them.
                for (int y = support.minY(); y <= support.maxY(); y++) {
                    out.set(support.x() - s.minX(), y - s.floorY(), support.z() - s.minZ(),
                            (y == support.minY() ? Blocks.SMOOTH_STONE : Blocks.STONE_BRICKS).defaultBlockState());
                }
            }
            // Fills local y -foundationDepth to -1 below the floor; a depth of 0 writes nothing.
            box(0, -s.foundationDepth(), 0, w - 1, -1, d - 1, Blocks.STONE_BRICKS);
            for (int u = 0; u < w; u++) for (int v = 0; v < d; v++) put(u, 0, v, floor(u, v));
            // Everything between floor and roof is rewritten, with masonry on the outer ring and
            // air inside, so this pass clears the inside of the box.
            for (int y = 1; y < h; y++) for (int u = 0; u < w; u++) for (int v = 0; v < d; v++) {
                boolean wall = u == 0 || u == w - 1 || v == 0 || v == d - 1;
                put(u, y, v, wall ? LostCityPalette.masonry(s.seed(), u, y, v) : Blocks.AIR.defaultBlockState());
            }
            // The roof is a single layer at y = height, directly over the last wall layer.
            for (int u = 0; u < w; u++) for (int v = 0; v < d; v++) put(u, h, v, roof(u, v));
            windows();
            interior();
            // The door is three wide and three tall in the middle of the front wall, over a
            // smooth stone threshold, so it meets the entry one block outside.
            for (int u = w / 2 - 1; u <= w / 2 + 1; u++) {
                put(u, 0, 0, Blocks.SMOOTH_STONE);
                for (int y = 1; y <= 3; y++) put(u, y, 0, Blocks.AIR);
            }
            // Lanterns hang from the ceiling in the four quarters.
            for (int[] p : new int[][]{{4, 4}, {w - 5, 4}, {4, d - 5}, {w - 5, d - 5}}) {
                // Each lantern is four blocks in from the walls, one below the roof. With w 9, u 4
                // and w - 5 are the same column, so the lanterns pair up.
                put(p[0], h - 1, p[1], Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true));
            }
        }

        BlockState floor(int u, int v) {
            return switch (s.kind()) {
                // Dirt beds crossed by andesite paths along the middle column and middle row.
                case GREENHOUSE -> ((u == w / 2 || v == d / 2) ? Blocks.POLISHED_ANDESITE : Blocks.DIRT).defaultBlockState();
                case POST_OFFICE, EXPEDITION_OFFICE, PHOTO_CLUB, RADIO_RELAY -> Blocks.OAK_PLANKS.defaultBlockState();
                // A checker of 2 by 2 tiles. For example, (0, 0) gives calcite and (2, 0) gives
                // andesite.
                case OBSERVATORY, IMPOSSIBLE_SERVICE -> (((u / 2 + v / 2) & 1) == 0 ? Blocks.CALCITE : Blocks.POLISHED_ANDESITE).defaultBlockState();
                default -> LostCityPalette.pavement(s.seed(), u, v);
            };
        }

        BlockState roof(int u, int v) {
            boolean edge = u == 0 || u == w - 1 || v == 0 || v == d - 1;
            if (edge) return Blocks.STONE_BRICK_SLAB.defaultBlockState();
            if (s.kind() == HeritagePlan19.Kind.GREENHOUSE) return Blocks.GLASS.defaultBlockState();
            // The observatory leaves a five-block opening above its instrument.
            if (s.kind() == HeritagePlan19.Kind.OBSERVATORY && Math.abs(u - w / 2) <= 2 && Math.abs(v - d / 2) <= 2) return Blocks.AIR.defaultBlockState();
            return Blocks.DARK_OAK_PLANKS.defaultBlockState();
        }

        void windows() {
            Block pane = detail ? Blocks.GLASS_PANE : Blocks.GLASS;
            // Two-high windows every four blocks on the three walls other than the facade.
            for (int n = 3; n < w - 2; n += 4) {
                for (int y = 2; y <= 3; y++) {
                    put(n, y, d - 1, pane);
                    put(0, y, n, pane);
                    put(w - 1, y, n, pane);
                }
            }
        }

        void interior() {
            // Furnishings mostly line the row just inside the back wall, at y 1, with the chest in
            // the centre column. A kind with no case below gets no furnishings.
            int c = w / 2;
            int back = d - 2;
            switch (s.kind()) {
                case FREIGHT_STATION, COMMUNAL_DEPOT -> {
                    for (int u = 1; u <= 3; u++) for (int y = 1; y <= 2; y++) put(u, y, back, Blocks.BARREL);
                    box(w - 4, 1, back - 1, w - 2, 1, back, Blocks.DARK_OAK_PLANKS);
                    chest(c, 1, back, BuiltInLootTables.VILLAGE_PLAINS_HOUSE);
                }
                case POST_OFFICE -> {
                    // A counter across row v 5, with a gap at the centre column.
                    for (int u = 2; u <= w - 3; u++) put(u, 1, 5, u == c ? Blocks.AIR.defaultBlockState() : Blocks.DARK_OAK_SLAB.defaultBlockState());
                    for (int u = 1; u <= 4; u++) put(u, 1, back, Blocks.BARREL);
                    put(w - 2, 1, back, facing(Blocks.LECTERN, Direction.NORTH));
                    chest(c, 1, back, BuiltInLootTables.VILLAGE_CARTOGRAPHER);
                }
                case EXPEDITION_OFFICE, PHOTO_CLUB -> {
                    put(1, 1, back, Blocks.CARTOGRAPHY_TABLE);
                    for (int u = 2; u <= 5; u++) for (int y = 1; y <= 2; y++) put(u, y, back, Blocks.BOOKSHELF);
                    put(w - 2, 1, back, facing(Blocks.LECTERN, Direction.NORTH));
                    chest(c, 1, back, BuiltInLootTables.VILLAGE_CARTOGRAPHER);
                }
                case OBSERVATORY -> {
                    // A 3 by 3 andesite base with a two-high copper column at the building's
                    // centre, under the roof opening.
                    box(c - 1, 1, d / 2 - 1, c + 1, 1, d / 2 + 1, Blocks.POLISHED_ANDESITE);
                    for (int y = 2; y <= 3; y++) put(c, y, d / 2, Blocks.COPPER_BLOCK);
                    put(1, 1, back, Blocks.CARTOGRAPHY_TABLE);
                }
                case RAIL_WORKSHOP, CONSTRUCTION_REFUGE -> {
                    put(1, 1, back, Blocks.CRAFTING_TABLE);
                    put(2, 1, back, facing(Blocks.FURNACE, Direction.NORTH));
                    put(3, 1, back, Blocks.ANVIL);
                    put(w - 2, 1, back, Blocks.GRINDSTONE);
                    chest(c, 1, back, BuiltInLootTables.VILLAGE_TOOLSMITH);
                }
                case PUMP_STATION -> {
                    for (int u = 2; u <= w - 3; u += 2) {
                        // Full cauldrons every second column, each with iron bars above it.
                        put(u, 1, back, Blocks.WATER_CAULDRON.defaultBlockState().setValue(BlockStateProperties.LEVEL_CAULDRON, 3));
                        put(u, 2, back, Blocks.IRON_BARS);
                    }
                }
                case SUBSTATION, RADIO_RELAY, IMPOSSIBLE_SERVICE -> {
                    for (int u = 2; u <= w - 3; u++) {
                        put(u, 1, back, Blocks.SMOOTH_STONE);
                        // Lamps on even columns and andesite on odd ones.
                        put(u, 2, back, (u & 1) == 0 ? Blocks.REDSTONE_LAMP : Blocks.POLISHED_ANDESITE);
                    }
                }
                case GREENHOUSE -> {
                    // Flower pots on a grid with spacing 3, kept two blocks off the side walls.
                    for (int u = 2; u <= w - 3; u += 3) for (int v = 3; v <= d - 3; v += 3) put(u, 1, v, Blocks.FLOWER_POT);
                    put(1, 1, back, Blocks.COMPOSTER);
                }
                case VOID_DOCK -> {
                    // Planks replace the floor down the centre column, from v 2 to the back row.
                    for (int v = 2; v <= back; v++) put(c, 0, v, Blocks.DARK_OAK_PLANKS);
                    for (int u = 1; u <= 3; u++) put(u, 1, back, Blocks.BARREL);
                }
            }
        }
    }
}
