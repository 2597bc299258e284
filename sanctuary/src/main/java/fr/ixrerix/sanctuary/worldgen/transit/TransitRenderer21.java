/*
 * Builds underground transit modules block by block in module-local coordinates, and lists named
 * points inside them. render wraps the caller's sink in a ConnectedBlocks20 buffer, has a Painter
 * write the module, then flushes the buffer. The Painter lays the floor, runs support columns down
 * from it and clears the interior. It then either builds an access shaft with switchback stairs up
 * to the surface, or draws a tunnel with walls, roadway, doorways and lanterns, adding a workshop
 * hall or a rock face by kind and seed. Later writes replace earlier ones at the same spot, so the
 * order of steps shapes the result.
 */
package fr.ixrerix.sanctuary.worldgen.transit;

import fr.ixrerix.sanctuary.worldgen.city.LostCityRenderer;
import fr.ixrerix.sanctuary.worldgen.detail.ConnectedBlocks20;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;

public final class TransitRenderer21 {
    private TransitRenderer21() {}

    /**
     * A named point in module-local coordinates, with y counted up from the module's minY.
     */
    public record Target(String name, int x, int y, int z) {}

    /**
     * Collects the roadway centre, the midpoint of each open side, the two surface points of an
     * access shaft and the workshop spots of a hall, and returns them as an unmodifiable list.
     */
    public static List<Target> targets(TransitPlan21.Module m) {
        ArrayList<Target> v = new ArrayList<>();
        v.add(new Target("roadway", m.width() / 2, 2, m.depth() / 2));
        // Opening bits: 1 north, 2 east, 4 south, 8 west.
        if ((m.openings() & 1) != 0) v.add(new Target("north_connection", m.width() / 2, 2, 0));
        if ((m.openings() & 2) != 0) v.add(new Target("east_connection", m.width() - 1, 2, m.depth() / 2));
        if ((m.openings() & 4) != 0) v.add(new Target("south_connection", m.width() / 2, 2, m.depth() - 1));
        if ((m.openings() & 8) != 0) v.add(new Target("west_connection", 0, 2, m.depth() / 2));
        if (m.kind() == TransitPlan21.Kind.ACCESS) {
            // surfaceY - minY + 1 is the block above the shaft's cap; x 8 centres the portico in
            // the parapet gap on the z = 0 side.
            v.add(new Target("surface_portico", 8, m.surfaceY() - m.minY() + 1, 0));
            v.add(new Target("surface_landing", 8, m.surfaceY() - m.minY() + 1, 12));
        }
        if (m.kind() == TransitPlan21.Kind.HALL) {
            v.add(new Target("maintenance_bench", 3, 2, 4));
            v.add(new Target("shared_tool_chest", m.width() - 4, 2, m.depth() - 4));
            // The rock face sits in the z = 0 wall when facing is 1 and in the x = 0 wall
            // otherwise, so this point is three blocks in front of it.
            v.add(new Target("unfinished_rock_face", m.facing() == 1 ? m.width() / 2 : 3, 2,
                m.facing() == 1 ? 3 : m.depth() / 2));
        }
        return List.copyOf(v);
    }

    /**
     * The Painter writes into the buffer rather than the sink, and flush runs once, after all
     * painting.
     */
    public static void render(TransitPlan21.Module module, LostCityRenderer.BlockWriter sink) {
        ConnectedBlocks20.Buffer writer = ConnectedBlocks20.buffer(sink);
        new Painter(module, writer).render();
        writer.flush();
    }

    private static final class Painter {
        final TransitPlan21.Module m;
        final LostCityRenderer.BlockWriter out;

        Painter(TransitPlan21.Module module, LostCityRenderer.BlockWriter writer) {
            m = module;
            out = writer;
        }

        void set(int x, int y, int z, Block block) {
            set(x, y, z, block.defaultBlockState());
        }

        void set(int x, int y, int z, BlockState state) {
            out.set(x, y, z, state);
        }

        /**
         * Fills the inclusive box between the two corners; nothing is written on an axis whose
         * lower bound exceeds its upper one.
         */
        void box(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) for (int y = y0; y <= y1; y++) set(x, y, z, block);
        }

        BlockState stair(Direction facing) {
            return Blocks.STONE_BRICK_STAIRS.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
        }

        void render() {
            int w = m.width();
            int d = m.depth();
            // Each support becomes a one-block stone brick column from its own minY, shifted to
            // local y, up to y -1, just under the floor.
            for (TransitPlan21.Support support : m.supports()) {
                box(support.x() - m.minX(), support.minY() - m.minY(), support.z() - m.minZ(),
                    support.x() - m.minX(), -1, support.z() - m.minZ(), Blocks.STONE_BRICKS);
            }
            box(0, 0, 0, w - 1, 0, d - 1, Blocks.STONE_BRICKS);
            box(0, 1, 0, w - 1, 1, d - 1, Blocks.SMOOTH_STONE);
            // The interior is cleared before any detail, so every later step starts from air above
            // y 1.
            box(0, 2, 0, w - 1, m.height() - 1, d - 1, Blocks.AIR);

            if (m.kind() == TransitPlan21.Kind.ACCESS) {
                access();
                // Access shafts skip the tunnel walls, roadway and lanterns.
                return;
            }

            for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) {
                boolean edge = x == 0 || x == w - 1 || z == 0 || z == d - 1;
                // Walls from y 2 to 8 have tuff brick bands at y 2 and 7; between them, stone
                // bricks go wherever x + z is a multiple of 5, and smooth stone goes elsewhere.
                if (edge) for (int y = 2; y <= 8; y++) set(x, y, z,
                    y == 2 || y == 7 ? Blocks.TUFF_BRICKS : ((x + z) % 5 == 0 ? Blocks.STONE_BRICKS : Blocks.SMOOTH_STONE));
                set(x, 9, z, Blocks.STONE_BRICKS);
                // Facing 1 means travel along x, so the cross offset is measured in z. With depth
                // 16, z 6 to 10 become the andesite roadway and z 5 and 11 get curb slabs.
                boolean alongX = m.facing() == 1;
                int across = alongX ? z - d / 2 : x - w / 2;
                if (Math.abs(across) <= 2) set(x, 1, z, Blocks.POLISHED_ANDESITE);
                else if (Math.abs(across) == 3) set(x, 2, z, Blocks.SMOOTH_STONE_SLAB);
            }
            // Doorways are cut after the walls so they pass through them.
            openings();
            if (m.kind() == TransitPlan21.Kind.JUNCTION) {
                // A junction clears y 2 along both five-wide centre strips, removing the curbs
                // where the roadways cross.
                for (int x = w / 2 - 2; x <= w / 2 + 2; x++) for (int z = 0; z < d; z++) set(x, 2, z, Blocks.AIR);
                for (int z = d / 2 - 2; z <= d / 2 + 2; z++) for (int x = 0; x < w; x++) set(x, 2, z, Blocks.AIR);
            }
            // Lanterns hang every six blocks along the centre line, starting at 3 and staying
            // below length - 2; a length of 16 gives 3 and 9. Each lantern gets a polished tuff
            // block beside the first wall at cross positions 1 and 2.
            for (int n = 3; n < (m.facing() == 1 ? w : d) - 2; n += 6) {
                int x = m.facing() == 1 ? n : w / 2;
                int z = m.facing() == 1 ? d / 2 : n;
                set(x, 8, z, Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true));
                if (m.facing() == 1) box(x, 8, 1, x, 8, 2, Blocks.POLISHED_TUFF);
                else box(1, 8, z, 2, 8, z, Blocks.POLISHED_TUFF);
            }
            if (m.kind() == TransitPlan21.Kind.HALL) hall();
            // Hall and rock face come last so they override the plain tunnel.
            exposedRock();
        }

        /**
         * Each set bit cuts a seven-wide doorway, centre ±3, from y 2 to 8 in its wall: bit 1 at z
         * 0, 4 at z = depth - 1, 2 at x = width - 1, 8 at x 0.
         */
        void openings() {
            for (int y = 2; y <= 8; y++) {
                if ((m.openings() & 1) != 0) box(m.width() / 2 - 3, y, 0, m.width() / 2 + 3, y, 0, Blocks.AIR);
                if ((m.openings() & 4) != 0) box(m.width() / 2 - 3, y, m.depth() - 1, m.width() / 2 + 3, y, m.depth() - 1, Blocks.AIR);
                if ((m.openings() & 2) != 0) box(m.width() - 1, y, m.depth() / 2 - 3, m.width() - 1, y, m.depth() / 2 + 3, Blocks.AIR);
                if ((m.openings() & 8) != 0) box(0, y, m.depth() / 2 - 3, 0, y, m.depth() / 2 + 3, Blocks.AIR);
            }
        }

        void hall() {
            // Both curb lines get three-block gaps near each end of the travel axis.
            if (m.facing() == 0) {
                for (int x : new int[]{m.width() / 2 - 3, m.width() / 2 + 3}) {
                    for (int z0 : new int[]{4, m.depth() - 4}) box(x, 2, z0 - 1, x, 2, z0 + 1, Blocks.AIR);
                }
            } else {
                for (int z : new int[]{m.depth() / 2 - 3, m.depth() / 2 + 3}) {
                    for (int x0 : new int[]{3, m.width() - 4}) box(x0 - 1, 2, z, x0 + 1, 2, z, Blocks.AIR);
                }
            }
            // Two arches at z 3 and z = depth - 4 have chiseled tuff posts one block in from the x
            // walls and a tuff brick beam at y 8.
            for (int z : new int[]{3, m.depth() - 4}) {
                box(1, 2, z, 1, 7, z, Blocks.CHISELED_TUFF_BRICKS);
                box(m.width() - 2, 2, z, m.width() - 2, 7, z, Blocks.CHISELED_TUFF_BRICKS);
                box(1, 8, z, m.width() - 2, 8, z, Blocks.TUFF_BRICKS);
            }
            set(2, 2, 3, Blocks.CRAFTING_TABLE);
            set(2, 2, 4, Blocks.GRINDSTONE);
            set(2, 2, 5, Blocks.FURNACE.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
            for (int z = m.depth() - 6; z <= m.depth() - 3; z++) set(2, 2, z, Blocks.BARREL);
            set(m.width() - 3, 2, 3, Blocks.CAULDRON);
            out.chest(m.width() - 3, 2, m.depth() - 4, BuiltInLootTables.VILLAGE_TOOLSMITH, m.seed() ^ 0x21A1100L);
        }

        void exposedRock() {
            // The face appears only in a hall or in a gallery whose seed is a multiple of 4;
            // floorMod keeps negative seeds in range.
            if (m.kind() != TransitPlan21.Kind.HALL && !(m.kind() == TransitPlan21.Kind.GALLERY && Math.floorMod(m.seed(), 4) == 0)) return;
            boolean alongX = m.facing() == 1;
            int middle = alongX ? m.width() / 2 : m.depth() / 2;
            Block[] ore = {Blocks.COAL_ORE, Blocks.COPPER_ORE, Blocks.IRON_ORE,
                Blocks.GOLD_ORE, Blocks.REDSTONE_ORE, Blocks.LAPIS_ORE};
            // The seeded ore fills five cells in a plus shape centred on y 4 of the middle column:
            // (0,3), (0,4), (0,5), (-1,4) and (1,4).
            Block deposit = ore[Math.floorMod(m.seed() ^ 0x21CAFEL, ore.length)];
            for (int across = -2; across <= 2; across++) {
                for (int y = 2; y <= 6; y++) {
                    int x = alongX ? middle + across : 0;
                    int z = alongX ? 0 : middle + across;
                    Block rock = y == 2 ? Blocks.TUFF : (y >= 5 ? Blocks.STONE : Blocks.DEEPSLATE);
                    if (Math.abs(across) + Math.abs(y - 4) <= 1) rock = deposit;
                    // In a hall, diamond ore goes at across -1, y 3, and emerald ore replaces the
                    // deposit at across 1, y 4.
                    if (m.kind() == TransitPlan21.Kind.HALL && y == 3 && across == -1) rock = Blocks.DEEPSLATE_DIAMOND_ORE;
                    if (m.kind() == TransitPlan21.Kind.HALL && y == 4 && across == 1) rock = Blocks.EMERALD_ORE;
                    set(x, y, z, rock);
                }
            }
            if (m.kind() == TransitPlan21.Kind.HALL) {
                // A hall also shapes a seven-wide, three-deep alcove in front of the face, with
                // its floor, ceiling and side walls.
                for (int across = -3; across <= 3; across++) {
                    for (int reach = 0; reach <= 2; reach++) {
                        int x = alongX ? middle + across : reach;
                        int z = alongX ? reach : middle + across;
                        set(x, 1, z, Math.abs(across) == 3 ? Blocks.MOSSY_COBBLESTONE : Blocks.TUFF);
                        // The ceiling starts at 7 or 8 by the parity of across + reach, and & 1
                        // works for negative values too: across -1 with reach 0 gives 8, and
                        // across 0 with reach 0 gives 7.
                        int ceiling = 7 + ((across + reach) & 1);
                        box(x, ceiling, z, x, 8, z, reach == 0 ? Blocks.DEEPSLATE : Blocks.STONE);
                        if (Math.abs(across) == 3) {
                            // The alcove sides reach y 6 at the face, then y 5 and y 4 moving away
                            // from it.
                            box(x, 2, z, x, 6 - reach, z, reach == 2 ? Blocks.COBBLESTONE : Blocks.TUFF);
                        }
                    }
                }
            }
        }

        void access() {
            // top is the surface level in local y. The shaft uses a fixed 17 by 17 footprint, 0 to
            // 16 on both axes, whatever the width and depth.
            int top = m.surfaceY() - m.minY();
            for (int n = 0; n <= 16; n++) {
                box(n, 2, 0, n, top, 0, Blocks.SMOOTH_STONE);
                box(n, 2, 16, n, top, 16, Blocks.SMOOTH_STONE);
                box(0, 2, n, 0, top, n, Blocks.STONE_BRICKS);
                box(16, 2, n, 16, top, n, Blocks.STONE_BRICKS);
            }
            // The headroom cleared above the upper steps later cuts through this cap.
            box(1, top, 1, 15, top, 15, Blocks.SMOOTH_STONE);
            box(2, 2, 3, 2, top - 1, 7, Blocks.STONE_BRICKS);
            box(14, 2, 3, 14, top - 1, 7, Blocks.STONE_BRICKS);
            openings();

            // The shaft has one step per block of rise, so the last step is at y = top. Flights of
            // five alternate: even flights climb south at x 3 to 5 over z 3 to 7, odd flights
            // climb north at x 11 to 13 over z 7 to 3. Step 6, for example, is in flight 1 at z 7,
            // y 7.
            int rise = top - 1;
            for (int step = 1; step <= rise; step++) {
                int flight = (step - 1) / 5;
                int within = ((step - 1) % 5) + 1;
                boolean south = (flight & 1) == 0;
                int z = south ? 2 + within : 8 - within;
                int x0 = south ? 3 : 11;
                int y = 1 + step;
                // Clear headroom above each step, capped just above the surface.
                box(x0, y, z, x0 + 2, Math.min(top + 3, y + 3), z, Blocks.AIR);
                // Stairs follow the headroom clear, which includes the step's own y and would
                // otherwise erase them.
                for (int x = x0; x <= x0 + 2; x++) set(x, y, z, stair(south ? Direction.SOUTH : Direction.NORTH));
                // Every fifth step gets a landing across x 3 to 13, at z 8 to 9 after a south
                // flight and at z 1 to 2 after a north one.
                if (within == 5) {
                    int z0 = south ? 8 : 1;
                    box(3, y, z0, 13, y, z0 + 1, Blocks.SMOOTH_STONE);
                    box(3, y + 1, z0, 13, Math.min(top + 3, y + 3), z0 + 1, Blocks.AIR);
                    // Only landings at least three below the cap get a lantern. It hangs under a
                    // smooth stone block at x 6, and a brick beam links that block to the adjacent
                    // wall.
                    if (y + 3 <= top) {
                        set(6, y + 3, z0, Blocks.SMOOTH_STONE);
                        set(6, y + 2, z0, Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true));
                        box(6, y + 3, south ? z0 : 0, 6, y + 3, south ? 16 : z0, Blocks.STONE_BRICKS);
                    }
                }
            }

            // rise % 10 counts the steps since the last north landing, which sits at y = top -
            // rise % 10. For 1 to 3, north-facing stairs at x 7 to 9 drop one block per z from top
            // at z 0 to that landing. For example, top 13 gives y 13, 12 and 11 at z 0, 1 and 2.
            int belowNorthLanding = rise % 10;
            if (belowNorthLanding >= 1 && belowNorthLanding <= 3) {
                for (int z = 0; z <= belowNorthLanding; z++) for (int x = 7; x <= 9; x++) {
                    box(x, top - z, z, x, top + 3, z, Blocks.AIR);
                    set(x, top - z - 1, z, Blocks.STONE_BRICKS);
                    set(x, top - z, z, stair(Direction.NORTH));
                }
                // With three steps the stair ends at z 3, past the landing, so x 6 and 10 at z 3
                // get a tread at landing height with air above.
                if (belowNorthLanding == 3) {
                    for (int x : new int[]{6, 10}) {
                        set(x, top - 3, 3, Blocks.SMOOTH_STONE);
                        box(x, top - 2, 3, x, top - 1, 3, Blocks.AIR);
                    }
                }
            }
            // Iron bars ring the shaft one block above the cap, leaving x 6 to 10 open on the z =
            // 0 side.
            for (int n = 0; n <= 16; n++) {
                if (n < 6 || n > 10) set(n, top + 1, 0, Blocks.IRON_BARS);
                set(n, top + 1, 16, Blocks.IRON_BARS);
                set(0, top + 1, n, Blocks.IRON_BARS);
                set(16, top + 1, n, Blocks.IRON_BARS);
            }
            // Brick posts at x 6 and 10 leave a three-wide entrance at x 7 to 9, level with the
            // north stair, under a slab roof at top + 4.
            for (int x : new int[]{6, 10}) box(x, top + 1, 0, x, top + 3, 0, Blocks.STONE_BRICKS);
            box(6, top + 4, 0, 10, top + 4, 1, Blocks.STONE_BRICK_SLAB);
        }
    }
}
