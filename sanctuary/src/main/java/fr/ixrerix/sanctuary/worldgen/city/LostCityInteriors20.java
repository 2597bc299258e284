/*
 * Builds the floors, facade, stairs and roof of a 17 by 17 building parcel, and reports named room
 * and bathroom positions that match the blocks it places. All geometry is written in a local frame
 * where the entrance is on the z 0 side. Each placement is mapped into the parcel's frame by rx
 * and rz for its facing, and Building.set also rotates the block state to match. layout picks one
 * of two plans per floor from the seed and the floor's parity. rear, frontWall, frontUse and
 * rearUse derive room extents and uses from that choice, and render, rooms and bathrooms all read
 * the same derivations. render runs its steps in a fixed order, because later steps set positions
 * that earlier ones already filled.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import fr.ixrerix.sanctuary.worldgen.detail.ConnectedBlocks20;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Coherent deterministic floors and continuous furnished stairs for normal
 * dwelling, service and hall parcels.
 */
public final class LostCityInteriors20 {
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState SMOOTH = Blocks.SMOOTH_STONE.defaultBlockState();
    private static final BlockState WOOD = Blocks.OAK_PLANKS.defaultBlockState();
    private static final BlockState TILE = Blocks.POLISHED_ANDESITE.defaultBlockState();
    /**
     * Height of one storey in blocks. Floor n's slab is at y = 5n, its open rows are 5n + 1 to 5n
     * + 3, and its ceiling slab row is 5n + 4. The roof slab sits at 5 * floors, so a three-floor
     * building has its roof at y 15.
     */
    private static final int STOREY = 5;

    private LostCityInteriors20() {
    }

    /**
     * Named marker position, already rotated into the parcel frame by add. y is a storey's walking
     * level, one above its slab.
     */
    public record Room(String name, int x, int y, int z) {
    }

    /**
     * Rotated bathroom bounds, inclusive on every axis, with min values never above max values.
     * The door fields give the position of the door's lower half.
     */
    public record Bathroom(
            String name,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ,
            int doorX,
            int doorY,
            int doorZ
    ) {
    }

    /**
     * Inclusive local rectangle of a rear room's interior: columns left to right along x, rows
     * front to back along z. Partition walls are built one block outside it.
     */
    private record Area(int left, int front, int right, int back) {
    }

    /**
     * Returns 0 or 1. Every public entry validates first, and a floor outside 0 to floors - 1 is
     * rejected. Adjacent floors always get opposite values, so the two plans alternate up the
     * building.
     */
    public static int layout(LostCityPlan.Parcel parcel, int floor) {
        validate(parcel);
        if (floor < 0 || floor >= parcel.floors()) {
            throw new IllegalArgumentException("Invalid interior floor");
        }
        // The seed's high and low 32-bit halves are folded together, and the parity of the result
        // is XORed with the floor's parity. For seed 0x100000000 the fold gives 0x100000001, whose
        // low bit is 1. Floor 0 then gets layout 1 and floor 1 gets layout 0.
        return (int) (((parcel.seed() ^ (parcel.seed() >>> 32)) & 1L) ^ (floor & 1));
    }

    /**
     * Returns the private rear room on the given side of the floor. Its front
     * wall moves by one block between the two layouts.
     */
    private static Area rear(LostCityPlan.Parcel parcel, int floor, boolean east) {
        boolean wide = layout(parcel, floor) == 1;
        // Layout 1 widens both rooms by one column toward the centre and one row toward the front.
        // The east room spans x 10 to 14 and the west room x 2 to 6, both from z 10 to 14. Layout
        // 0 gives the east room x 11 to 14 and the west room x 2 to 5, both from z 11 to 14.
        return east ? new Area(wide ? 10 : 11, wide ? 10 : 11, 14, 14)
                : new Area(2, wide ? 10 : 11, wide ? 6 : 5, 14);
    }

    /**
     * z row of the wall that closes the front room at x 10 to 15. Layout 0 puts it at z 7 and
     * layout 1 at z 8, so the front room runs from z 2 to 6 or from z 2 to 7.
     */
    private static int frontWall(LostCityPlan.Parcel parcel, int floor) {
        return layout(parcel, floor) == 0 ? 7 : 8;
    }

    /**
     * Hotels and halls pick the front use by whether the floor is the ground floor. The other
     * kinds pick it by layout. Any building kind outside these six throws here.
     */
    private static String frontUse(LostCityPlan.Parcel parcel, int floor) {
        int variant = layout(parcel, floor);
        return switch (parcel.kind()) {
            case APARTMENT -> variant == 0 ? "kitchen_dining" : "studio_bedroom";
            case HOTEL -> floor == 0 ? "reception" : "guest_suite";
            case LIBRARY -> variant == 0 ? "book_stacks" : "periodicals_reading";
            case RESTAURANT -> variant == 0 ? "dining_room" : "kitchen";
            case BARRACKS -> variant == 0 ? "dormitory" : "duty_office";
            case HALL -> floor == 0 ? "ticket_office" : "administration";
            default -> throw new IllegalArgumentException("Not an interior kind");
        };
    }

    /**
     * Bathroom and washrooms values matter beyond their names, because bathroomPlans turns exactly
     * those two uses into walled bathroom boxes.
     */
    private static String rearUse(LostCityPlan.Parcel parcel, int floor, boolean east) {
        int variant = layout(parcel, floor);
        return switch (parcel.kind()) {
            case APARTMENT -> east ? "bathroom" : variant == 0 ? "bedroom" : "kitchen_dining";
            case HOTEL -> floor == 0 ? east ? "laundry" : "lounge"
                    : variant == 0 ? east ? "guest_room" : "bedroom" : east ? "bathroom" : "guest_lounge";
            case LIBRARY -> variant == 0 ? east ? "archive" : "reading_room" : east ? "bathroom" : "catalogue_office";
            case RESTAURANT -> variant == 0 ? east ? "kitchen" : "washrooms" : east ? "pantry" : "dining_room";
            case BARRACKS -> east ? "equipment_store" : variant == 0 ? "washrooms" : "officer_bedroom";
            case HALL -> variant == 0 ? east ? "bathroom" : "meeting_room" : east ? "meeting_room" : "archive";
            default -> throw new IllegalArgumentException("Not an interior kind");
        };
    }

    /**
     * The writer is wrapped in a ConnectedBlocks20 buffer, and the whole building is written into
     * that buffer. flush is called only after Building.render returns, so the buffer sees every
     * write before anything is passed on.
     */
    public static void render(LostCityPlan.Parcel parcel, LostCityRenderer.BlockWriter output) {
        validate(parcel);
        ConnectedBlocks20.Buffer connected = ConnectedBlocks20.buffer(output);
        new Building(parcel, connected).render();
        connected.flush();
    }

    /**
     * Markers are listed in a fixed order: the street entrance and vestibule, then each floor,
     * then the bathrooms, then the roof markers. Every position goes through add, so it is rotated
     * the same way as the blocks.
     */
    public static List<Room> rooms(LostCityPlan.Parcel parcel) {
        validate(parcel);
        List<Room> result = new ArrayList<>();
        add(result, parcel, "street_entrance", 8, 1, 0);
        add(result, parcel, "vestibule", 8, 1, 3);
        for (int floor = 0; floor < parcel.floors(); floor++) {
            // Walking level of the floor, one block above its slab. Floor 2 gives y 11.
            int y = floor * STOREY + 1;
            String prefix = "floor_" + floor + "/";
            add(result, parcel, prefix + "corridor", 8, y, 8);
            add(result, parcel, prefix + "stair_landing", 4, y, 8);
            add(result, parcel, prefix + frontUse(parcel, floor), 11, y, 6);
            // Hall floors 0 and 1 replace the two rear rooms with a double-height auditorium and
            // its gallery, matching the opening cut in shell. The stage marker is one block up
            // because the stage planks sit at y 1.
            if (parcel.kind() == LostCityPlan.Kind.HALL && floor < 2) {
                if (floor == 0) {
                    add(result, parcel, prefix + "auditorium", 8, y, 11);
                    add(result, parcel, prefix + "stage", 9, y + 1, 13);
                } else {
                    add(result, parcel, prefix + "gallery", 8, y, 10);
                }
            } else {
                Area west = rear(parcel, floor, false);
                Area east = rear(parcel, floor, true);
                // Each rear marker sits on the room's inner column, next to the side door at z 11
                // that partitions cuts one column further out.
                add(result, parcel, prefix + rearUse(parcel, floor, false), west.right(), y, 11);
                add(result, parcel, prefix + rearUse(parcel, floor, true), east.left(), y, 11);
            }
        }
        for (BathPlan bath : bathroomPlans(parcel)) {
            // The marker is one block inside the door. The hotel suite bath has its door at z 4,
            // so its marker goes to z 3. A rear bath has its door at z 12, so its marker goes to z
            // 13.
            int targetZ = bath.southDoor() ? bath.z1() - 1 : bath.z0() + 1;
            add(result, parcel, bath.name(), bath.doorX(), bath.floor() * STOREY + 1, targetZ);
        }
        // Roof markers use y = floors * 5 + 1, the level just above the roof slab. Halls only get
        // the generic roof marker.
        add(result, parcel, "roof", 8, parcel.floors() * STOREY + 1, 8);
        switch (parcel.kind()) {
            case APARTMENT -> add(result, parcel, "roof_residents_terrace", 8, parcel.floors() * STOREY + 1, 10);
            case HOTEL -> add(result, parcel, "roof_laundry_pavilion", 10, parcel.floors() * STOREY + 1, 5);
            case LIBRARY -> add(result, parcel, "roof_reading_terrace", 11, parcel.floors() * STOREY + 1, 10);
            case RESTAURANT -> add(result, parcel, "roof_dining_terrace", 11, parcel.floors() * STOREY + 1, 8);
            case BARRACKS -> add(result, parcel, "roof_service_stair", 4, parcel.floors() * STOREY + 1, 8);
            default -> {
            }
        }
        // Returns an unmodifiable copy. The same applies to bathroomPlans and bathrooms.
        return List.copyOf(result);
    }

    /**
     * Bathroom box in unrotated local coordinates, with walls on its edges. southDoor selects a
     * door on the z1 edge, used for the hotel suite. Otherwise the door is on the z0 edge.
     */
    private record BathPlan(
            String name, int floor, int x0, int z0, int x1, int z1, int doorX, boolean southDoor
    ) {
    }

    /**
     * Single source for bathroom geometry. rooms, bathrooms and furnishings all read it, so
     * markers, reported bounds and built walls always agree.
     */
    private static List<BathPlan> bathroomPlans(LostCityPlan.Parcel parcel) {
        List<BathPlan> result = new ArrayList<>();
        for (int floor = 0; floor < parcel.floors(); floor++) {
            // Hotel floors above the ground get a suite bathroom in the front corner at x 10 to
            // 15, z 1 to 4. Its outer walls lie on the facade lines at x 15 and z 1.
            if (parcel.kind() == LostCityPlan.Kind.HOTEL && floor > 0) {
                result.add(new BathPlan("floor_" + floor + "/suite_bathroom", floor, 10, 1, 15, 4, 12, true));
            }
            // The hotel check comes before this skip, but only hall floors 0 and 1 are skipped.
            // Those floors have no rear rooms.
            if (parcel.kind() == LostCityPlan.Kind.HALL && floor < 2) {
                continue;
            }
            for (boolean east : new boolean[]{false, true}) {
                String use = rearUse(parcel, floor, east);
                if (use.equals("bathroom") || use.equals("washrooms")) {
                    Area room = rear(parcel, floor, east);
                    // The box is one wider than the room on each side, so its walls overlap the
                    // room's partition lines. For the layout 0 east room, x 11 to 14 gives a box
                    // from x 10 to 15, z 12 to 15, with its door at x 12.
                    result.add(new BathPlan(
                            "floor_" + floor + "/" + (east ? "east" : "west") + "_bathroom_interior",
                            floor,
                            room.left() - 1,
                            12,
                            room.right() + 1,
                            15,
                            east ? 12 : 4,
                            false
                    ));
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Rotates each plan's two corners and its door into the parcel frame. The vertical span is the
     * whole storey from the slab to the ceiling row, for example y 5 to 9 on floor 1.
     */
    public static List<Bathroom> bathrooms(LostCityPlan.Parcel parcel) {
        validate(parcel);
        List<Bathroom> result = new ArrayList<>();
        for (BathPlan b : bathroomPlans(parcel)) {
            int x0 = rx(b.x0(), b.z0(), parcel.facing());
            int z0 = rz(b.x0(), b.z0(), parcel.facing());
            int x1 = rx(b.x1(), b.z1(), parcel.facing());
            int z1 = rz(b.x1(), b.z1(), parcel.facing());
            // Same door row that bathroom uses when it places the door, so the reported door
            // matches the built one.
            int doorZ = b.southDoor() ? b.z1() : b.z0();
            // Rotation can reverse the corner order, so min and max restore it. With facing 2, the
            // suite bath's corners (10, 1) and (15, 4) become (6, 15) and (1, 12), which gives x 1
            // to 6 and z 12 to 15.
            result.add(new Bathroom(
                    b.name(),
                    Math.min(x0, x1), b.floor() * STOREY, Math.min(z0, z1),
                    Math.max(x0, x1), b.floor() * STOREY + STOREY - 1, Math.max(z0, z1),
                    rx(b.doorX(), doorZ, parcel.facing()), b.floor() * STOREY + 1,
                    rz(b.doorX(), doorZ, parcel.facing())
            ));
        }
        return List.copyOf(result);
    }

    /**
     * Requires a building kind on a 17 by 17 parcel with at least two floors. The 0 to 16
     * coordinate arithmetic in rx and rz depends on that size.
     */
    private static void validate(LostCityPlan.Parcel parcel) {
        if (!parcel.kind().building() || parcel.width() != 17 || parcel.depth() != 17
                || parcel.floors() < 2) {
            throw new IllegalArgumentException(
                    "Generation-20 interiors require a 17x17 building with 2..5 floors");
        }
    }

    /**
     * Rotates a local (x, z) marker into the parcel frame and leaves y as given.
     */
    private static void add(List<Room> result, LostCityPlan.Parcel parcel,
                            String name, int x, int y, int z) {
        result.add(new Room(name, rx(x, z, parcel.facing()), y,
                rz(x, z, parcel.facing())));
    }

    /**
     * Maps local x to parcel x as a quarter turn per facing step over the 0 to 16 square. Facing 1
     * sends local (3, 2) to x 14. Any value other than 0, 1 or 2 is treated as facing 3.
     */
    private static int rx(int x, int z, int facing) {
        return switch (facing) {
            case 0 -> x;
            case 1 -> 16 - z;
            case 2 -> 16 - x;
            default -> z;
        };
    }

    /**
     * Companion of rx. Facing 1 sends local (3, 2) to z 3, so the pair maps (3, 2) to (14, 3).
     */
    private static int rz(int x, int z, int facing) {
        return switch (facing) {
            case 0 -> z;
            case 1 -> x;
            case 2 -> 16 - z;
            default -> 16 - x;
        };
    }

    /**
     * Holds the parcel, the buffered writer and the block-state rotation for a single render pass.
     * Every drawing method works in local coordinates through set.
     */
    private static final class Building {
        final LostCityPlan.Parcel parcel;
        final LostCityRenderer.BlockWriter output;
        final Rotation rotation;

        Building(LostCityPlan.Parcel parcel, LostCityRenderer.BlockWriter output) {
            this.parcel = parcel;
            this.output = output;
            // The rotation matches the rx and rz mapping. With facing 1, local east (+x) becomes
            // parcel +z, which is south, and CLOCKWISE_90 also turns east into south. Directional
            // blocks such as stairs, doors and beds therefore keep their intended orientation.
            this.rotation = switch (parcel.facing()) {
                case 0 -> Rotation.NONE;
                case 1 -> Rotation.CLOCKWISE_90;
                case 2 -> Rotation.CLOCKWISE_180;
                default -> Rotation.COUNTERCLOCKWISE_90;
            };
        }

        /**
         * Single point through which blocks reach the writer. Both the coordinates and the state
         * are rotated for the parcel's facing.
         */
        void set(int x, int y, int z, BlockState state) {
            output.set(rx(x, z, parcel.facing()), y, rz(x, z, parcel.facing()),
                    state.rotate(rotation));
        }

        void set(int x, int y, int z, Block block) {
            set(x, y, z, block.defaultBlockState());
        }

        /**
         * Inclusive on all three axes, so box(2, 1, 2, 3, 1, 3, s) sets four blocks. A box whose
         * low end is above its high end on any axis sets nothing.
         */
        void box(int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    for (int y = y0; y <= y1; y++) {
                        set(x, y, z, state);
                    }
                }
            }
        }

        BlockState facing(Block block, Direction direction) {
            return block.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, direction);
        }

        BlockState brick(int x, int y, int z) {
            return LostCityPalette.masonry(parcel.seed(), x, y, z);
        }

        /**
         * Seeded per-position roll in the range 0 to bound - 1. facade uses it to decide which
         * window openings get glass or bars.
         */
        int roll(int x, int y, int z, int bound) {
            return LostCityPalette.roll(parcel.seed(), x, y, z, bound);
        }

        /**
         * The order matters. The shell and envelope come first. Partitions and furniture overwrite
         * parts of them floor by floor. Stairs clear a walkway through whatever lies in their
         * path. The entrance and roof come last, and then the chest.
         */
        void render() {
            int roof = parcel.floors() * STOREY;
            // Stone brick foundation from y -1 down to -foundationDepth, then a smooth stone
            // ground slab at y 0.
            box(0, -parcel.foundationDepth(), 0, 16, -1, 16,
                    Blocks.STONE_BRICKS.defaultBlockState());
            box(0, 0, 0, 16, 0, 16, SMOOTH);
            // Clears everything from y 1 to four blocks above the roof slab, so nothing previously
            // written in the parcel survives inside the building volume.
            box(0, 1, 0, 16, roof + 4, 16, AIR);
            shell(roof);
            architecturalEnvelope(roof);
            // Partitions come before furnishings on each floor, so furniture and bathroom walls
            // can replace wall blocks.
            for (int floor = 0; floor < parcel.floors(); floor++) {
                partitions(floor);
                furnishings(floor);
            }
            stairs();
            entrance();
            roof(roof);
            // Two blocks above the chest position are cleared, and the chest is placed at y 1 in
            // the front room. Its loot table depends on the kind.
            int lootX = 6;
            int lootZ = 6;
            box(lootX, 2, lootZ, lootX, 3, lootZ, AIR);
            ResourceKey<LootTable> table = switch (parcel.kind()) {
                case LIBRARY, HALL -> BuiltInLootTables.VILLAGE_CARTOGRAPHER;
                case RESTAURANT -> BuiltInLootTables.VILLAGE_BUTCHER;
                case BARRACKS -> BuiltInLootTables.VILLAGE_FLETCHER;
                default -> BuiltInLootTables.VILLAGE_PLAINS_HOUSE;
            };
            // The loot seed mixes the parcel seed with a constant and the kind's ordinal, so
            // different kinds on the same seed roll different loot.
            output.chest(rx(lootX, lootZ, parcel.facing()), 1,
                    rz(lootX, lootZ, parcel.facing()), table,
                    parcel.seed() ^ 0x20c17a7eL ^ parcel.kind().ordinal());
        }

        /**
         * The loop runs once per floor plus once for the roof level. The roof level only gets its
         * smooth slab; every other level also gets a ceiling, facade walls and kind-specific front
         * trim.
         */
        void shell(int roof) {
            // floor == floors is the roof level.
            for (int floor = 0; floor <= parcel.floors(); floor++) {
                int base = floor * STOREY;
                for (int x = 1; x <= 15; x++) {
                    for (int z = 1; z <= 15; z++) {
                        set(x, base, z, floor == parcel.floors() ? SMOOTH
                                : floorMaterial(floor, x, z));
                    }
                }
                // The roof level stops after its slab, so no walls or ceiling are built above the
                // roof.
                if (floor == parcel.floors()) {
                    continue;
                }
                // Top-half smooth slabs at base + 4 form the ceiling over x 2 to 14. The slab and
                // wall ring at x and z 1 and 15 is left to the facade.
                box(2, base + 4, 2, 14, base + 4, 14,
                        Blocks.SMOOTH_STONE_SLAB.defaultBlockState()
                                .setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP));

                // Each storey row runs along all four walls. horizontal is the position along the
                // wall, and y, the row within the storey, decides window rows. The walls along z 1
                // and z 15 pass true, so their panes connect east to west.
                for (int y = 1; y <= 4; y++) {
                    for (int horizontal = 1; horizontal <= 15; horizontal++) {
                        facade(horizontal, base + y, 1, horizontal, y, true);
                        facade(horizontal, base + y, 15, horizontal, y, true);
                        facade(1, base + y, horizontal, horizontal, y, false);
                        facade(15, base + y, horizontal, horizontal, y, false);
                    }
                }
                // Resets the slab's outer ring to smooth stone, which replaces the tuff brick
                // border that floorMaterial gave those cells.
                for (int n = 1; n <= 15; n++) {
                    set(n, base, 1, SMOOTH);
                    set(n, base, 15, SMOOTH);
                    set(1, base, n, SMOOTH);
                    set(15, base, n, SMOOTH);
                }
                // Hotels and libraries get full-height smooth pilasters at x 3 and 13 on the front
                // line, z 0, one block outside the facade.
                if (parcel.kind() == LostCityPlan.Kind.HOTEL
                        || parcel.kind() == LostCityPlan.Kind.LIBRARY) {
                    for (int x : new int[]{3, 13}) {
                        for (int y = 0; y <= 4; y++) {
                            set(x, base + y, 0, SMOOTH);
                        }
                    }
                }
                // Apartments get a slab sill at x 11 to 14 on the front line at the storey's
                // walking level.
                if (parcel.kind() == LostCityPlan.Kind.APARTMENT) {
                    for (int x = 11; x <= 14; x++) {
                        set(x, base + 1, 0, Blocks.SMOOTH_STONE_SLAB);
                    }
                }
                // Restaurants get a dark oak slab strip at the ceiling row along the front line,
                // under the awning that architecturalEnvelope adds.
                if (parcel.kind() == LostCityPlan.Kind.RESTAURANT) {
                    box(10, base + 4, 0, 14, base + 4, 0,
                            Blocks.DARK_OAK_SLAB.defaultBlockState());
                }
            }
            // Halls remove the floor-0 ceiling row and the floor-1 slab over x 3 to 13, z 11 to
            // 14, which makes the auditorium double height. Iron bars at y 6 line the open edge to
            // form the gallery rail.
            if (parcel.kind() == LostCityPlan.Kind.HALL) {
                box(3, 4, 11, 13, 5, 14, AIR);
                for (int x = 3; x <= 13; x++) {
                    set(x, 6, 11, rail(true));
                }
                for (int z = 12; z <= 14; z++) {
                    set(3, 6, z, rail(false));
                    set(13, 6, z, rail(false));
                }
            }
        }

        /**
         * The border ring returns tuff bricks, and the interior pattern is chosen by kind. The
         * default branch covers halls, because validate and the callers only let the six interior
         * kinds through.
         */
        BlockState floorMaterial(int floor, int x, int z) {
            boolean border = x == 1 || z == 1 || x == 15 || z == 15;
            if (border) {
                return Blocks.TUFF_BRICKS.defaultBlockState();
            }
            return switch (parcel.kind()) {
                case APARTMENT, HOTEL -> ((floor & 1) == 0 ? Blocks.OAK_PLANKS : Blocks.BIRCH_PLANKS)
                        .defaultBlockState();
                case LIBRARY -> (x > 5 && z < 10 ? Blocks.BIRCH_PLANKS : Blocks.OAK_PLANKS)
                        .defaultBlockState();
                // The + binds before &, so the restaurant floor is a checkerboard of 3 by 3
                // patches. At x 4, z 7 the sum is 1 + 2 = 3, which is odd, so that cell is
                // polished diorite.
                case RESTAURANT -> (x / 3 + z / 3 & 1) == 0 ? SMOOTH
                        : Blocks.POLISHED_DIORITE.defaultBlockState();
                case BARRACKS -> (x <= 5 ? Blocks.POLISHED_ANDESITE : Blocks.OAK_PLANKS)
                        .defaultBlockState();
                default -> (x == 7 || x == 9 ? Blocks.POLISHED_GRANITE : Blocks.SMOOTH_STONE)
                        .defaultBlockState();
            };
        }

        /**
         * Material for columns and piers, one per kind, used by facade, architecturalEnvelope and
         * bevelFront.
         */
        BlockState pier() {
            return switch (parcel.kind()) {
                case APARTMENT -> Blocks.STRIPPED_OAK_LOG.defaultBlockState();
                case HOTEL -> Blocks.POLISHED_DIORITE.defaultBlockState();
                case LIBRARY -> Blocks.STRIPPED_BIRCH_LOG.defaultBlockState();
                case RESTAURANT -> Blocks.POLISHED_GRANITE.defaultBlockState();
                case BARRACKS -> Blocks.TUFF_BRICKS.defaultBlockState();
                default -> Blocks.CHISELED_TUFF_BRICKS.defaultBlockState();
            };
        }

        /**
         * Places one facade block. x, y and z are the absolute local position, horizontal is the
         * position along the wall, and withinFloor is 1 to 4 within the storey.
         */
        void facade(int x, int y, int z, int horizontal, int withinFloor, boolean eastWest) {
            // Columns at positions 1, 6, 10 and 15 split each wall into three bays. Positions 1
            // and 15 are the building corners.
            boolean column = horizontal == 1 || horizontal == 6 || horizontal == 10
                    || horizontal == 15;
            // Rows 2 and 3 are always glazed between columns. Libraries, restaurants and halls
            // also glaze row 1 as tall shopfront windows.
            boolean window = !column && (withinFloor == 2 || withinFloor == 3
                    || withinFloor == 1 && (parcel.kind() == LostCityPlan.Kind.LIBRARY
                    || parcel.kind() == LostCityPlan.Kind.RESTAURANT
                    || parcel.kind() == LostCityPlan.Kind.HALL));
            if (column) {
                set(x, y, z, pier());
            } else if (window) {
                // y / STOREY is the floor index, so both glazed rows of a window column share one
                // roll. A roll of 0, about 1 in 17, leaves that opening as the air cleared in
                // render. Barracks get iron bars instead of panes.
                if (roll(x, y / STOREY, z, 17) != 0) {
                    set(x, y, z, parcel.kind() == LostCityPlan.Kind.BARRACKS
                            ? rail(eastWest) : pane(eastWest));
                }
            } else {
                set(x, y, z, withinFloor == 4 ? Blocks.TUFF_BRICKS.defaultBlockState()
                        : (parcel.kind() == LostCityPlan.Kind.APARTMENT
                        || parcel.kind() == LostCityPlan.Kind.LIBRARY
                        ? Blocks.BIRCH_PLANKS.defaultBlockState() : STONE));
            }
        }

        /**
         * Adds trim outside the walls at x and z 0 and 16 for every floor, then applies each
         * kind's own frontage on top.
         */
        void architecturalEnvelope(int roof) {
            for (int floor = 0; floor < parcel.floors(); floor++) {
                int y = floor * STOREY;
                // Upside-down stair trim runs along all four edges at every floor line.
                for (int n = 1; n <= 15; n++) {
                    set(n, y, 0, stairTrim(Direction.NORTH));
                    set(n, y, 16, stairTrim(Direction.SOUTH));
                    set(0, y, n, stairTrim(Direction.WEST));
                    set(16, y, n, stairTrim(Direction.EAST));
                }
                // Each kind decorates a different side: apartments the east side, barracks the
                // west and front, and the rest the front at z 0.
                switch (parcel.kind()) {
                    case APARTMENT -> {
                        // Glazed timber bays project from the east side of every storey.
                        for (int z : new int[]{4, 5, 6, 11, 12, 13}) {
                            set(16, y, z, Blocks.BIRCH_PLANKS);
                            set(16, y + 1, z, Blocks.OAK_PLANKS);
                            set(16, y + 2, z, Blocks.GLASS_PANE);
                            set(16, y + 3, z, Blocks.GLASS_PANE);
                            set(16, y + 4, z,
                                    Blocks.BIRCH_SLAB.defaultBlockState()
                                            .setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP));
                        }
                        // Piers between and beside the two bays at z 4 to 6 and z 11 to 13 frame
                        // the bay windows.
                        for (int z : new int[]{3, 7, 10, 14}) {
                            box(16, y + 1, z, 16, y + 4, z, pier());
                        }
                        // Opens rows 2 and 3 of the x 15 wall behind each bay, so the bay glass at
                        // x 16 reads as part of the room.
                        for (int z : new int[]{4, 5, 6, 11, 12, 13}) {
                            box(15, y + 2, z, 15, y + 3, z, AIR);
                        }
                        bevelFront(y);
                    }
                    // Hotel fronts get two porches, each with piers at both ends, a fence rail at
                    // walking height and a plank lintel at the ceiling row.
                    case HOTEL -> {
                        for (int x : new int[]{2, 5, 11, 14}) {
                            box(x, y + 1, 0, x, y + 4, 0, pier());
                        }
                        for (int x : new int[]{3, 4, 12, 13}) {
                            set(x, y + 1, 0, Blocks.BIRCH_FENCE);
                        }
                        box(2, y + 4, 0, 5, y + 4, 0, Blocks.BIRCH_PLANKS.defaultBlockState());
                        box(11, y + 4, 0, 14, y + 4, 0, Blocks.BIRCH_PLANKS.defaultBlockState());
                    }
                    // Library fronts get stripped birch piers at the same four x positions, with
                    // oak stair eaves between them at the ceiling row.
                    case LIBRARY -> {
                        for (int x : new int[]{2, 5, 11, 14}) {
                            box(x, y + 1, 0, x, y + 4, 0, Blocks.STRIPPED_BIRCH_LOG.defaultBlockState());
                        }
                        for (int x : new int[]{3, 4, 12, 13}) {
                            set(x, y + 4, 0, Blocks.OAK_STAIRS.defaultBlockState()
                                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
                        }
                        bevelFront(y);
                    }
                    case RESTAURANT -> {
                        // A slab-and-plank awning over the front and granite
                        // caps along the east side.
                        for (int x = 10; x <= 14; x++) {
                            set(x, y + 3, 0, Blocks.BIRCH_SLAB);
                            set(x, y + 4, 0, (x / 2 & 1) == 0 ? Blocks.OAK_PLANKS : Blocks.BIRCH_PLANKS);
                        }
                        for (int z : new int[]{3, 7, 11, 14}) {
                            set(16, y + 4, z, Blocks.POLISHED_GRANITE);
                        }
                    }
                    // Barracks get tuff piers on the west side at x 0 and on the front, with
                    // chiseled blocks at walking height between the front piers.
                    case BARRACKS -> {
                        for (int z : new int[]{2, 7, 12, 15}) {
                            box(0, y + 1, z, 0, y + 4, z, pier());
                        }
                        for (int x : new int[]{2, 5, 11, 14}) {
                            box(x, y + 1, 0, x, y + 4, 0, Blocks.TUFF_BRICKS.defaultBlockState());
                        }
                        for (int x : new int[]{3, 4, 12, 13}) {
                            set(x, y + 1, 0, Blocks.CHISELED_TUFF_BRICKS);
                        }
                    }
                    // Hall fronts get piers and a continuous south-facing diorite stair cornice
                    // along x 2 to 14 at the ceiling row.
                    case HALL -> {
                        for (int x : new int[]{2, 5, 11, 14}) {
                            box(x, y + 1, 0, x, y + 4, 0, pier());
                        }
                        for (int x = 2; x <= 14; x++) {
                            set(x, y + 4, 0, Blocks.POLISHED_DIORITE_STAIRS.defaultBlockState()
                                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
                        }
                    }
                    // Unreachable for the validated kinds. Any other kind fails rather than
                    // getting a plain front.
                    default -> throw new IllegalStateException();
                }
            }
        }

        /**
         * Top-half stairs face inward, the opposite of the outward side given, so their
         * upside-down profile overhangs the wall below. Restaurants use granite stairs and every
         * other kind uses tuff brick stairs.
         */
        BlockState stairTrim(Direction outward) {
            Block block = parcel.kind() == LostCityPlan.Kind.RESTAURANT
                    ? Blocks.POLISHED_GRANITE_STAIRS : Blocks.TUFF_BRICK_STAIRS;
            return facing(block, outward.getOpposite()).setValue(BlockStateProperties.HALF, Half.TOP);
        }

        /**
         * Cuts the two front corners at x 1 and 15, z 1, from the slab row up, and sets piers on
         * the two neighbouring cells so the facade steps around the missing corner.
         */
        void bevelFront(int y) {
            for (int x : new int[]{1, 15}) {
                box(x, y, 1, x, y + 4, 1, AIR);
                int adjacent = x == 1 ? 2 : 14;
                box(adjacent, y + 1, 1, adjacent, y + 4, 1, pier());
                box(x, y + 1, 2, x, y + 4, 2, pier());
            }
        }

        /**
         * Every floor gets the west spine at x 5 with a door to the stair landing, and the east
         * wall at x 10 with the front room closed at frontWall. The ground floor adds the
         * vestibule. Most floors then get two walled rear rooms, and each floor gets a hanging
         * lantern over the corridor centre.
         */
        void partitions(int floor) {
            int y = floor * STOREY;
            // The front division follows the layout, so the front room's east door at z 6 always
            // falls inside it.
            int front = frontWall(parcel, floor);
            // Main private/service spine and one full-height front division.
            box(5, y + 1, 2, 5, y + 4, 9, SMOOTH);
            // Door in the spine at z 8, level with the stair landing at x 2 to 4, z 8.
            door(5, y + 1, 8, Direction.WEST, false);
            box(10, y + 1, 2, 10, y + 4, front, SMOOTH);
            box(10, y + 1, front, 15, y + 4, front, SMOOTH);
            door(10, y + 1, 6, Direction.EAST, false);
            // Ground floor only: a wall at z 4 from x 6 to 9 closes the vestibule behind the
            // entrance, with its door at x 8 in line with the street doors.
            if (floor == 0) {
                box(6, 1, 4, 9, 4, 4, SMOOTH);
                door(8, 1, 4, Direction.SOUTH, false);
            }
            // Hall floor 0 gets one full-width wall at z 10 with a double door into the
            // auditorium. Floor 1 has no rear walls because the gallery overlooks the void.
            if (parcel.kind() == LostCityPlan.Kind.HALL && floor < 2) {
                if (floor == 0) {
                    box(2, 1, 10, 14, 4, 10, SMOOTH);
                    door(7, 1, 10, Direction.SOUTH, true);
                    door(8, 1, 10, Direction.SOUTH, false);
                }
            } else {
                // Walls run one block outside each rear Area. Layout 0 puts the west room's side
                // wall at x 6 and the east room's at x 10, with front walls at z 10, leaving
                // corridor columns x 7 to 9. Layout 1 moves them to x 7, x 9 and z 9, leaving
                // corridor column x 8.
                Area west = rear(parcel, floor, false);
                Area east = rear(parcel, floor, true);
                box(1, y + 1, west.front() - 1, west.right() + 1, y + 4, west.front() - 1, SMOOTH);
                box(west.right() + 1, y + 1, west.front() - 1, west.right() + 1, y + 4, 15, SMOOTH);
                box(east.left() - 1, y + 1, east.front() - 1, 15, y + 4, east.front() - 1, SMOOTH);
                box(east.left() - 1, y + 1, east.front() - 1, east.left() - 1, y + 4, 15, SMOOTH);
                // Both side doors are at z 11, the row nearest the room fronts in both layouts.
                door(west.right() + 1, y + 1, 11, Direction.WEST, false);
                door(east.left() - 1, y + 1, 11, Direction.EAST, false);
            }
            set(8, y + 4, 8, SMOOTH);
            set(8, y + 3, 8, Blocks.LANTERN.defaultBlockState()
                    .setValue(BlockStateProperties.HANGING, true));
        }

        /**
         * The layout variant and the kind decide which furniture helpers fill the front and rear
         * rooms, matching the uses frontUse and rearUse report. Bathrooms for the floor are drawn
         * last.
         */
        void furnishings(int floor) {
            int y = floor * STOREY;
            int variant = layout(parcel, floor);
            switch (parcel.kind()) {
                case APARTMENT -> {
                    if (variant == 0) {
                        kitchenFront(y);
                        bedroom(floor, false);
                    } else {
                        frontBedroom(floor);
                        kitchenRear(floor, false);
                    }
                }
                case HOTEL -> {
                    if (floor == 0) {
                        reception(y);
                        lounge(floor, false);
                        laundry(floor);
                    } else {
                        // Upper hotel floors put the suite bed against the front division. Its
                        // head is one row in front of frontWall, and anchoredBed's backing wall
                        // lands on the frontWall row.
                        anchoredBed(14, y + 1, frontWall(parcel, floor) - 2, Direction.SOUTH);
                        set(11, y + 1, 5, Blocks.BARREL);
                        set(11, y + 2, 5, Blocks.FLOWER_POT);
                        if (variant == 0) {
                            bedroom(floor, false);
                            bedroom(floor, true);
                        } else {
                            lounge(floor, false);
                        }
                    }
                }
                case LIBRARY -> {
                    if (variant == 0) {
                        // Library layout 0 fills the front room with stacks: a three-high shelf
                        // wall at x 14 and a short shelf at x 12.
                        box(14, y + 1, 2, 14, y + 3, 6, Blocks.BOOKSHELF.defaultBlockState());
                        box(12, y + 1, 2, 12, y + 2, 3, Blocks.BOOKSHELF.defaultBlockState());
                        desk(12, y, 5, Direction.SOUTH);
                        readingRoom(floor, false);
                        archive(floor, true);
                    } else {
                        readingFront(y);
                        readingRoom(floor, false);
                        set(2, y + 1, 14, Blocks.CARTOGRAPHY_TABLE);
                    }
                }
                case RESTAURANT -> {
                    if (variant == 0) {
                        table(13, y, 3);
                        table(13, y, 5);
                        set(11, y + 1, 2, Blocks.POTTED_DEAD_BUSH);
                        kitchenRear(floor, true);
                    } else {
                        kitchenFront(y);
                        diningRear(floor, false);
                        pantry(floor, true);
                    }
                }
                case BARRACKS -> {
                    // Barracks layout 0 makes the front room a dormitory with two beds backed
                    // against the front wall. Both layouts then furnish the east equipment store.
                    if (variant == 0) {
                        anchoredBed(12, y + 1, 3, Direction.NORTH);
                        anchoredBed(14, y + 1, 3, Direction.NORTH);
                        set(11, y + 1, 2, Blocks.BARREL);
                        set(11, y + 2, 2, Blocks.BARREL);
                        seat(13, y + 1, 6, Direction.NORTH);
                    } else {
                        reception(y);
                        bedroom(floor, false);
                    }
                    box(12, y + 1, 14, 14, y + 2, 14, Blocks.BARREL.defaultBlockState());
                    set(14, y + 1, 11, Blocks.FLETCHING_TABLE);
                    set(12, y + 1, 11, Blocks.GRINDSTONE);
                }
                case HALL -> {
                    // && binds before ||. Floor 0 always gets reception, floor 1 always gets the
                    // reading front, and higher floors choose by variant.
                    if (floor == 0 || floor > 1 && variant == 0) {
                        reception(y);
                    } else {
                        readingFront(y);
                    }
                    if (floor == 0) {
                        auditorium();
                    } else if (floor >= 2) {
                        if (variant == 0) {
                            readingRoom(floor, false);
                        } else {
                            archive(floor, false);
                            readingRoom(floor, true);
                        }
                    }
                }
                default -> throw new IllegalArgumentException("Not an interior kind");
            }
            // Bathrooms run after the room furniture, so their walls and air replace whatever the
            // room helpers placed inside the box.
            for (BathPlan bath : bathroomPlans(parcel)) {
                if (bath.floor() == floor) {
                    bathroom(bath);
                }
            }
        }

        /**
         * Front kitchen along z 2 with its appliances facing south into the room, and a table at z
         * 5.
         */
        void kitchenFront(int y) {
            kitchenLine(y, 11, 2, Direction.SOUTH);
            table(13, y, 5);
        }

        /**
         * Rear kitchen along the back row z 14, facing north, starting at the room's left column.
         */
        void kitchenRear(int floor, boolean east) {
            int y = floor * STOREY;
            Area room = rear(parcel, floor, east);
            kitchenLine(y, room.left(), 14, Direction.NORTH);
            if (east) {
                set(14, y + 1, 11, SMOOTH);
                set(14, y + 2, 11, Blocks.FLOWER_POT);
                set(12, y + 1, 11, Blocks.CRAFTING_TABLE);
            } else {
                table(room.left() + 2, y, 11);
            }
        }

        /**
         * Four appliances in a row from left to left + 3 on row z, with a trapdoor hood over the
         * smoker. The counter row above and the alternating floor tiles under the row span the
         * same four columns.
         */
        void kitchenLine(int y, int left, int z, Direction face) {
            set(left, y + 1, z, facing(Blocks.FURNACE, face));
            set(left + 1, y + 1, z, Blocks.WATER_CAULDRON.defaultBlockState()
                    .setValue(BlockStateProperties.LEVEL_CAULDRON, 2));
            set(left + 2, y + 1, z, facing(Blocks.SMOKER, face));
            set(left + 3, y + 1, z, Blocks.BARREL);
            box(left, y + 3, z, left + 3, y + 3, z, SMOOTH);
            set(left + 2, y + 2, z, Blocks.IRON_TRAPDOOR);
            for (int x = left; x <= left + 3; x++) {
                set(x, y + 3, z, Blocks.POLISHED_DIORITE);
            }
            // Smooth stone and andesite alternate by column parity. For left = 11 that gives
            // andesite, smooth, andesite, smooth.
            for (int x = left; x <= left + 3; x++) {
                set(x, y, z, (x & 1) == 0 ? SMOOTH : TILE);
            }
        }

        /**
         * Bed against the outer side, barrel and bookshelf in the corners, and a desk near the
         * inner side approached from the south.
         */
        void bedroom(int floor, boolean east) {
            int y = floor * STOREY;
            Area room = rear(parcel, floor, east);
            // The west bed has its foot at left + 1 and its head at left, so its backing wall
            // falls on x 1. The east bed has its foot at right - 1 and its head at right, so its
            // wall falls on x 15. Either way the backing wall replaces facade blocks at z 12 to
            // 14.
            anchoredBed(east ? room.right() - 1 : room.left() + 1, y + 1, 13,
                    east ? Direction.EAST : Direction.WEST);
            set(east ? room.right() : room.left(), y + 1, 11, Blocks.BARREL);
            desk(east ? room.left() + 1 : room.right() - 1, y, 11, Direction.SOUTH);
            set(east ? room.left() : room.right(), y + 1, 14, Blocks.BOOKSHELF);
        }

        /**
         * Bed in the front room's north-east corner, backed against the front facade at z 1.
         */
        void frontBedroom(int floor) {
            int y = floor * STOREY;
            anchoredBed(14, y + 1, 3, Direction.NORTH);
            set(11, y + 1, 2, Blocks.BARREL);
            set(11, y + 2, 2, Blocks.FLOWER_POT);
            desk(12, y, 5, Direction.SOUTH);
        }

        /**
         * Rebuilds the whole box: checkered floor, smooth ceiling, smooth walls on the edge cells
         * and air inside. The room's contents inside the box are replaced, and walls on facade
         * lines replace the facade.
         */
        void bathroom(BathPlan bath) {
            int y = bath.floor() * STOREY;
            for (int x = bath.x0(); x <= bath.x1(); x++) {
                for (int z = bath.z0(); z <= bath.z1(); z++) {
                    set(x, y, z, (x + z & 1) == 0 ? SMOOTH : TILE);
                    set(x, y + 4, z, SMOOTH);
                    // Edge cells become walls up to row 3, so the box is closed except for its
                    // door.
                    boolean wall = x == bath.x0() || x == bath.x1()
                            || z == bath.z0() || z == bath.z1();
                    for (int up = 1; up <= 3; up++) {
                        set(x, y + up, z, wall ? SMOOTH : AIR);
                    }
                }
            }
            // The door is on the z1 edge when southDoor is set and on the z0 edge otherwise,
            // matching the door that bathrooms reports.
            int doorZ = bath.southDoor() ? bath.z1() : bath.z0();
            door(bath.doorX(), y + 1, doorZ, bath.southDoor()
                    ? Direction.NORTH : Direction.SOUTH, false);
            // Fixtures sit against the wall opposite the door. The suite bath puts its toilet at x
            // 13 and its cauldron at x 14 on z 2. A rear bath puts its toilet at x0 + 1 and its
            // cauldron at x1 - 1 on z 14.
            int fixtureZ = bath.southDoor() ? bath.z0() + 1 : bath.z1() - 1;
            int toiletX = bath.southDoor() ? bath.x1() - 2 : bath.x0() + 1;
            Direction view = bath.southDoor() ? Direction.SOUTH : Direction.EAST;
            set(toiletX, y + 1, fixtureZ,
                    seating(Blocks.POLISHED_ANDESITE_STAIRS, view));
            set(toiletX, y + 2, fixtureZ, Blocks.IRON_TRAPDOOR);
            set(bath.x1() - 1, y + 1, fixtureZ,
                    Blocks.WATER_CAULDRON.defaultBlockState()
                            .setValue(BlockStateProperties.LEVEL_CAULDRON, 2));
        }

        /**
         * Counter at z 5 across x 12 to 14, with a desk behind it at x 12, z 3, approached from
         * the south.
         */
        void reception(int y) {
            box(12, y + 1, 5, 14, y + 1, 5, Blocks.BIRCH_PLANKS.defaultBlockState());
            set(13, y + 2, 5, Blocks.FLOWER_POT);
            set(14, y + 1, 2, Blocks.BOOKSHELF);
            set(14, y + 2, 2, Blocks.BARREL);
            desk(12, y, 3, Direction.SOUTH);
            set(11, y + 1, 2, Blocks.POTTED_DEAD_BUSH);
        }

        /**
         * Two cauldrons at different fill levels on the x 14 wall, with barrels and a slab shelf
         * along the back row.
         */
        void laundry(int floor) {
            int y = floor * STOREY;
            for (int z = 11; z <= 12; z++) {
                set(14, y + 1, z, Blocks.WATER_CAULDRON.defaultBlockState()
                        .setValue(BlockStateProperties.LEVEL_CAULDRON, z == 11 ? 1 : 2));
            }
            box(12, y + 1, 14, 14, y + 1, 14, Blocks.BARREL.defaultBlockState());
            box(12, y + 3, 14, 14, y + 3, 14, Blocks.DARK_OAK_SLAB.defaultBlockState());
            set(12, y + 1, 11, Blocks.LOOM);
        }

        /**
         * Three-seat bench on the back row facing north, and a desk at z 11.
         */
        void lounge(int floor, boolean east) {
            int y = floor * STOREY;
            Area room = rear(parcel, floor, east);
            box(room.left(), y + 1, 14, room.left() + 2, y + 1, 14,
                    seating(Blocks.DARK_OAK_STAIRS, Direction.NORTH));
            desk(room.left() + 1, y, 11, Direction.SOUTH);
            set(room.left(), y + 1, 12, Blocks.BOOKSHELF);
        }

        /**
         * Desk near the inner side, a two-high shelf wall along the back row, and a lectern on the
         * outer side of row z 11.
         */
        void readingRoom(int floor, boolean east) {
            int y = floor * STOREY;
            Area room = rear(parcel, floor, east);
            desk(east ? room.left() + 1 : room.right() - 1, y, 11, Direction.SOUTH);
            box(room.left(), y + 1, 14, room.right(), y + 2, 14,
                    Blocks.BOOKSHELF.defaultBlockState());
            set(east ? room.right() : room.left(), y + 1, 11,
                    facing(Blocks.LECTERN, Direction.NORTH));
        }

        /**
         * Front-room reading layout with a desk, a shelf wall along x 14 and a south-facing
         * lectern by the front.
         */
        void readingFront(int y) {
            desk(12, y, 3, Direction.SOUTH);
            box(14, y + 1, 2, 14, y + 2, 5, Blocks.BOOKSHELF.defaultBlockState());
            set(11, y + 1, 2, facing(Blocks.LECTERN, Direction.SOUTH));
        }

        /**
         * Three-high shelves along the back row, barrels on the outer column at z 11 to 12, and a
         * lectern one column in from the left.
         */
        void archive(int floor, boolean east) {
            int y = floor * STOREY;
            Area room = rear(parcel, floor, east);
            box(room.left(), y + 1, 14, room.right(), y + 3, 14,
                    Blocks.BOOKSHELF.defaultBlockState());
            box(east ? room.right() : room.left(), y + 1, 11, east ? room.right() : room.left(), y + 2, 12,
                    Blocks.BARREL.defaultBlockState());
            set(room.left() + 1, y + 1, 12, facing(Blocks.LECTERN, Direction.NORTH));
        }

        /**
         * Barrels fill the back row two high, and a crafting table stands on the room's right
         * column at z 11.
         */
        void pantry(int floor, boolean east) {
            int y = floor * STOREY;
            Area room = rear(parcel, floor, east);
            box(room.left(), y + 1, 14, room.right(), y + 2, 14,
                    Blocks.BARREL.defaultBlockState());
            set(room.right(), y + 1, 11, Blocks.CRAFTING_TABLE);
            set(room.right(), y + 2, 11, Blocks.FLOWER_POT);
        }

        /**
         * Table two columns in from the left at z 12, with a bench of north-facing seats along the
         * back row.
         */
        void diningRear(int floor, boolean east) {
            Area room = rear(parcel, floor, east);
            int y = floor * STOREY;
            table(room.left() + 2, y, 12);
            box(room.left(), y + 1, 14, room.right(), y + 1, 14,
                    seating(Blocks.DARK_OAK_STAIRS, Direction.NORTH));
        }

        /**
         * Uses fixed ground-floor heights. Seats stand at z 11, the stage covers x 3 to 13, z 13
         * to 14, and a step at x 8 leads to the lectern on the stage.
         */
        void auditorium() {
            for (int x : new int[]{3, 4, 5, 11, 12, 13}) {
                seat(x, 1, 11, Direction.SOUTH);
            }
            box(3, 1, 13, 13, 1, 14, WOOD);
            set(8, 1, 12, facing(Blocks.DARK_OAK_STAIRS, Direction.SOUTH));
            set(8, 2, 14, facing(Blocks.LECTERN, Direction.NORTH));
            for (int x : new int[]{3, 13}) {
                box(x, 2, 14, x, 3, 14, WOOD);
                set(x, 4, 14, Blocks.STONE_BRICK_SLAB);
            }
        }

        /**
         * Each floor's flight climbs north to south at x 2 to 3. The flight from the top floor
         * reaches the roof slab level.
         */
        void stairs() {
            for (int floor = 0; floor < parcel.floors(); floor++) {
                int base = floor * STOREY;
                // Five straight treads, each rising one block, ending on a
                // landing at y + 5 over x 2-4, z 8.
                for (int step = 1; step <= 5; step++) {
                    // Treads occupy z 3 to 7. Step 1 is at z 3, base + 1, and step 5 is at z 7,
                    // base + 5, which is the next floor's slab height.
                    int z = step + 2;
                    // Four blocks of headroom are cleared above each tread. This cuts through the
                    // ceiling row and the next slab, so step 2 opens z 4 up to base + 5.
                    box(2, base + step, z, 3, base + step + 3, z, AIR);
                    for (int x = 2; x <= 3; x++) {
                        set(x, base + step, z, facing(Blocks.STONE_BRICK_STAIRS,
                                Direction.SOUTH));
                    }
                }
                // The landing tiles sit at the next floor's slab height, with three blocks of air
                // above them.
                box(2, base + 5, 8, 4, base + 5, 8, TILE);
                box(2, base + 5 + 1, 8, 4, base + 5 + 3, 8, AIR);
            }
            for (int floor = 0; floor <= parcel.floors(); floor++) {
                int y = floor * STOREY;
                // Keeps x 4 from z 2 to 8 open on every level, roof included, as the walkway
                // beside the stairs. It runs after partitions and furniture so nothing blocks it.
                box(4, y + 1, 2, 4, y + 3, 8, AIR);
            }
        }

        /**
         * Builds the front porch and street doors at z 1, with a tile path that leads from the
         * street at z 0 to the vestibule wall at z 4.
         */
        void entrance() {
            for (int x : new int[]{6, 9}) {
                box(x, 1, 0, x, 3, 0, SMOOTH);
            }
            box(6, 4, 0, 9, 4, 1, Blocks.STONE_BRICK_SLAB.defaultBlockState());
            box(7, 0, 0, 8, 0, 3, TILE);
            // Paired doors with mirrored hinges form a double door. The vestibule door at x 8
            // lines up with the right leaf.
            door(7, 1, 1, Direction.SOUTH, true);
            door(8, 1, 1, Direction.SOUTH, false);
            set(4, 1, 0, Blocks.POTTED_DEAD_BUSH);
            set(12, 1, 16, Blocks.COMPOSTER);
        }

        /**
         * Draws a tuff parapet two blocks high along x and z 1 and 15 above the roof slab, then
         * roof features for each kind.
         */
        void roof(int y) {
            // n runs from 2 to 14, so the four corner cells at 1 and 15 get no parapet.
            for (int n = 2; n <= 14; n++) {
                set(n, y + 1, 1, Blocks.TUFF_BRICKS);
                set(n, y + 1, 15, Blocks.TUFF_BRICKS);
                set(1, y + 1, n, Blocks.TUFF_BRICKS);
                set(15, y + 1, n, Blocks.TUFF_BRICKS);
                set(n, y + 2, 1, Blocks.TUFF_BRICK_SLAB);
                set(n, y + 2, 15, Blocks.TUFF_BRICK_SLAB);
                set(1, y + 2, n, Blocks.TUFF_BRICK_SLAB);
                set(15, y + 2, n, Blocks.TUFF_BRICK_SLAB);
            }
            switch (parcel.kind()) {
                case APARTMENT -> {
                    roofPlanter(10, y, 4);
                    roofPlanter(10, y, 12);
                    for (int x : new int[]{6, 13}) {
                        box(x, y + 1, 14, x, y + 3, 14, Blocks.STRIPPED_OAK_LOG.defaultBlockState());
                    }
                    box(6, y + 4, 14, 13, y + 4, 14, Blocks.BIRCH_SLAB.defaultBlockState());
                    desk(8, y, 12, Direction.NORTH);
                }
                case HOTEL -> {
                    // Hotel laundry pavilion: a walled room over x 9 to 14, z 3 to 7 with a slab
                    // roof and its door on the west wall at z 5.
                    roofRoom(y, 9, 3, 14, 7, Blocks.BIRCH_PLANKS);
                    door(9, y + 1, 5, Direction.EAST, false);
                    set(12, y + 1, 4, Blocks.BARREL);
                    set(13, y + 1, 4, Blocks.LOOM);
                    box(11, y + 1, 12, 13, y + 1, 12,
                            seating(Blocks.DARK_OAK_STAIRS, Direction.NORTH));
                }
                // Library skylight: a log frame with glass on top of the roof slab, raised one
                // more block over its middle two columns.
                case LIBRARY -> {
                    for (int x = 10; x <= 13; x++) {
                        for (int z = 3; z <= 7; z++) {
                            set(x, y + 1, z,
                                    x == 10 || x == 13 || z == 3 || z == 7
                                            ? Blocks.STRIPPED_BIRCH_LOG : Blocks.GLASS);
                            if (x == 11 || x == 12) {
                                set(x, y + 2, z, Blocks.GLASS);
                            }
                        }
                    }
                    // Removes the roof slab and the top floor's ceiling row under the middle of
                    // the skylight, at x 11 to 12, z 4 to 6.
                    box(11, y - 1, 4, 12, y, 6, AIR);
                    desk(11, y, 12, Direction.NORTH);
                    set(14, y + 1, 12, Blocks.LECTERN);
                }
                case RESTAURANT -> {
                    table(11, y, 6);
                    table(11, y, 11);
                    for (int z : new int[]{3, 14}) {
                        box(14, y + 1, z, 14, y + 3, z, Blocks.STRIPPED_OAK_LOG.defaultBlockState());
                    }
                    box(14, y + 4, 3, 14, y + 4, 14, Blocks.BIRCH_PLANKS.defaultBlockState());
                    box(6, y + 1, 14, 7, y + 3, 14, Blocks.TUFF_BRICKS.defaultBlockState());
                    set(6, y + 4, 14, Blocks.IRON_BARS);
                    set(7, y + 4, 14, Blocks.IRON_BARS);
                }
                case BARRACKS -> {
                    // Barracks stair house: a walled room over x 1 to 5, z 2 to 10 that encloses
                    // the stair head, with its door on the east wall at z 8.
                    roofRoom(y, 1, 2, 5, 10, Blocks.TUFF_BRICKS);
                    door(5, y + 1, 8, Direction.EAST, false);
                    box(10, y + 1, 12, 13, y + 1, 14, Blocks.POLISHED_ANDESITE.defaultBlockState());
                    set(11, y + 2, 13, Blocks.IRON_TRAPDOOR);
                }
                case HALL -> {
                    // Stepped front gable: step 0 covers x 2 to 14 one block up, step 1 covers x 4
                    // to 12 two up, and step 2 covers x 6 to 10 three up, over z 1 to 2.
                    for (int step = 0; step < 3; step++) {
                        int edge = 2 + step * 2;
                        box(edge, y + 1 + step, 1, 16 - edge, y + 1 + step, 2,
                                Blocks.TUFF_BRICKS.defaultBlockState());
                    }
                    for (int x : new int[]{4, 12}) {
                        set(x, y + 4, 2, Blocks.CHISELED_TUFF_BRICKS);
                    }
                    desk(11, y, 12, Direction.NORTH);
                }
                default -> throw new IllegalStateException();
            }
        }

        /**
         * Walls on the rectangle's edge, air inside for three rows, and a top-half slab roof
         * across the whole rectangle.
         */
        void roofRoom(int y, int x0, int z0, int x1, int z1, Block wall) {
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                    for (int up = 1; up <= 3; up++) {
                        set(x, y + up, z, edge ? wall.defaultBlockState() : AIR);
                    }
                    set(x, y + 4, z, Blocks.TUFF_BRICK_SLAB.defaultBlockState()
                            .setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP));
                }
            }
        }

        /**
         * Four-long tuff planter along x with dirt in the middle two cells and a flower on each.
         */
        void roofPlanter(int x, int y, int z) {
            for (int dx = 0; dx <= 3; dx++) {
                set(x + dx, y + 1, z, Blocks.TUFF_BRICKS);
            }
            set(x + 1, y + 1, z, Blocks.DIRT);
            set(x + 2, y + 1, z, Blocks.DIRT);
            set(x + 1, y + 2, z, Blocks.OXEYE_DAISY);
            set(x + 2, y + 2, z, Blocks.CORNFLOWER);
        }

        /**
         * Places a closed, unpowered two-block door. The same facing and hinge go on both halves,
         * and the halves differ only in DOUBLE_BLOCK_HALF.
         */
        void door(int x, int y, int z, Direction facing, boolean rightHinge) {
            BlockState state = facing(Blocks.DARK_OAK_DOOR, facing)
                    .setValue(BlockStateProperties.DOOR_HINGE,
                            rightHinge ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT)
                    .setValue(BlockStateProperties.OPEN, false)
                    .setValue(BlockStateProperties.POWERED, false);
            set(x, y, z, state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER));
            set(x, y + 1, z, state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
        }

        /**
         * Foot at (x, z) and head one step toward facing. A smooth wall three wide and four high
         * is built two steps out, just past the head. Its width runs across the bed's axis.
         */
        void anchoredBed(int x, int y, int z, Direction facing) {
            BlockState state = facing(Blocks.BED.white(), facing);
            set(x, y, z, state.setValue(BlockStateProperties.BED_PART, BedPart.FOOT));
            set(x + facing.getStepX(), y, z + facing.getStepZ(),
                    state.setValue(BlockStateProperties.BED_PART, BedPart.HEAD));
            // For a north-facing bed at (12, 3), the head is at z 2 and the wall row is z 1. Its
            // width runs along the clockwise direction, east, so the wall covers x 11 to 13.
            int wallX = x + facing.getStepX() * 2;
            int wallZ = z + facing.getStepZ() * 2;
            Direction alongWall = facing.getClockWise();
            for (int width = -1; width <= 1; width++) {
                for (int up = 0; up <= 3; up++) {
                    set(wallX + alongWall.getStepX() * width, y + up,
                            wallZ + alongWall.getStepZ() * width, SMOOTH);
                }
            }
        }

        /**
         * Fence and pressure plate make the table. Seats on the west and east face inward: the
         * west seat looks east and the east seat looks west.
         */
        void table(int x, int y, int z) {
            set(x, y + 1, z, Blocks.DARK_OAK_FENCE);
            set(x, y + 2, z, Blocks.DARK_OAK_PRESSURE_PLATE);
            seat(x - 1, y + 1, z, Direction.EAST);
            seat(x + 1, y + 1, z, Direction.WEST);
        }

        /**
         * Single seat on the approachSide neighbour, looking back at the desk. With SOUTH at (12,
         * 5), the seat is at z 6 looking north.
         */
        void desk(int x, int y, int z, Direction approachSide) {
            set(x, y + 1, z, Blocks.DARK_OAK_FENCE);
            set(x, y + 2, z, Blocks.DARK_OAK_PRESSURE_PLATE);
            seat(x + approachSide.getStepX(), y + 1, z + approachSide.getStepZ(),
                    approachSide.getOpposite());
        }

        void seat(int x, int y, int z, Direction lookingToward) {
            set(x, y, z, seating(Blocks.DARK_OAK_STAIRS, lookingToward));
        }

        /**
         * The stair faces opposite the sitter's view, so its back is behind the sitter. A seat
         * looking east uses a west-facing stair.
         */
        BlockState seating(Block stair, Direction lookingToward) {
            return facing(stair, lookingToward.getOpposite());
        }

        /**
         * Iron bars connected along one axis, using the same rule as pane.
         */
        BlockState rail(boolean eastWest) {
            return connected(Blocks.IRON_BARS, eastWest);
        }

        BlockState pane(boolean eastWest) {
            return connected(Blocks.GLASS_PANE, eastWest);
        }

        /**
         * eastWest true connects only east and west, for a wall running along x. false connects
         * only north and south. The connections are set explicitly, and rotation in set turns them
         * with the block.
         */
        BlockState connected(Block block, boolean eastWest) {
            return block.defaultBlockState()
                    .setValue(BlockStateProperties.EAST, eastWest)
                    .setValue(BlockStateProperties.WEST, eastWest)
                    .setValue(BlockStateProperties.NORTH, !eastWest)
                    .setValue(BlockStateProperties.SOUTH, !eastWest);
        }
    }
}
