/*
 * Builds the interior of a 17x17 city building parcel and reports named room points and bathroom
 * boxes for it. All geometry is written in local parcel coordinates 0..16, with the street front
 * at z 0. rx/rz turn those coordinates into the parcel's facing, and Building also turns each
 * block state with a matching Rotation. A per-floor layout variant from layout() sets the rear
 * room sizes, the front wall position, the room names and the furniture, so render(), rooms() and
 * bathrooms() describe the same building for the same parcel. Every public entry point calls
 * validate first, and bathroomPlans() is the one source of bathrooms for all three.
 */
package fr.ixrerix.sanctuary.worldgen.city;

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
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Holds only static helpers; the private constructor blocks instances, and per-render state lives
 * in Building.
 */
public final class LostCityInteriors16 {
    /**
     * A named point in rotated parcel coordinates; y is the standing level one above a floor slab
     * (floor * 5 + 1), and the stage point is one block higher.
     */
    public record Room(String name, int x, int y, int z) {}
    /**
     * Inclusive bathroom box in rotated parcel coordinates, from floor slab to ceiling (floor * 5
     * .. floor * 5 + 4), plus the lower block of its door.
     */
    public record Bathroom(String name, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
            int doorX, int doorY, int doorZ) {}

    /**
     * States shared by the renderer: air, foundation stone, smooth trim and the two interior floor
     * finishes.
     */
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState SMOOTH = Blocks.SMOOTH_STONE.defaultBlockState();
    private static final BlockState WOOD = Blocks.DARK_OAK_PLANKS.defaultBlockState();
    private static final BlockState TILE = Blocks.POLISHED_ANDESITE.defaultBlockState();
    /**
     * Height of one floor: slab at floor * 5, standing space at +1..+3 and ceiling slabs at +4, so
     * floor 2 starts at y 10.
     */
    private static final int STOREY = 5;

    private LostCityInteriors16() {}

    /** Layout variant (0 or 1) of a floor: seed parity alternated by floor parity. */
    public static int layout(LostCityPlan.Parcel parcel, int floor) {
        validate(parcel);
        // Any negative floor, or one at or past the floor count, throws before a variant is
        // computed.
        if (floor < 0 || floor >= parcel.floors()) {
            throw new IllegalArgumentException("Invalid interior floor");
        }
        // Folds the seed's high half into its low bit, then flips that bit on odd floors; if the
        // folded bit is 1, floors 0, 1 and 2 get variants 1, 0 and 1.
        return (int) ((parcel.seed() ^ (parcel.seed() >>> 32)) & 1L) ^ (floor & 1);
    }

    /**
     * Inclusive floor bounds of a rear room: left..right along x, front..back along z.
     */
    private record Area(int left, int front, int right, int back) {}

    private static Area rear(LostCityPlan.Parcel p, int floor, boolean east) {
        // Variant 1 widens both rear rooms inward by one and pulls their front to z 10: east
        // becomes x 10..14, z 10..14 instead of x 11..14, z 11..14, and west becomes x 2..6
        // instead of 2..5. Their walls sit one block outside these bounds.
        boolean wide = layout(p, floor) == 1;
        return east ? new Area(wide ? 10 : 11, wide ? 10 : 11, 14, 14)
                : new Area(2, wide ? 10 : 11, wide ? 6 : 5, 14);
    }

    private static int frontWall(LostCityPlan.Parcel p, int floor) {
        // z of the wall closing the east front room: 7 for variant 0 and 8 for variant 1, so the
        // variant 1 front room is one block deeper.
        return layout(p, floor) == 0 ? 7 : 8;
    }

    /**
     * Name of the east front room behind the door at x 10, z 6; hotels and halls choose by ground
     * floor or not, the other kinds by variant, and any unlisted kind throws.
     */
    private static String frontUse(LostCityPlan.Parcel p, int floor) {
        int variant = layout(p, floor);
        return switch (p.kind()) {
            case HOTEL -> floor == 0 ? "reception" : "guest_suite";
            case RESTAURANT -> variant == 0 ? "dining_room" : "kitchen";
            case LIBRARY -> variant == 0 ? "book_stacks" : "periodicals_reading";
            case APARTMENT -> variant == 0 ? "kitchen_dining" : "studio_bedroom";
            case BARRACKS -> variant == 0 ? "dormitory" : "duty_office";
            case HALL -> floor == 0 ? "ticket_office" : "administration";
            default -> throw new IllegalArgumentException("Not an interior kind");
        };
    }

    /**
     * Name of the west or east rear room; the names bathroom and washrooms are what bathroomPlans
     * matches, so changing them changes which rooms get a bathroom built.
     */
    private static String rearUse(LostCityPlan.Parcel p, int floor, boolean east) {
        int variant = layout(p, floor);
        return switch (p.kind()) {
            case HOTEL -> floor == 0 ? (east ? "laundry" : "lounge")
                    : variant == 0 ? (east ? "guest_room" : "bedroom") : (east ? "bathroom" : "guest_lounge");
            case RESTAURANT -> variant == 0 ? (east ? "kitchen" : "washrooms")
                    : (east ? "pantry" : "dining_room");
            case LIBRARY -> variant == 0 ? (east ? "archive" : "reading_room")
                    : (east ? "bathroom" : "catalogue_office");
            case APARTMENT -> east ? "bathroom" : variant == 0 ? "bedroom" : "kitchen_dining";
            case BARRACKS -> east ? "equipment_store" : variant == 0 ? "washrooms" : "officer_bedroom";
            case HALL -> variant == 0 ? (east ? "bathroom" : "meeting_room")
                    : (east ? "meeting_room" : "archive");
            default -> throw new IllegalArgumentException("Not an interior kind");
        };
    }

    public static void render(LostCityPlan.Parcel parcel, LostCityRenderer.BlockWriter output) {
        // Checks the parcel, then draws the whole building through a new Building that holds the
        // writer and rotation.
        validate(parcel);
        new Building(parcel, output).render();
    }

    /**
     * Collects points in a fixed order: entrance and vestibule, then each floor's corridor,
     * landing, front room and rear rooms, then every bathroom, and last the roof.
     */
    public static List<Room> rooms(LostCityPlan.Parcel parcel) {
        validate(parcel);
        List<Room> result = new ArrayList<>();
        add(result, parcel, "street_entrance", 8, 1, 0);
        add(result, parcel, "vestibule", 8, 1, 3);
        for (int floor = 0; floor < parcel.floors(); floor++) {
            // Standing height above the floor slab; floor 2 gives y 11.
            int y = floor * STOREY + 1;
            String prefix = "floor_" + floor + "/";
            add(result, parcel, prefix + "corridor", 8, y, 8);
            add(result, parcel, prefix + "stair_landing", 4, y, 8);
            // The front room point is just inside the door at x 10, z 6.
            add(result, parcel, prefix + frontUse(parcel, floor), 11, y, 6);
            // Hall floors 0 and 1 have no rear rooms: floor 0 has the auditorium behind the z 10
            // wall, and floor 1 has the gallery around the void cut in shell().
            if (parcel.kind() == LostCityPlan.Kind.HALL && floor < 2) {
                if (floor == 0) {
                    add(result, parcel, prefix + "auditorium", 8, y, 11);
                    // The stage floor is one plank block high, so its point is raised by one.
                    add(result, parcel, prefix + "stage", 9, y + 1, 13);
                } else {
                    add(result, parcel, prefix + "gallery", 8, y, 10);
                }
                continue;
            }
            Area west = rear(parcel, floor, false);
            Area east = rear(parcel, floor, true);
            // Rear room points sit on the room's inner edge at z 11, beside the doors set in the
            // side walls.
            add(result, parcel, prefix + rearUse(parcel, floor, false), west.right(), y, 11);
            add(result, parcel, prefix + rearUse(parcel, floor, true), east.left(), y, 11);
        }
        for (BathPlan bath : bathroomPlans(parcel)) {
            // Targets the first block inside the bathroom door: the suite door is on z1 = 4,
            // giving z 3, and rear bathroom doors are on z0 = 12, giving z 13.
            int targetZ = bath.southDoor() ? bath.z1() - 1 : bath.z0() + 1;
            add(result, parcel, bath.name(), bath.doorX(), bath.floor() * STOREY + 1, targetZ);
        }
        // One above the roof slab; three floors give y 16.
        add(result, parcel, "roof", 8, parcel.floors() * STOREY + 1, 8);
        return List.copyOf(result);
    }

    /**
     * A bathroom in local, unrotated coordinates: an inclusive wall box x0..x1, z0..z1 on one
     * floor, the door's x, and whether the door is on the z1 side rather than z0.
     */
    private record BathPlan(String name, int floor, int x0, int z0, int x1, int z1, int doorX,
            boolean southDoor) {}

    /**
     * rooms(), bathrooms() and furnishings() all read this list, so they agree on which bathrooms
     * exist and in what order.
     */
    private static List<BathPlan> bathroomPlans(LostCityPlan.Parcel p) {
        List<BathPlan> result = new ArrayList<>();
        for (int floor = 0; floor < p.floors(); floor++) {
            if (p.kind() == LostCityPlan.Kind.HOTEL && floor > 0) {
                // Each hotel floor above the ground gets a suite bathroom in the east front room's
                // street-side corner, x 10..15, z 1..4, with its door on z 4 at x 12.
                result.add(new BathPlan("floor_" + floor + "/suite_bathroom", floor, 10, 1, 15, 4, 12, true));
            }
            // Hall floors 0 and 1 have no rear rooms, so they get no rear bathroom.
            if (p.kind() == LostCityPlan.Kind.HALL && floor < 2) {
                continue;
            }
            for (boolean east : new boolean[]{false, true}) {
                String use = rearUse(p, floor, east);
                if (!use.equals("bathroom") && !use.equals("washrooms")) {
                    continue;
                }
                // The box extends one block past each side of the rear room, so its walls land on
                // the partition and the facade; east variant 0 (x 11..14) gives x 10..15, z
                // 12..15, with the door at x 12 on z 12.
                Area room = rear(p, floor, east);
                result.add(new BathPlan("floor_" + floor + "/" + (east ? "east" : "west")
                        + "_bathroom_interior", floor, room.left() - 1, 12, room.right() + 1, 15,
                        east ? 12 : 4, false));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Turns each plan into the parcel's facing and reports it as an inclusive box with the door's
     * lower block.
     */
    public static List<Bathroom> bathrooms(LostCityPlan.Parcel p) {
        validate(p);
        List<Bathroom> result = new ArrayList<>();
        for (BathPlan b : bathroomPlans(p)) {
            // Min/max are needed because rotation can swap which corner is lower; under facing 2,
            // x 10..15 maps to 6 and 1.
            int x0 = rx(b.x0(), b.z0(), p.facing());
            int z0 = rz(b.x0(), b.z0(), p.facing());
            int x1 = rx(b.x1(), b.z1(), p.facing());
            int z1 = rz(b.x1(), b.z1(), p.facing());
            // The door block is on the wall chosen by southDoor, and its y is the lower door half
            // at floor * 5 + 1.
            int doorZ = b.southDoor() ? b.z1() : b.z0();
            result.add(new Bathroom(b.name(), Math.min(x0, x1), b.floor() * STOREY,
                    Math.min(z0, z1), Math.max(x0, x1), b.floor() * STOREY + 4,
                    Math.max(z0, z1), rx(b.doorX(), doorZ, p.facing()),
                    b.floor() * STOREY + 1, rz(b.doorX(), doorZ, p.facing())));
        }
        return List.copyOf(result);
    }

    private static void validate(LostCityPlan.Parcel p) {
        // Accepts only building kinds with a 17x17 footprint and at least 2 floors; all
        // coordinates in this class assume the 0..16 grid.
        if (!p.kind().building() || p.width() != 17 || p.depth() != 17 || p.floors() < 2) {
            throw new IllegalArgumentException(
                    "Generation-16 interiors require a 17x17 building with 2..5 floors");
        }
    }

    private static void add(List<Room> result, LostCityPlan.Parcel p, String name, int x, int y, int z) {
        // Stores the point turned into the parcel's facing; y is unchanged.
        result.add(new Room(name, rx(x, z, p.facing()), y, rz(x, z, p.facing())));
    }

    // Rotates local parcel coordinates (0..16) into the parcel's facing.
    private static int rx(int x, int z, int facing) {
        // Facing 0 keeps x, 1 and 2 turn by a quarter and a half, and any other value is treated
        // as 3; local (8, 0) becomes (16, 8) under facing 1 and (0, 8) under facing 3.
        return switch (facing) {
            case 0 -> x;
            case 1 -> 16 - z;
            case 2 -> 16 - x;
            default -> z;
        };
    }

    private static int rz(int x, int z, int facing) {
        // The z half of the same turn: facing 1 maps (x, z) to (16 - z, x), and facing 3 maps it
        // to (z, 16 - x).
        return switch (facing) {
            case 0 -> z;
            case 1 -> x;
            case 2 -> 16 - z;
            default -> 16 - x;
        };
    }

    /**
     * Per-render state: the parcel, the output writer and the block-state rotation that matches
     * rx/rz, so every placement can go through set().
     */
    private static final class Building {
        final LostCityPlan.Parcel p;
        final LostCityRenderer.BlockWriter output;
        final Rotation rotation;

        Building(LostCityPlan.Parcel p, LostCityRenderer.BlockWriter output) {
            this.p = p;
            this.output = output;
            // Chosen to match rx/rz: under facing 1, local south becomes west and local east
            // becomes south, which is what CLOCKWISE_90 does to directional states.
            this.rotation = switch (p.facing()) {
                case 0 -> Rotation.NONE;
                case 1 -> Rotation.CLOCKWISE_90;
                case 2 -> Rotation.CLOCKWISE_180;
                default -> Rotation.COUNTERCLOCKWISE_90;
            };
        }

        void set(int x, int y, int z, BlockState state) {
            // Turns both the position and the state, so doors, stairs, beds and pane links face
            // the right way in the turned building.
            output.set(rx(x, z, p.facing()), y, rz(x, z, p.facing()), state.rotate(rotation));
        }

        void set(int x, int y, int z, Block block) {
            set(x, y, z, block.defaultBlockState());
        }

        /**
         * Fills an inclusive box; if any lower bound exceeds its upper bound, nothing is placed.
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
            // Only for blocks that have a horizontal facing property; setValue throws for a
            // property the block lacks.
            return block.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, direction);
        }

        BlockState brick(int x, int y, int z) {
            // The palette chooses the masonry block from the seed and position, so walls vary but
            // repeat exactly for the same parcel.
            return LostCityPalette.masonry(p.seed(), x, y, z);
        }

        int roll(int x, int y, int z, int bound) {
            // A seeded roll for the position; callers treat a result of 0 as the rare case.
            return LostCityPalette.roll(p.seed(), x, y, z, bound);
        }

        void render() {
            // y of the roof slab; three floors give 15.
            int roof = p.floors() * STOREY;
            // Foundation stone below ground, a smooth slab at y 0, and air from y 1 to four above
            // the roof, so the building starts in an empty volume.
            box(0, -p.foundationDepth(), 0, 16, -1, 16, STONE);
            box(0, 0, 0, 16, 0, 16, SMOOTH);
            box(0, 1, 0, 16, roof + 4, 16, AIR);
            // Order matters: shell() lays slabs and facades, partitions and furniture go on top,
            // and only then does stairs() clear its shaft through the slabs already laid.
            shell(roof);
            for (int floor = 0; floor < p.floors(); floor++) {
                partitions(floor);
                furnishings(floor);
            }
            stairs();
            entrance();
            roof(roof);
            // The loot chest stands at local (6, 6) in the ground-floor corridor, and the two
            // blocks above it are kept empty.
            int lootX = 6;
            int lootZ = 6;
            box(lootX, 2, lootZ, lootX, 3, lootZ, AIR);
            // The loot table follows the building kind; hotels and apartments fall through to the
            // plains house table.
            ResourceKey<LootTable> table = switch (p.kind()) {
                case RESTAURANT -> BuiltInLootTables.VILLAGE_BUTCHER;
                case LIBRARY, HALL -> BuiltInLootTables.VILLAGE_CARTOGRAPHER;
                case BARRACKS -> BuiltInLootTables.VILLAGE_FLETCHER;
                default -> BuiltInLootTables.VILLAGE_PLAINS_HOUSE;
            };
            // The chest bypasses set(), so its position is turned by hand. Its loot seed mixes in
            // the kind's ordinal, so two kinds with the same parcel seed roll different loot.
            output.chest(rx(lootX, lootZ, p.facing()), 1, rz(lootX, lootZ, p.facing()), table,
                    p.seed() ^ 0x16c17a7eL ^ p.kind().ordinal());
        }

        void shell(int roof) {
            // Runs one level past the last floor, so the final pass lays only the smooth roof slab
            // and skips walls.
            for (int floor = 0; floor <= p.floors(); floor++) {
                int base = floor * STOREY;
                // Slabs cover x/z 1..15, leaving the outer ring at 0 and 16 for street-side trim.
                box(1, base, 1, 15, base, 15, floor == p.floors() ? SMOOTH : floorMaterial());
                if (floor == p.floors()) {
                    continue;
                }
                // Top-half slabs at +4 form the ceiling under the next slab, leaving three blocks
                // of headroom.
                box(2, base + 4, 2, 14, base + 4, 14,
                        Blocks.SMOOTH_STONE_SLAB.defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP));
                for (int y = 1; y <= 4; y++) {
                    for (int horizontal = 1; horizontal <= 15; horizontal++) {
                        // All four walls share the index 1..15; walls along x (z 1 and 15) get
                        // east-west panes, and walls along z get north-south ones.
                        facade(horizontal, base + y, 1, horizontal, y, true);
                        facade(horizontal, base + y, 15, horizontal, y, true);
                        facade(1, base + y, horizontal, horizontal, y, false);
                        facade(15, base + y, horizontal, horizontal, y, false);
                    }
                }
                // The edge ring of each slab is reset to smooth stone, so the floor finish shows
                // only inside the walls.
                for (int n = 1; n <= 15; n++) {
                    set(n, base, 1, SMOOTH);
                    set(n, base, 15, SMOOTH);
                    set(1, base, n, SMOOTH);
                    set(15, base, n, SMOOTH);
                }
                // Hotels and libraries get street-front pilasters at z 0 that rise through the
                // whole storey, slab level included.
                if (p.kind() == LostCityPlan.Kind.HOTEL || p.kind() == LostCityPlan.Kind.LIBRARY) {
                    for (int x : new int[]{3, 13}) {
                        for (int y = 0; y <= 4; y++) {
                            set(x, base + y, 0, SMOOTH);
                        }
                    }
                }
                if (p.kind() == LostCityPlan.Kind.APARTMENT) {
                    // Apartments get a ledge of slabs outside the east street windows, at standing
                    // height.
                    for (int x = 11; x <= 14; x++) {
                        set(x, base + 1, 0, Blocks.SMOOTH_STONE_SLAB);
                    }
                }
                if (p.kind() == LostCityPlan.Kind.RESTAURANT) {
                    // Restaurants get a dark oak slab awning along the top of each storey over x
                    // 10..14.
                    box(10, base + 4, 0, 14, base + 4, 0,
                            Blocks.DARK_OAK_SLAB.defaultBlockState());
                }
            }
            // Hall only: removes floor 0's ceiling and floor 1's slab over x 3..13, z 11..14 to
            // open a two-storey stage space, then rails floor 1's edge along z 11 and down x 3 and
            // x 13.
            if (p.kind() == LostCityPlan.Kind.HALL) {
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

        BlockState floorMaterial() {
            // Interior floor finish by kind; halls and any other kind get smooth stone.
            return switch (p.kind()) {
                case HOTEL, LIBRARY, APARTMENT -> WOOD;
                case RESTAURANT, BARRACKS -> TILE;
                default -> SMOOTH;
            };
        }

        /**
         * Chooses one wall block from its position along the wall and its height within the storey
         * (1..4).
         */
        void facade(int x, int y, int z, int horizontal, int withinFloor, boolean eastWest) {
            // Positions 1, 6, 10 and 15 are solid columns, corners included, which split each wall
            // into bays 2..5, 7..9 and 11..14.
            boolean column = horizontal == 1 || horizontal == 6 || horizontal == 10 || horizontal == 15;
            // Window rows are heights 2 and 3, plus height 1 for libraries, restaurants and halls;
            // height 4 is always a smooth band, and other non-window heights are brick.
            boolean window = !column
                    && (withinFloor == 2 || withinFloor == 3 || (withinFloor == 1
                    && (p.kind() == LostCityPlan.Kind.LIBRARY || p.kind() == LostCityPlan.Kind.RESTAURANT
                    || p.kind() == LostCityPlan.Kind.HALL)));
            if (column) {
                set(x, y, z, p.kind() == LostCityPlan.Kind.BARRACKS ? brick(x, y, z) : STONE);
            } else if (window) {
                // y / STOREY is the floor index, so every height of one bay position on a floor
                // shares one roll. When it comes up 0 of its 13 values, that whole opening stays
                // empty from the earlier air fill.
                if (roll(x, y / STOREY, z, 13) != 0) {
                    set(x, y, z, p.kind() == LostCityPlan.Kind.BARRACKS ? rail(eastWest) : pane(eastWest));
                }
            } else {
                set(x, y, z, withinFloor == 4 ? SMOOTH : brick(x, y, z));
            }
        }

        /**
         * Builds one floor's fixed walls: the stair wall, the east front room, the ground-floor
         * vestibule, and either the rear rooms or the hall wall.
         */
        void partitions(int floor) {
            int y = floor * STOREY;
            int front = frontWall(p, floor);
            // The x 5 wall encloses the stair strip x 2..4, and its door at z 8 lines up with the
            // stair landing.
            box(5, y + 1, 2, 5, y + 4, 9, SMOOTH);
            door(5, y + 1, 8, Direction.WEST, false);
            // With the variant 0 front wall at z 7, the front room spans x 11..14, z 2..6 and is
            // entered by the door at x 10, z 6.
            box(10, y + 1, 2, 10, y + 4, front, SMOOTH);
            box(10, y + 1, front, 15, y + 4, front, SMOOTH);
            door(10, y + 1, 6, Direction.EAST, false);
            // Ground floor only: a wall at z 4 between x 6 and 9 closes the vestibule behind the
            // street doors at z 1.
            if (floor == 0) {
                box(6, 1, 4, 9, 4, 4, SMOOTH);
                door(8, 1, 4, Direction.SOUTH, false);
            }
            // Hall floors 0 and 1 skip the rear rooms: floor 0 gets a full-width wall at z 10 with
            // a double door at x 7..8, and floor 1 stays open over the void.
            if (p.kind() == LostCityPlan.Kind.HALL && floor < 2) {
                if (floor == 0) {
                    box(2, 1, 10, 14, 4, 10, SMOOTH);
                    door(7, 1, 10, Direction.SOUTH, true);
                    door(8, 1, 10, Direction.SOUTH, false);
                }
            } else {
                Area west = rear(p, floor, false);
                Area east = rear(p, floor, true);
                // Each rear room gets a front wall one block before its bounds and a side wall one
                // past its inner edge. Variant 0 puts the side walls at x 6 and 10, leaving a
                // corridor x 7..9; variant 1 puts them at x 7 and 9, leaving only x 8.
                box(1, y + 1, west.front() - 1, west.right() + 1, y + 4, west.front() - 1, SMOOTH);
                box(west.right() + 1, y + 1, west.front() - 1, west.right() + 1, y + 4, 15, SMOOTH);
                box(east.left() - 1, y + 1, east.front() - 1, 15, y + 4, east.front() - 1, SMOOTH);
                box(east.left() - 1, y + 1, east.front() - 1, east.left() - 1, y + 4, 15, SMOOTH);
                // The doors sit at z 11 in the side walls, which is where rooms() puts the rear
                // room points.
                door(west.right() + 1, y + 1, 11, Direction.WEST, false);
                door(east.left() - 1, y + 1, 11, Direction.EAST, false);
            }
            set(8, y + 4, 8, SMOOTH);
            set(8, y + 3, 8, Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true));
        }

        /**
         * Places one floor's furniture by kind and variant, then adds that floor's bathrooms.
         */
        void furnishings(int floor) {
            int y = floor * STOREY;
            int variant = layout(p, floor);
            switch (p.kind()) {
                // Restaurants: variant 0 has dining at the front and the kitchen in the east rear;
                // variant 1 cooks at the front, dines in the west rear and stores food in the east
                // pantry.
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
                case LIBRARY -> {
                    if (variant == 0) {
                        box(14, y + 1, 2, 14, y + 3, 6, Blocks.BOOKSHELF.defaultBlockState());
                        box(12, y + 1, 2, 12, y + 2, 3, Blocks.BOOKSHELF.defaultBlockState());
                        desk(12, y, 5, Direction.SOUTH);
                        readingRoom(floor, false);
                        archive(floor, true);
                    } else {
                        readingFront(y);
                        // Placed after the west reading room, the cartography table at (2, 14)
                        // replaces the lower shelf at the west end of its row.
                        readingRoom(floor, false);
                        set(2, y + 1, 14, Blocks.CARTOGRAPHY_TABLE);
                    }
                }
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
                        // Hotel upper floors: the bed's backing wall lands on the front wall; a
                        // front wall at 7 puts the foot at z 5 and the head at z 6, clear of the
                        // suite bathroom at z 1..4.
                        anchoredBed(14, y + 1, frontWall(p, floor) - 2, Direction.SOUTH);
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
                case BARRACKS -> {
                    if (variant == 0) {
                        // The dormitory beds head north, so their heads are at z 2 and their
                        // backing walls land on the facade at z 1.
                        anchoredBed(12, y + 1, 3, Direction.NORTH);
                        anchoredBed(14, y + 1, 3, Direction.NORTH);
                        set(11, y + 1, 2, Blocks.BARREL);
                        set(11, y + 2, 2, Blocks.BARREL);
                        seat(13, y + 1, 6, Direction.NORTH);
                    } else {
                        reception(y);
                        bedroom(floor, false);
                    }
                    // Every barracks floor stocks the east rear equipment store, whatever the
                    // variant.
                    box(12, y + 1, 14, 14, y + 2, 14, Blocks.BARREL.defaultBlockState());
                    set(14, y + 1, 11, Blocks.FLETCHING_TABLE);
                    set(12, y + 1, 11, Blocks.GRINDSTONE);
                }
                case HALL -> {
                    // Read as floor 0, or (floor above 1 and variant 0); floor 1 always gets the
                    // reading front.
                    if (floor == 0 || floor > 1 && variant == 0) {
                        reception(y);
                    } else {
                        readingFront(y);
                    }
                    if (floor == 0) {
                        // Only the ground floor gets the auditorium; floor 1 gets no rear
                        // furniture because it is the gallery.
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
            // Bathrooms come last, so their walls and inner air overwrite any furniture already
            // placed inside their boxes.
            for (BathPlan bath : bathroomPlans(p)) {
                if (bath.floor() == floor) {
                    bathroom(bath);
                }
            }
        }

        /**
         * Front-room kitchen: the cooking line runs along the street facade at z 2 facing south,
         * with a table at z 5.
         */
        void kitchenFront(int y) {
            kitchenLine(y, 11, 2, Direction.SOUTH);
            table(13, y, 5);
        }

        /**
         * Rear-room kitchen: the cooking line runs against the back facade at z 14 facing north.
         */
        void kitchenRear(int floor, boolean east) {
            int y = floor * STOREY;
            Area room = rear(p, floor, east);
            kitchenLine(y, room.left(), 14, Direction.NORTH);
            // East rooms also get a counter with a pot and a crafting table at z 11; west rooms
            // get a table two blocks in from the left edge.
            if (east) {
                set(14, y + 1, 11, SMOOTH);
                set(14, y + 2, 11, Blocks.FLOWER_POT);
                set(12, y + 1, 11, Blocks.CRAFTING_TABLE);
            } else {
                table(room.left() + 2, y, 11);
            }
        }

        /**
         * Four-block line along x from left: furnace, level-2 water cauldron, smoker, barrel. It
         * has a smooth hood at +3 with an iron trapdoor under it above the smoker, and the floor
         * beneath is re-laid in smooth and tile by x parity.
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
                set(x, y, z, (x & 1) == 0 ? SMOOTH : TILE);
            }
        }

        /**
         * The bed goes toward the outer facade and the desk toward the corridor. A west room puts
         * the foot at left + 1, the head at left and the backing wall at left - 1 (the facade at x
         * 1); an east room mirrors this against x 15.
         */
        void bedroom(int floor, boolean east) {
            int y = floor * STOREY;
            Area room = rear(p, floor, east);
            anchoredBed(east ? room.right() - 1 : room.left() + 1, y + 1, 13,
                    east ? Direction.EAST : Direction.WEST);
            set(east ? room.right() : room.left(), y + 1, 11, Blocks.BARREL);
            desk(east ? room.left() + 1 : room.right() - 1, y, 11, Direction.SOUTH);
            set(east ? room.left() : room.right(), y + 1, 14, Blocks.BOOKSHELF);
        }

        /**
         * Studio layout in the east front room: the bed heads north against the facade at z 1, a
         * barrel and pot stand at (11, 2), and a desk at (12, 5).
         */
        void frontBedroom(int floor) {
            int y = floor * STOREY;
            anchoredBed(14, y + 1, 3, Direction.NORTH);
            set(11, y + 1, 2, Blocks.BARREL);
            set(11, y + 2, 2, Blocks.FLOWER_POT);
            desk(12, y, 5, Direction.SOUTH);
        }

        /**
         * Rebuilds the whole plan box from slab to ceiling: a checkerboard floor by (x + z)
         * parity, a smooth ceiling at +4, smooth walls on the box edge and air inside, then the
         * door and fixtures.
         */
        void bathroom(BathPlan bath) {
            int y = bath.floor() * STOREY;
            for (int x = bath.x0(); x <= bath.x1(); x++) {
                for (int z = bath.z0(); z <= bath.z1(); z++) {
                    set(x, y, z, ((x + z) & 1) == 0 ? SMOOTH : TILE);
                    set(x, y + 4, z, SMOOTH);
                    boolean wall = x == bath.x0() || x == bath.x1() || z == bath.z0() || z == bath.z1();
                    for (int up = 1; up <= 3; up++) {
                        set(x, y + up, z, wall ? SMOOTH : AIR);
                    }
                }
            }
            int doorZ = bath.southDoor() ? bath.z1() : bath.z0();
            // The door replaces one wall block, with its facing pointing into the bathroom: north
            // from the suite's z 4 wall, south from a rear room's z 12 wall.
            door(bath.doorX(), y + 1, doorZ, bath.southDoor() ? Direction.NORTH : Direction.SOUTH, false);
            // Fixtures go on the row opposite the door. The suite uses z0 + 1 = 2 with the toilet
            // two in from the east wall, and rear rooms use z1 - 1 = 14 with the toilet next to
            // the west wall; the cauldron is one in from the east wall in both cases.
            int fixtureZ = bath.southDoor() ? bath.z0() + 1 : bath.z1() - 1;
            int toiletX = bath.southDoor() ? bath.x1() - 2 : bath.x0() + 1;
            // Suite toilets look south toward the door, and rear toilets look east along the back
            // wall.
            Direction view = bath.southDoor() ? Direction.SOUTH : Direction.EAST;
            set(toiletX, y + 1, fixtureZ, seating(Blocks.POLISHED_ANDESITE_STAIRS, view));
            set(toiletX, y + 2, fixtureZ, Blocks.IRON_TRAPDOOR);
            set(bath.x1() - 1, y + 1, fixtureZ, Blocks.WATER_CAULDRON.defaultBlockState()
                    .setValue(BlockStateProperties.LEVEL_CAULDRON, 2));
        }

        /**
         * A plank counter along z 5 at x 12..14 with a pot, a bookshelf and barrel stack in the
         * corner at (14, 2), and a desk at (12, 3) whose seat sits at z 4.
         */
        void reception(int y) {
            box(12, y + 1, 5, 14, y + 1, 5, WOOD);
            set(13, y + 2, 5, Blocks.FLOWER_POT);
            set(14, y + 1, 2, Blocks.BOOKSHELF);
            set(14, y + 2, 2, Blocks.BARREL);
            desk(12, y, 3, Direction.SOUTH);
            set(11, y + 1, 2, Blocks.POTTED_DEAD_BUSH);
        }

        void laundry(int floor) {
            // Uses fixed x 12..14 instead of rear() bounds, which fits inside both east variants
            // (x 11..14 and x 10..14); the cauldrons at z 11 and 12 hold levels 1 and 2.
            int y = floor * STOREY;
            for (int z = 11; z <= 12; z++) {
                set(14, y + 1, z, Blocks.WATER_CAULDRON.defaultBlockState()
                        .setValue(BlockStateProperties.LEVEL_CAULDRON, z == 11 ? 1 : 2));
            }
            box(12, y + 1, 14, 14, y + 1, 14, Blocks.BARREL.defaultBlockState());
            // A slab shelf two blocks above the barrels.
            box(12, y + 3, 14, 14, y + 3, 14, Blocks.DARK_OAK_SLAB.defaultBlockState());
            set(12, y + 1, 11, Blocks.LOOM);
        }

        /**
         * A three-seat bench along the back facade at z 14 looks into the room, with a desk at z
         * 11 (its seat at z 12) and a bookshelf at the left edge.
         */
        void lounge(int floor, boolean east) {
            int y = floor * STOREY;
            Area room = rear(p, floor, east);
            box(room.left(), y + 1, 14, room.left() + 2, y + 1, 14,
                    seating(Blocks.DARK_OAK_STAIRS, Direction.NORTH));
            desk(room.left() + 1, y, 11, Direction.SOUTH);
            set(room.left(), y + 1, 12, Blocks.BOOKSHELF);
        }

        /**
         * The desk stands at the corridor-side edge, two-high shelves fill the whole back row at z
         * 14, and the lectern stands at the facade-side edge on z 11.
         */
        void readingRoom(int floor, boolean east) {
            int y = floor * STOREY;
            Area room = rear(p, floor, east);
            desk(east ? room.left() + 1 : room.right() - 1, y, 11, Direction.SOUTH);
            box(room.left(), y + 1, 14, room.right(), y + 2, 14, Blocks.BOOKSHELF.defaultBlockState());
            set(east ? room.right() : room.left(), y + 1, 11,
                    facing(Blocks.LECTERN, Direction.NORTH));
        }

        /**
         * Front-room reading corner: a desk at (12, 3), shelves along x 14 over z 2..5, and a
         * lectern at (11, 2) facing south.
         */
        void readingFront(int y) {
            desk(12, y, 3, Direction.SOUTH);
            box(14, y + 1, 2, 14, y + 2, 5, Blocks.BOOKSHELF.defaultBlockState());
            set(11, y + 1, 2, facing(Blocks.LECTERN, Direction.SOUTH));
        }

        /**
         * Three-high shelving on z 14, barrels two high at z 11..12 on the facade side, and a
         * lectern at left + 1, z 12.
         */
        void archive(int floor, boolean east) {
            int y = floor * STOREY;
            Area room = rear(p, floor, east);
            box(room.left(), y + 1, 14, room.right(), y + 3, 14, Blocks.BOOKSHELF.defaultBlockState());
            box(east ? room.right() : room.left(), y + 1, 11, east ? room.right() : room.left(),
                    y + 2, 12, Blocks.BARREL.defaultBlockState());
            set(room.left() + 1, y + 1, 12, facing(Blocks.LECTERN, Direction.NORTH));
        }

        /**
         * A two-high barrel row on z 14 and a crafting table topped with a pot at the right edge
         * on z 11.
         */
        void pantry(int floor, boolean east) {
            int y = floor * STOREY;
            Area room = rear(p, floor, east);
            box(room.left(), y + 1, 14, room.right(), y + 2, 14, Blocks.BARREL.defaultBlockState());
            set(room.right(), y + 1, 11, Blocks.CRAFTING_TABLE);
            set(room.right(), y + 2, 11, Blocks.FLOWER_POT);
        }

        /**
         * A table at left + 2, z 12 with seats on both sides in x, and a bench along z 14 looking
         * north toward it.
         */
        void diningRear(int floor, boolean east) {
            Area room = rear(p, floor, east);
            int y = floor * STOREY;
            table(room.left() + 2, y, 12);
            box(room.left(), y + 1, 14, room.right(), y + 1, 14,
                    seating(Blocks.DARK_OAK_STAIRS, Direction.NORTH));
        }

        /**
         * The ground-floor hall behind the z 10 wall. Front-row seats at z 11 look south to a
         * one-block plank stage over z 13..14, which has a step at (8, 12) and a lectern. Posts at
         * x 3 and 13 carry slabs at y 4, where shell() removed the ceiling.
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
         * Each floor gets a straight run of five steps at x 2..3 climbing south from z 3 to z 7;
         * step n sits at base + n, so step 5 is at the next floor's slab level.
         */
        void stairs() {
            for (int floor = 0; floor < p.floors(); floor++) {
                int base = floor * STOREY;
                for (int step = 1; step <= 5; step++) {
                    int z = step + 2;
                    // Clears each step's block and the three above it, cutting through the ceiling
                    // and the next floor's slab over the upper steps.
                    box(2, base + step, z, 3, base + step + 3, z, AIR);
                    for (int x = 2; x <= 3; x++) {
                        set(x, base + step, z,
                                facing(Blocks.STONE_BRICK_STAIRS, Direction.SOUTH));
                    }
                }
                // The landing at z 8 sits on the next floor slab, where the stair strip meets
                // the corridor door at x 5.
                box(2, base + STOREY, 8, 4, base + STOREY, 8, TILE);
                // Air over the landing gives headroom across x 2..4.
                box(2, base + STOREY + 1, 8, 4, base + STOREY + 3, 8, AIR);
            }
            // This loop includes the roof level, so the x 4 column at z 2..8 stays open for
            // walking up onto the roof.
            for (int floor = 0; floor <= p.floors(); floor++) {
                int y = floor * STOREY;
                box(4, y + 1, 2, 4, y + 3, 8, AIR);
            }
        }

        /**
         * Street entrance on the z 0 front: posts at x 6 and 9, a slab canopy over z 0..1, a tile
         * path from z 0 to the vestibule at z 3, and a double door on z 1 with mirrored hinges.
         */
        void entrance() {
            for (int x : new int[]{6, 9}) {
                box(x, 1, 0, x, 3, 0, SMOOTH);
            }
            box(6, 4, 0, 9, 4, 1, Blocks.STONE_BRICK_SLAB.defaultBlockState());
            box(7, 0, 0, 8, 0, 3, TILE);
            door(7, 1, 1, Direction.SOUTH, true);
            door(8, 1, 1, Direction.SOUTH, false);
            set(4, 1, 0, Blocks.POTTED_DEAD_BUSH);
            set(12, 1, 16, Blocks.COMPOSTER);
        }

        /**
         * Builds the parapet one above the roof slab: the north and south runs lose a block
         * wherever the roll gives 0, while the east and west runs are always whole.
         */
        void roof(int y) {
            for (int n = 1; n <= 15; n++) {
                // Rolls and bricks are keyed to the slab's y rather than the parapet's, so the
                // pattern follows the roof level.
                if (roll(n, y, 1, 9) != 0) {
                    set(n, y + 1, 1, brick(n, y, 1));
                }
                if (roll(n, y, 15, 9) != 0) {
                    set(n, y + 1, 15, brick(n, y, 15));
                }
                set(1, y + 1, n, brick(1, y, n));
                set(15, y + 1, n, brick(15, y, n));
            }
            // A 3x3 smooth block at x/z 11..13 with an iron trapdoor on its centre.
            box(11, y + 1, 11, 13, y + 1, 13, SMOOTH);
            set(12, y + 2, 12, Blocks.IRON_TRAPDOOR);
            set(6, y + 1, 13, Blocks.POTTED_DEAD_BUSH);
            set(14, y + 2, 14, Blocks.COBWEB);
        }

        /**
         * Places both halves of a closed, unpowered dark oak door with the given facing and hinge;
         * the upper half at y + 1 replaces whatever was there.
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

        // Places a bed and backs its head with a 3-wide, 4-high wall.
        void anchoredBed(int x, int y, int z, Direction facing) {
            // A bed's facing points from foot to head, so the head goes one step along facing and
            // the wall two steps. NORTH at (14, 3) puts the head at z 2 and the wall at z 1 over x
            // 13..15.
            BlockState state = facing(Blocks.BED.white(), facing);
            set(x, y, z, state.setValue(BlockStateProperties.BED_PART, BedPart.FOOT));
            set(x + facing.getStepX(), y, z + facing.getStepZ(),
                    state.setValue(BlockStateProperties.BED_PART, BedPart.HEAD));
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
         * A fence post topped with a pressure plate, with one seat on each side in x looking
         * toward it.
         */
        void table(int x, int y, int z) {
            set(x, y + 1, z, Blocks.DARK_OAK_FENCE);
            set(x, y + 2, z, Blocks.DARK_OAK_PRESSURE_PLATE);
            seat(x - 1, y + 1, z, Direction.EAST);
            seat(x + 1, y + 1, z, Direction.WEST);
        }

        void desk(int x, int y, int z, Direction approachSide) {
            set(x, y + 1, z, Blocks.DARK_OAK_FENCE);
            set(x, y + 2, z, Blocks.DARK_OAK_PRESSURE_PLATE);
            // The seat goes one step toward approachSide and looks back at the desk; SOUTH at (12,
            // 5) puts it at (12, 6) looking north.
            seat(x + approachSide.getStepX(), y + 1, z + approachSide.getStepZ(),
                    approachSide.getOpposite());
        }

        void seat(int x, int y, int z, Direction lookingToward) {
            set(x, y, z, seating(Blocks.DARK_OAK_STAIRS, lookingToward));
        }

        BlockState seating(Block stair, Direction lookingToward) {
            // A stair's facing is the side of its tall back, so a seat that looks north is placed
            // facing south.
            return facing(stair, lookingToward.getOpposite());
        }

        BlockState rail(boolean eastWest) {
            return connected(Blocks.IRON_BARS, eastWest);
        }

        BlockState pane(boolean eastWest) {
            return connected(Blocks.GLASS_PANE, eastWest);
        }

        BlockState connected(Block block, boolean eastWest) {
            // Sets all four side links: east and west for walls running along x, north and south
            // otherwise; set() then turns them with the building.
            return block.defaultBlockState()
                    .setValue(BlockStateProperties.EAST, eastWest)
                    .setValue(BlockStateProperties.WEST, eastWest)
                    .setValue(BlockStateProperties.NORTH, !eastWest)
                    .setValue(BlockStateProperties.SOUTH, !eastWest);
        }
    }
}
