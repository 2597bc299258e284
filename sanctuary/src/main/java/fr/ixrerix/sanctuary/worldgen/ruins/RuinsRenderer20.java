/*
 * Turns a planned ruins room into blocks and lists named anchor points inside it, both in
 * room-local coordinates. render wraps the caller's writer in a ConnectedBlocks20 buffer and
 * drives a Builder in a fixed order: the shell (base, floor, walls, trim band, ceiling), then the
 * furnishings for the room's kind, then the stair ring, beams, lintels and lanterns for every kind
 * except ACCESS, then the doorways and support columns, and finally a flush. The openings bitmask
 * is read the same way everywhere: bit i means a doorway in the wall facing DIRECTIONS[i]. An odd
 * room seed mirrors the furnishings through the room centre, and targets applies the same mirror
 * to its decor anchors so they move with the furniture.
 */
package fr.ixrerix.sanctuary.worldgen.ruins;

import fr.ixrerix.sanctuary.worldgen.city.LostCityPalette;
import fr.ixrerix.sanctuary.worldgen.city.LostCityRenderer;
import fr.ixrerix.sanctuary.worldgen.detail.ConnectedBlocks20;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;

/** Target markers and exact room variants for ruins rooms. */
public final class RuinsRenderer20 {
    /**
     * The index order defines the opening bits: 0 north, 1 east, 2 south, 3 west. Adding 2 and
     * masking with 3 therefore gives the opposite side, which access() relies on.
     */
    private static final net.minecraft.core.Direction[] DIRECTIONS = {net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.EAST, net.minecraft.core.Direction.SOUTH, net.minecraft.core.Direction.WEST};

    private RuinsRenderer20() {}

    /** Authored gameplay anchor in room-local coordinates. */
    public record Target(String name, int x, int y, int z) {}

    /** Semantic anchors of a room, in room-local coordinates. */
    public static List<Target> targets(RuinsPlan17.Room room) {
        // Anchors are added in a fixed order: the shaft or crossing anchors first, then the kind's
        // decor anchors, then one per opening in bit order.
        ArrayList<Target> targets = new ArrayList<>();
        // ACCESS rooms get a shaft pair instead of a crossing, both on the centre column: one at
        // h-2, the layer access() clears for the hatch, and one at y=2 just above the floor. For
        // example, h=10 gives y=8 and y=2.
        if (room.kind() == RuinsPlan17.Kind.ACCESS) {
            targets.add(new Target("surface_hatch_approach", room.width() / 2, room.height() - 2, room.depth() / 2));
            targets.add(new Target("shaft_bottom", room.width() / 2, 2, room.depth() / 2));
        } else {
            // y=2 is the first air layer above the floor, which the shell writes at y=1.
            targets.add(new Target("central_crossing", room.width() / 2, 2, room.depth() / 2));
            switch (room.kind()) {
                case WORKSHOP -> {
                    // Decor anchors are given in the same unmirrored layout coordinates that the
                    // Builder methods use, and decorTarget flips them for odd seeds. For example,
                    // with w=11, d=9 and an odd seed, the workbench anchor (2,2,2) becomes
                    // (8,2,6).
                    targets.add(decorTarget(room, "workbench", 2, 2, 2));
                    // y=4 stands on the plank platform that workshop() lays at y=3 over x w-3..w-2
                    // and z d-3..d-2.
                    targets.add(decorTarget(room, "unfinished_work_platform", room.width() - 3, 4, room.depth() - 3));
                }
                // This anchor sits one block west of the chest that store() places at (w-2,2,d-2),
                // before any mirroring.
                case STORE -> targets.add(decorTarget(room, "supply_chest", room.width() - 3, 2, room.depth() - 2));
                case ARCHIVE -> targets.add(decorTarget(room, "reading_desk", 2, 2, 2));
                case PUMP_HALL, CONTROL_ROOM -> targets.add(decorTarget(room, "controls", 2, 2, 2));
                default -> { }
            }
        }
        // The anchor is the wall cell at the doorway's centre. East and west openings use x=w-1 or
        // x=0 with z centred; north and south openings use z=0 or z=d-1 with x centred. For
        // example, w=9, d=7 and openings 0b0101 give opening_north at (4,2,0) and opening_south at
        // (4,2,6).
        for (int direction = 0; direction < DIRECTIONS.length; direction++) {
            if ((room.openings() & (1 << direction)) != 0) {
                int x = direction == 1 ? room.width() - 1 : direction == 3 ? 0 : room.width() / 2;
                int z = direction == 2 ? room.depth() - 1 : direction == 0 ? 0 : room.depth() / 2;
                targets.add(new Target("opening_" + DIRECTIONS[direction].getName(), x, 2, z));
            }
        }
        // List.copyOf returns an unmodifiable list, so callers cannot add anchors to the result.
        return List.copyOf(targets);
    }

    /** Writes one deterministic room using role-specific exact-block variants. */
    public static void render(RuinsPlan17.Room room, LostCityRenderer.BlockWriter output) {
        // Every Builder write goes through this buffer rather than straight to output.
        ConnectedBlocks20.Buffer buffer = ConnectedBlocks20.buffer(output);
        Builder b = new Builder(room, buffer);
        // The shell is written first so that the kind methods place furniture into the air it
        // leaves inside the walls.
        b.shell();
        switch (room.kind()) {
            case WORKSHOP -> b.workshop();
            case STORE -> b.store();
            case ARCHIVE -> b.archive();
            case PUMP_HALL -> b.pumps();
            case CONTROL_ROOM -> b.controls();
            case ACCESS -> b.access();
            case CORRIDOR -> b.corridor();
            case MINE_GALLERY -> b.mine();
            case TILED_HALL -> b.tiledHall();
            case SERVICE_HALL -> b.service();
            default -> { }
        }
        // ACCESS skips architecture and lights because access() clears the top two layers for the
        // hatch, and the stair ring and lanterns at h-2 would fill that space again.
        if (room.kind() != RuinsPlan17.Kind.ACCESS) {
            b.architecture();
            b.lights();
        }
        // Doorways are cut after the furnishings, trim and lintels, so they go through anything
        // earlier steps put in the cells at y 1..4 on an opening.
        b.openings();
        // Support positions are in world coordinates. Subtracting the room minimum makes them
        // local, for example minX=100 and x=104 gives local x=4. Each column includes both minY
        // and maxY.
        for (RuinsPlan17.Support support : room.supports()) {
            for (int y = support.minY(); y <= support.maxY(); y++) {
                buffer.set(support.x() - room.minX(), y - room.minY(), support.z() - room.minZ(), Blocks.STONE_BRICKS.defaultBlockState());
            }
        }
        // The flush comes after every write, so any new placement belongs above this line.
        buffer.flush();
    }

    /**
     * An odd seed selects the mirrored layout. decor, loot and decorTarget all test this, so
     * furniture, chests and anchors agree on it.
     */
    private static boolean turn(RuinsPlan17.Room room) {
        return (room.seed() & 1L) != 0L;
    }

    /**
     * This uses the same flip as Builder.decor. For example, w=11, d=9 and x=3, z=2 give (7,y,6)
     * when turned.
     */
    private static Target decorTarget(RuinsPlan17.Room room, String name, int x, int y, int z) {
        return new Target(name, turn(room) ? room.width() - 1 - x : x, y, turn(room) ? room.depth() - 1 - z : z);
    }

    /**
     * Holds the room's size, its centre and the mirror flag for one render. cx and cz round down,
     * so for an even width such as w=10, cx=5 is the eastern cell of the middle pair 4,5.
     */
    private static final class Builder {
        final RuinsPlan17.Room room;
        final LostCityRenderer.BlockWriter out;
        final int w;
        final int h;
        final int d;
        final int cx;
        final int cz;
        final boolean reverse;
        Builder(RuinsPlan17.Room room, LostCityRenderer.BlockWriter out) {
            this.room = room;
            this.out = out;
            w = room.width();
            h = room.height();
            d = room.depth();
            cx = w / 2;
            cz = d / 2;
            reverse = turn(room);
        }

        /**
         * Writes exact coordinates with no mirroring. It is used for the shell, architecture,
         * doorways, the centre rail and lanterns.
         */
        void set(int x, int y, int z, BlockState state) { out.set(x, y, z, state); }
        void set(int x, int y, int z, net.minecraft.world.level.block.Block block) { set(x, y, z, block.defaultBlockState()); }
        /**
         * Mirrors both horizontal axes through the centre and rotates the state by 180 degrees, so
         * facings keep their relation to the furniture. For example, with w=11 and d=9, (1,2,1)
         * maps to (9,2,7), and a furnace facing south ends up facing north.
         */
        void decor(int x, int y, int z, BlockState state) {
            out.set(reverse ? w - 1 - x : x, y, reverse ? d - 1 - z : z,
                    reverse ? state.rotate(net.minecraft.world.level.block.Rotation.CLOCKWISE_180) : state);
        }
        void decor(int x, int y, int z, net.minecraft.world.level.block.Block block) { decor(x, y, z, block.defaultBlockState()); }
        /**
         * True inside the two 3-wide bands through the centre. These are the same bands the
         * doorways use at cx±1 and cz±1.
         */
        boolean crossing(int x, int z) { return Math.abs(x - cx) <= 1 || Math.abs(z - cz) <= 1; }

        /**
         * Writes the layers from bottom to top: y=0 is stone bricks, and y=1 is floor across the
         * whole footprint, wall columns included, because that test comes first. Above that, the
         * perimeter and the entire top layer come from wallMaterial, and everything else is air.
         */
        void shell() {
            for (int y = 0; y < h; y++) for (int z = 0; z < d; z++) for (int x = 0; x < w; x++) {
                boolean wall = x == 0 || x == w - 1 || z == 0 || z == d - 1;
                set(x, y, z, y == 0 ? Blocks.STONE_BRICKS.defaultBlockState() : y == 1 ? floor(x, z) : wall || y == h - 1 ? wallMaterial(x, y, z) : Blocks.AIR.defaultBlockState());
            }
            // Writes the trim band over the perimeter at h-2, where the first loop wrote wall
            // material.
            for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) {
                if (x == 0 || x == w - 1 || z == 0 || z == d - 1) set(x, h - 2, z, trim());
            }
        }

        net.minecraft.world.level.block.Block trim() {
            return switch (room.kind()) {
                case WORKSHOP, STORE -> Blocks.TUFF_BRICKS;
                case ARCHIVE -> Blocks.STRIPPED_OAK_WOOD;
                case MINE_GALLERY -> Blocks.STRIPPED_OAK_WOOD;
                case TILED_HALL, SERVICE_HALL -> Blocks.POLISHED_DIORITE;
                default -> Blocks.POLISHED_TUFF;
            };
        }

        /**
         * The wall layers that reach here from the shell start at y=2, so the first branch colours
         * the lowest wall course. The top layer is the ceiling over the whole room.
         */
        BlockState wallMaterial(int x, int y, int z) {
            if (y <= 2) return Blocks.STONE_BRICKS.defaultBlockState();
            if (y == h - 1) return (room.kind() == RuinsPlan17.Kind.ARCHIVE ? Blocks.BIRCH_PLANKS : Blocks.SMOOTH_STONE).defaultBlockState();
            // along is the position measured along the wall: the east and west walls use z, the
            // others use x, and corners count as x-walls. Accents fall every fourth block, for
            // example x=0, 4 and 8 on the north wall.
            int along = x == 0 || x == w - 1 ? z : x;
            net.minecraft.world.level.block.Block wall = switch (room.kind()) {
                case WORKSHOP -> along % 4 == 0 ? Blocks.POLISHED_ANDESITE : Blocks.TUFF_BRICKS;
                case STORE -> along % 4 == 0 ? Blocks.STRIPPED_OAK_WOOD : Blocks.POLISHED_GRANITE;
                case ARCHIVE -> along % 4 == 0 ? Blocks.STRIPPED_OAK_WOOD : Blocks.BIRCH_PLANKS;
                case PUMP_HALL -> along % 4 == 0 ? Blocks.CHISELED_TUFF_BRICKS : Blocks.TUFF_BRICKS;
                case CONTROL_ROOM -> along % 4 == 0 ? Blocks.POLISHED_ANDESITE : Blocks.SMOOTH_STONE;
                case MINE_GALLERY -> along % 4 == 0 ? Blocks.STRIPPED_OAK_WOOD : Blocks.TUFF;
                // These two kinds use a horizontal band at y=3 instead of vertical accents.
                case TILED_HALL -> y == 3 ? Blocks.POLISHED_DIORITE : Blocks.CALCITE;
                case SERVICE_HALL -> y == 3 ? Blocks.BIRCH_PLANKS : Blocks.SMOOTH_STONE;
                default -> along % 4 == 0 ? Blocks.CHISELED_TUFF_BRICKS : Blocks.TUFF_BRICKS;
            };
            return wall.defaultBlockState();
        }

        BlockState floor(int x, int z) {
            // The border is the ring just inside the walls, at x=1 or w-2 and z=1 or d-2.
            boolean border = x == 1 || x == w - 2 || z == 1 || z == d - 2;
            return switch (room.kind()) {
                case WORKSHOP -> (border ? Blocks.POLISHED_GRANITE : Blocks.SMOOTH_STONE).defaultBlockState();
                case STORE -> (border ? Blocks.TUFF_BRICKS : Blocks.OAK_PLANKS).defaultBlockState();
                case ARCHIVE -> (border ? Blocks.STRIPPED_OAK_WOOD : Blocks.BIRCH_PLANKS).defaultBlockState();
                // A one-block andesite cross runs through the centre.
                case PUMP_HALL, CONTROL_ROOM -> (x == cx || z == cz ? Blocks.POLISHED_ANDESITE : Blocks.SMOOTH_STONE).defaultBlockState();
                // The plank strip at x=cx lies under the rail that mine() lays there. Andesite
                // speckles fall where x+z is a multiple of 5, for example (2,3) or (4,6).
                case MINE_GALLERY -> (x == cx ? Blocks.DARK_OAK_PLANKS : (x + z) % 5 == 0 ? Blocks.ANDESITE : Blocks.STONE).defaultBlockState();
                // This makes a checkerboard of 2x2 tiles. For example, cells x,z in 0..1 give 0,
                // which is calcite, and x=2, z=0 gives 1, which is diorite.
                case TILED_HALL -> ((x / 2 + z / 2) % 2 == 0 ? Blocks.CALCITE : Blocks.POLISHED_DIORITE).defaultBlockState();
                case SERVICE_HALL -> (border ? Blocks.POLISHED_DIORITE : Blocks.SMOOTH_STONE).defaultBlockState();
                // floorMod keeps the result in 0..3 even for a negative seed. For example, x=1,
                // z=1 and seed=2 give 4 mod 4 = 0, which is a chiseled tile on the border.
                default -> (border && Math.floorMod(x + z + room.seed(), 4) == 0 ? Blocks.CHISELED_TUFF_BRICKS : border ? Blocks.TUFF_BRICKS : Blocks.POLISHED_TUFF).defaultBlockState();
            };
        }

        /**
         * Builds a ring of upside-down stairs at h-2 just inside the walls, each facing the wall
         * it backs onto. The ring starts at 2 on both axes, so the four inner corners are left
         * out, and lights() hangs lanterns at two of them.
         */
        void architecture() {
            net.minecraft.world.level.block.Block stair = switch (room.kind()) {
                case STORE, MINE_GALLERY -> Blocks.OAK_STAIRS;
                case ARCHIVE -> Blocks.OAK_STAIRS;
                case TILED_HALL, SERVICE_HALL -> Blocks.POLISHED_DIORITE_STAIRS;
                default -> Blocks.TUFF_BRICK_STAIRS;
            };
            for (int x = 2; x < w - 2; x++) {
                set(x, h - 2, 1, stair.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, net.minecraft.core.Direction.NORTH).setValue(BlockStateProperties.HALF, Half.TOP));
                set(x, h - 2, d - 2, stair.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, net.minecraft.core.Direction.SOUTH).setValue(BlockStateProperties.HALF, Half.TOP));
            }
            for (int z = 2; z < d - 2; z++) {
                set(1, h - 2, z, stair.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, net.minecraft.core.Direction.WEST).setValue(BlockStateProperties.HALF, Half.TOP));
                set(w - 2, h - 2, z, stair.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, net.minecraft.core.Direction.EAST).setValue(BlockStateProperties.HALF, Half.TOP));
            }
            // Only rooms at least 9 wide and 9 deep get cross beams, at z=3, 7, 11 and so on while
            // z<d-2. For example, d=11 gives beams at z=3 and z=7. trySetValue leaves a block
            // without an AXIS property unchanged.
            if (w >= 9 && d >= 9) {
                for (int z = 3; z < d - 2; z += 4) {
                    for (int x = 2; x < w - 2; x++) set(x, h - 2, z, (room.kind() == RuinsPlan17.Kind.ARCHIVE || room.kind() == RuinsPlan17.Kind.WORKSHOP ? Blocks.STRIPPED_OAK_WOOD : trim()).defaultBlockState().trySetValue(BlockStateProperties.AXIS, net.minecraft.core.Direction.Axis.X));
                }
            }
            // Lintels sit at the fixed height y=5, directly above the 3-high doorway that
            // openings() cuts at y 2..4. They use the same cell formula as openings(), with a
            // chiseled block in the centre.
            for (int direction = 0; direction < 4; direction++) if ((room.openings() & (1 << direction)) != 0) {
                for (int side = -1; side <= 1; side++) {
                    int x = direction == 1 ? w - 1 : direction == 3 ? 0 : cx + side;
                    int z = direction == 2 ? d - 1 : direction == 0 ? 0 : cz + side;
                    set(x, 5, z, side == 0 ? Blocks.CHISELED_TUFF_BRICKS : Blocks.TUFF_BRICKS);
                }
            }
        }

        void access() {
            // exit is the lowest-numbered opening, or north when there are none, and the ladder
            // goes on the opposite wall. For example, openings 0b0010 (east) give exit 1 and wall
            // 3 (west), so the ladder stands at (1,y,cz) facing east.
            int exit = Integer.numberOfTrailingZeros(room.openings() == 0 ? 1 : room.openings());
            int wall = (exit + 2) & 3;
            int x = wall == 1 ? w - 2 : wall == 3 ? 1 : cx;
            int z = wall == 2 ? d - 2 : wall == 0 ? 1 : cz;
            net.minecraft.core.Direction facing = DIRECTIONS[wall].getOpposite();
            // If the opposite side is also open, for example openings 0b1010, its centre is a
            // doorway. The ladder then moves to (1,y,2) facing south, backed by a stone-brick
            // column at (1,y,1).
            if ((room.openings() & (1 << wall)) != 0) {
                x = 1;
                z = 2;
                facing = net.minecraft.core.Direction.SOUTH;
                for (int y = 2; y <= h - 3; y++) set(1, y, 1, Blocks.STONE_BRICKS);
            }
            BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
            for (int y = 2; y <= h - 3; y++) set(x, y, z, ladder);
            // Rebuilds the top three layers over the whole footprint: h-3 becomes a solid
            // smooth-stone deck with the ladder cell left open, and h-2 and h-1, the trim and
            // ceiling layers, become air. The trapdoor then caps the ladder at h-2.
            for (int zz = 0; zz < d; zz++) for (int xx = 0; xx < w; xx++) {
                set(xx, h - 3, zz, xx == x && zz == z ? ladder : Blocks.SMOOTH_STONE.defaultBlockState());
                set(xx, h - 2, zz, Blocks.AIR);
                set(xx, h - 1, zz, Blocks.AIR);
            }
            set(x, h - 2, z, Blocks.DARK_OAK_TRAPDOOR.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing));
        }

        void corridor() {
            // Posts go on the two long walls. When w equals d, the z axis counts as long.
            boolean alongX = w > d;
            int length = alongX ? w : d;
            // Posts start at 2 and repeat every 4 while n<length-1; length 13 gives 2, 6 and 10.
            // Each post runs up through the ceiling layer at its wall cell.
            for (int n = 2; n < length - 1; n += 4) {
                if (alongX) {
                    for (int y = 2; y <= h - 1; y++) {
                        set(n, y, 0, Blocks.POLISHED_ANDESITE);
                        set(n, y, d - 1, Blocks.POLISHED_ANDESITE);
                    }
                } else {
                    for (int y = 2; y <= h - 1; y++) {
                        set(0, y, n, Blocks.POLISHED_ANDESITE);
                        set(w - 1, y, n, Blocks.POLISHED_ANDESITE);
                    }
                }
            }
        }

        void mine() {
            // Puts four posts at the corners inset by two, running from y=2 to h-2. Each pair of
            // posts is joined by an X-axis beam at h-2.
            for (int z : new int[]{2, d - 3}) {
                for (int x : new int[]{2, w - 3}) for (int y = 2; y <= h - 2; y++) decor(x, y, z, Blocks.STRIPPED_OAK_LOG);
                for (int x = 2; x <= w - 3; x++) decor(x, h - 2, z, Blocks.STRIPPED_OAK_LOG.defaultBlockState().setValue(BlockStateProperties.AXIS, net.minecraft.core.Direction.Axis.X));
            }
            // The main track is written with set along x=cx from z=1 to d-2, on top of the plank
            // strip that floor() lays there.
            for (int z = 1; z < d - 1; z++) set(cx, 2, z, Blocks.RAIL);
            // Rooms at least 13 wide get a second track at x=w-5, starting at z=3 and ending in a
            // fence at z=d-2.
            if (w >= 13) for (int z = 3; z < d - 2; z++) decor(w - 5, 2, z, Blocks.RAIL);
            if (w >= 13) decor(w - 5, 2, d - 2, Blocks.DARK_OAK_FENCE);
            decor(1, 2, 1, Blocks.BARREL);
            decor(w - 2, 2, d - 2, Blocks.ANDESITE);
            // The cobblestone on top of the andesite appears only when this seed-based roll
            // returns 0.
            if (LostCityPalette.roll(room.seed(), 1, 0, 0, 2) == 0) decor(w - 2, 3, d - 2, Blocks.COBBLESTONE);
        }

        /**
         * Lays out tool blocks along the walls and a raised 2x2 plank platform in the far corner,
         * climbed by a north-facing ladder at z=d-4.
         */
        void workshop() {
            decor(1, 2, 1, Blocks.CRAFTING_TABLE);
            decor(2, 2, 1, Blocks.FURNACE.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, net.minecraft.core.Direction.SOUTH));
            decor(1, 2, d - 3, Blocks.GRINDSTONE.defaultBlockState().setValue(BlockStateProperties.ATTACH_FACE, net.minecraft.world.level.block.state.properties.AttachFace.FLOOR).setValue(BlockStateProperties.HORIZONTAL_FACING, net.minecraft.core.Direction.EAST));
            decor(w - 2, 2, 1, Blocks.STONECUTTER.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, net.minecraft.core.Direction.WEST));
            decor(1, 2, d - 2, Blocks.CAULDRON);
            decor(2, 2, d - 2, Blocks.ANVIL);
            // Logs go only under the z=d-3 row, while the planks at y=3 cover both rows.
            for (int x = w - 3; x <= w - 2; x++) {
                decor(x, 2, d - 3, Blocks.STRIPPED_OAK_LOG);
                for (int z = d - 3; z <= d - 2; z++) decor(x, 3, z, Blocks.DARK_OAK_PLANKS);
            }
            for (int y = 2; y <= 3; y++) decor(w - 3, y, d - 4, Blocks.LADDER.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, net.minecraft.core.Direction.NORTH));
            decor(w - 2, 2, d - 2, Blocks.BARREL);
        }

        void store() {
            // Builds a barrel rack along the wall at x=1, skipping the crossing band so the middle
            // stays walkable. Even z stacks two barrels, and every rack cell is capped by a slab
            // at y=4.
            for (int z = 1; z < d - 1; z++) if (!crossing(1, z)) {
                decor(1, 2, z, Blocks.BARREL);
                if ((z & 1) == 0) decor(1, 3, z, Blocks.BARREL);
                decor(1, 4, z, Blocks.DARK_OAK_SLAB);
            }
            // A plank counter runs along z=1 from cx+2 to w-2, with a barrel on top at its end.
            for (int x = cx + 2; x <= w - 2; x++) decor(x, 2, 1, Blocks.DARK_OAK_PLANKS);
            decor(w - 2, 3, 1, Blocks.BARREL);
            // The loot chest sits in the far corner. loot() mirrors its position but does not
            // rotate it.
            loot(w - 2, 2, d - 2, net.minecraft.world.level.storage.loot.BuiltInLootTables.VILLAGE_PLAINS_HOUSE);
        }

        void tiledHall() {
            // Builds four corner pillars with smooth stone at the base (y=2) and cap (h-2) and
            // calcite in between.
            for (int x : new int[]{2, w - 3}) for (int z : new int[]{2, d - 3}) for (int y = 2; y < h - 1; y++) decor(x, y, z, y == 2 || y == h - 2 ? Blocks.SMOOTH_STONE : Blocks.CALCITE);
            // Rooms at least 13 wide get screens at x=3 and x=w-4 across the full depth, leaving a
            // 3-wide gap at cz.
            if (w >= 13) for (int x : new int[]{3, w - 4}) for (int z = 1; z <= d - 2; z++) if (Math.abs(z - cz) > 1) for (int y = 2; y < h - 1; y++) decor(x, y, z, y == h - 2 ? Blocks.POLISHED_ANDESITE : Blocks.SMOOTH_STONE);
            // Andesite goes under the ceiling over the middle three cells of the two end rows,
            // above where north and south doorways would be.
            for (int x = cx - 1; x <= cx + 1; x++) {
                decor(x, h - 2, 1, Blocks.POLISHED_ANDESITE);
                decor(x, h - 2, d - 2, Blocks.POLISHED_ANDESITE);
            }
            decor(1, 2, 1, seat(net.minecraft.core.Direction.WEST));
            decor(w - 2, 2, 1, seat(net.minecraft.core.Direction.EAST));
        }

        void archive() {
            // Lines the x=w-2 wall with bookshelves from y=2 to y=4, leaving the central band
            // open. On the top layer, even z gets planks instead.
            for (int z = 1; z <= d - 2; z++) if (Math.abs(z - cz) > 1) for (int y = 2; y <= 4; y++) decor(w - 2, y, z, y == 4 && (z & 1) == 0 ? Blocks.DARK_OAK_PLANKS : Blocks.BOOKSHELF);
            decor(1, 2, 1, Blocks.BOOKSHELF);
            decor(1, 2, 2, Blocks.LECTERN.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, net.minecraft.core.Direction.EAST));
            decor(1, 2, d - 2, Blocks.CARTOGRAPHY_TABLE);
            decor(2, 2, d - 3, Blocks.BARREL);
            // This chest lies between the barrel at (2,2,d-3) and the wall, and just north of the
            // cartography table.
            loot(1, 2, d - 3, net.minecraft.world.level.storage.loot.BuiltInLootTables.VILLAGE_CARTOGRAPHER);
        }

        void service() {
            // Builds a half-height partition along x=1, andesite with iron bars above, left open
            // across the central band.
            for (int z = 1; z < d - 1; z++) if (Math.abs(z - cz) > 1) {
                decor(1, 2, z, Blocks.POLISHED_ANDESITE);
                decor(1, 3, z, Blocks.IRON_BARS);
            }
            // X-axis logs run under the ceiling along both end rows.
            for (int z : new int[]{1, d - 2}) for (int x = 1; x < w - 1; x++) decor(x, h - 2, z, Blocks.STRIPPED_OAK_LOG.defaultBlockState().setValue(BlockStateProperties.AXIS, net.minecraft.core.Direction.Axis.X));
            decor(w - 2, 2, 1, Blocks.BARREL);
            decor(w - 2, 2, d - 2, Blocks.CRAFTING_TABLE);
            decor(2, 2, d - 2, seat(net.minecraft.core.Direction.SOUTH));
        }

        void pumps() {
            // Both end rows, z=1 and z=d-2, get the same station: an east-facing dispenser, a full
            // water cauldron (level 3), andesite and bars above the dispenser, and an empty
            // cauldron at the far wall.
            for (int z : new int[]{1, d - 2}) {
                decor(1, 2, z, Blocks.DISPENSER.defaultBlockState().setValue(BlockStateProperties.FACING, net.minecraft.core.Direction.EAST));
                decor(2, 2, z, Blocks.WATER_CAULDRON.defaultBlockState().setValue(BlockStateProperties.LEVEL_CAULDRON, 3));
                decor(1, 3, z, Blocks.POLISHED_ANDESITE);
                decor(1, 4, z, Blocks.IRON_BARS);
                decor(w - 2, 2, z, Blocks.CAULDRON);
            }
            // An andesite run sits under the ceiling along x=1.
            for (int z = 1; z <= d - 2; z++) decor(1, h - 2, z, Blocks.POLISHED_ANDESITE);
            decor(w - 2, 2, 2, Blocks.SMOOTH_STONE);
            // This lever is floor-attached, standing on the smooth-stone block placed just below
            // it.
            decor(w - 2, 3, 2, Blocks.LEVER.defaultBlockState().setValue(BlockStateProperties.ATTACH_FACE, net.minecraft.world.level.block.state.properties.AttachFace.FLOOR).setValue(BlockStateProperties.HORIZONTAL_FACING, net.minecraft.core.Direction.WEST));
        }

        void controls() {
            // The console runs from x=1 to cx-2, so w=11 gives x 1..3, and rooms with cx<3 get
            // none. Each cell gets a stone base, a lever on top, and a lamp set into the north
            // wall behind it.
            for (int x = 1; x <= cx - 2; x++) {
                decor(x, 2, 1, Blocks.SMOOTH_STONE);
                decor(x, 3, 1, Blocks.LEVER.defaultBlockState().setValue(BlockStateProperties.ATTACH_FACE, net.minecraft.world.level.block.state.properties.AttachFace.FLOOR).setValue(BlockStateProperties.HORIZONTAL_FACING, net.minecraft.core.Direction.SOUTH));
                decor(x, 3, 0, Blocks.REDSTONE_LAMP);
            }
            decor(1, 2, 2, seat(net.minecraft.core.Direction.WEST));
            decor(w - 2, 2, 1, Blocks.CRAFTING_TABLE);
            decor(w - 2, 2, d - 2, Blocks.BARREL);
            // A glass strip is set into the x=0 wall at y=3, from cz+2 to d-2.
            for (int z = cz + 2; z < d - 1; z++) decor(0, 3, z, Blocks.GLASS);
            decor(1, 2, d - 2, Blocks.CARTOGRAPHY_TABLE);
        }

        /**
         * Dark oak stairs used as a seat, with back passed straight in as the stair's facing.
         */
        BlockState seat(net.minecraft.core.Direction back) {
            return Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, back);
        }

        void lights() {
            // Hanging lanterns go at two opposite inner corners that the stair ring leaves free.
            // They are written with set, so they never mirror.
            for (int[] p : new int[][]{{1, 1}, {w - 2, d - 2}}) set(p[0], h - 2, p[1], Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true));
        }

        /**
         * Cuts a 3-wide doorway centred on each open wall: the floor cell becomes smooth stone and
         * y 2..4 become air. The cell formula matches the lintels and the opening anchors.
         */
        void openings() {
            for (int direction = 0; direction < 4; direction++) if ((room.openings() & (1 << direction)) != 0) {
                for (int side = -1; side <= 1; side++) {
                    int x = direction == 1 ? w - 1 : direction == 3 ? 0 : cx + side;
                    int z = direction == 2 ? d - 1 : direction == 0 ? 0 : cz + side;
                    set(x, 1, z, Blocks.SMOOTH_STONE);
                    for (int y = 2; y <= 4; y++) set(x, y, z, Blocks.AIR);
                }
            }
        }

        /**
         * Mirrors the position like decor, but the chest state is not rotated. The loot seed is
         * the room seed XORed with a fixed constant, so each room's chest contents are
         * reproducible yet seeded apart from the room seed itself.
         */
        void loot(int x, int y, int z, net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> table) {
            out.chest(reverse ? w - 1 - x : x, y, reverse ? d - 1 - z : z, table, room.seed() ^ 0x17A6C41L);
        }
    }
}
