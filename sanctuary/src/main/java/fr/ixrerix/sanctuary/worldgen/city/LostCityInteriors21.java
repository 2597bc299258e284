/*
 * Builds 17-by-17 buildings of two or more floors, writing the foundation, storeys, facade,
 * partitions, furniture, stairs, entrance and roof, and also lists named destinations and bathroom
 * bounds for the same layout. Everything is laid out in a fixed local frame whose front edge is z
 * 0. rx and rz turn a local x, z into parcel coordinates for the parcel's facing, and Building.set
 * also rotates block states to match. A per-floor variant from layout chooses the front wall line,
 * the rear room widths and each room's use. rooms, bathrooms and rendering all read rear,
 * frontUse, rearUse and bathroomPlans, so listed positions match built ones. Rendering is one
 * ordered pass in which later steps write over positions that earlier steps filled.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import fr.ixrerix.sanctuary.worldgen.detail.ConnectedBlocks20;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;

/** Generation-21 interiors: rooms, bathrooms, circulation and furnishings of 17x17 buildings. */
public final class LostCityInteriors21 {
    /**
     * Block states shared by all the builders below; SMOOTH serves as wall, ceiling and slab
     * material, and TILE as the accent floor.
     */
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState SMOOTH = Blocks.SMOOTH_STONE.defaultBlockState();
    private static final BlockState WOOD = Blocks.OAK_PLANKS.defaultBlockState();
    private static final BlockState TILE = Blocks.POLISHED_ANDESITE.defaultBlockState();
    /**
     * Height of one storey. The floor slab sits at floor * 5, rooms are open from +1 to +3 and the
     * ceiling slab is at +4, so the next floor slab lands at +5.
     */
    private static final int STOREY = 5;

    private LostCityInteriors21() {}

    /** A named destination in rotated parcel coordinates. */
    public record Room(String name, int x, int y, int z) {}

    /** Bathroom bounds and door position in rotated parcel coordinates. */
    public record Bathroom(String name, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
            int doorX, int doorY, int doorZ) {}

    /** Room area expressed in the building-local north coordinate system. */
    private record Area(int left, int front, int right, int back) {}

    /**
     * Picks variant 0 or 1 for one floor, after rejecting a floor outside 0..floors-1. Bits 0 and
     * 32 of the seed are folded together and the floor's parity is applied on top, so the variant
     * alternates from floor to floor. For example, a seed with bit 0 set and bit 32 clear gives 1
     * on floor 0, 0 on floor 1 and 1 on floor 2.
     */
    public static int layout(LostCityPlan.Parcel parcel, int floor) {
        validate(parcel);
        if (floor < 0 || floor >= parcel.floors()) {
            throw new IllegalArgumentException("Invalid interior floor");
        }
        // & binds tighter than ^, so this is the folded seed bit XOR (floor & 1).
        return (int) ((parcel.seed() ^ parcel.seed() >>> 32) & 1L) ^ floor & 1;
    }

    /** Bounds of the west or east rear room; the layout variant makes them wider. */
    private static Area rear(LostCityPlan.Parcel p, int floor, boolean east) {
        // Variant 1 moves the front of both rear rooms from z 11 to z 10, widens the west room to
        // x 6 and starts the east room at x 10; the back edge stays at z 14.
        boolean wide = layout(p, floor) == 1;
        return east
                ? new Area(wide ? 10 : 11, wide ? 10 : 11, 14, 14)
                : new Area(2, wide ? 10 : 11, wide ? 6 : 5, 14);
    }

    /**
     * z of the wall that closes the front east room on its south side: 7 in variant 0, 8 in
     * variant 1. partitions builds this wall, and the hotel bed is set against it.
     */
    private static int frontWall(LostCityPlan.Parcel p, int floor) {
        return layout(p, floor) == 0 ? 7 : 8;
    }

    /**
     * Name of the front east room. Hotels and halls choose it by floor, the other kinds by
     * variant, and any kind outside these six throws.
     */
    private static String frontUse(LostCityPlan.Parcel p, int floor) {
        int variant = layout(p, floor);
        return switch (p.kind()) {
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
     * Name of the west or east rear room. The strings bathroom and washrooms also make
     * bathroomPlans build a walled bathroom there; an apartment's east room, for example, is
     * always a bathroom.
     */
    private static String rearUse(LostCityPlan.Parcel p, int floor, boolean east) {
        int variant = layout(p, floor);
        return switch (p.kind()) {
            case APARTMENT -> east ? "bathroom" : variant == 0 ? "bedroom" : "kitchen_dining";
            case HOTEL -> floor == 0
                    ? (east ? "laundry" : "lounge")
                    : variant == 0
                            ? (east ? "guest_room" : "bedroom")
                            : (east ? "bathroom" : "guest_lounge");
            case LIBRARY -> variant == 0
                    ? (east ? "archive" : "reading_room")
                    : (east ? "bathroom" : "catalogue_office");
            case RESTAURANT -> variant == 0
                    ? (east ? "kitchen" : "washrooms")
                    : (east ? "pantry" : "dining_room");
            case BARRACKS -> east ? "equipment_store" : variant == 0 ? "washrooms" : "officer_bedroom";
            case HALL -> variant == 0
                    ? (east ? "bathroom" : "meeting_room")
                    : (east ? "meeting_room" : "archive");
            default -> throw new IllegalArgumentException("Not an interior kind");
        };
    }

    /**
     * Validates the parcel, then renders the whole building into a ConnectedBlocks20 buffer
     * wrapped around output.
     */
    public static void render(LostCityPlan.Parcel parcel, LostCityRenderer.BlockWriter output) {
        validate(parcel);
        ConnectedBlocks20.Buffer connected = ConnectedBlocks20.buffer(output);
        new Building(parcel, connected).render();
        // Called once, after Building.render has passed every block, including the loot chest, to
        // the buffer.
        connected.flush();
    }

    /** Every named destination of the building, in parcel coordinates. */
    public static List<Room> rooms(LostCityPlan.Parcel parcel) {
        // Builds the list in local coordinates and turns each entry through add, so the result
        // follows the parcel's facing. y is the standing level, one block above a floor slab. The
        // result is an unmodifiable list in insertion order: entrance, vestibule, each floor,
        // bathrooms, then roof.
        validate(parcel);
        List<Room> result = new ArrayList<>();
        // The front doors sit at z 1, so z 0 is just outside them and z 3 is inside the vestibule,
        // whose wall partitions builds at z 4.
        add(result, parcel, "street_entrance", 8, 1, 0);
        add(result, parcel, "vestibule", 8, 1, 3);
        for (int floor = 0; floor < parcel.floors(); floor++) {
            int y = floor * STOREY + 1;
            String prefix = "floor_" + floor + "/";
            // These points sit inside the openings that partitions and stairs create: the landing
            // at x 4 beside the flight, and the front room at x 11, one block past its door at x
            // 10, z 6.
            add(result, parcel, prefix + "corridor", 8, y, 8);
            add(result, parcel, prefix + "stair_landing", 4, y, 8);
            add(result, parcel, prefix + frontUse(parcel, floor), 11, y, 6);
            // Floors 0 and 1 of a hall have no rear rooms, because shell opens a double-height
            // auditorium with a gallery above. The stage point is one higher because the stage
            // floor is a plank layer at y 1.
            if (parcel.kind() == LostCityPlan.Kind.HALL && floor < 2) {
                if (floor == 0) {
                    add(result, parcel, prefix + "auditorium", 8, y, 11);
                    add(result, parcel, prefix + "stage", 9, y + 1, 13);
                } else {
                    add(result, parcel, prefix + "gallery", 8, y, 10);
                }
            } else {
                // Each rear point stands one block inside its room's side door at z 11; the west
                // door is at west.right() + 1 and the east door at east.left() - 1.
                Area west = rear(parcel, floor, false);
                Area east = rear(parcel, floor, true);
                add(result, parcel, prefix + rearUse(parcel, floor, false),
                        west.right(), y, 11);
                add(result, parcel, prefix + rearUse(parcel, floor, true),
                        east.left(), y, 11);
            }
        }
        // Bathroom targets are one block past the door into the bathroom: z1 - 1 for a door in the
        // south wall, z0 + 1 for a door in the north wall.
        for (BathPlan bath : bathroomPlans(parcel)) {
            int targetZ = bath.southDoor() ? bath.z1() - 1 : bath.z0() + 1;
            add(result, parcel, bath.name(), bath.doorX(), bath.floor() * STOREY + 1, targetZ);
        }
        // The roof deck is the slab at floors * 5, so the roof points stand one block above it. A
        // hall gets only this central roof point.
        add(result, parcel, "roof", 8, parcel.floors() * STOREY + 1, 8);
        switch (parcel.kind()) {
            case APARTMENT -> add(result, parcel, "roof_residents_terrace",
                    8, parcel.floors() * STOREY + 1, 10);
            case HOTEL -> add(result, parcel, "roof_laundry_pavilion",
                    10, parcel.floors() * STOREY + 1, 5);
            case LIBRARY -> add(result, parcel, "roof_reading_terrace",
                    11, parcel.floors() * STOREY + 1, 10);
            case RESTAURANT -> add(result, parcel, "roof_dining_terrace",
                    11, parcel.floors() * STOREY + 1, 8);
            case BARRACKS -> add(result, parcel, "roof_service_stair",
                    4, parcel.floors() * STOREY + 1, 8);
            default -> {
            }
        }
        return List.copyOf(result);
    }

    /**
     * Bathroom in local coordinates. x0..x1 and z0..z1 are the inclusive outer wall ring, and y
     * comes from floor. southDoor places the door in the z1 wall instead of the z0 wall, at x
     * doorX.
     */
    private record BathPlan(String name, int floor, int x0, int z0, int x1, int z1,
            int doorX, boolean southDoor) {}

    /**
     * Plans the bathrooms floor by floor. Every hotel floor above the ground gets a suite bathroom
     * in the front east corner. After that comes one bathroom per rear room whose use is bathroom
     * or washrooms, west before east. Hall floors 0 and 1 have no rear rooms and skip that step.
     */
    private static List<BathPlan> bathroomPlans(LostCityPlan.Parcel p) {
        List<BathPlan> result = new ArrayList<>();
        for (int floor = 0; floor < p.floors(); floor++) {
            if (p.kind() == LostCityPlan.Kind.HOTEL && floor > 0) {
                result.add(new BathPlan("floor_" + floor + "/suite_bathroom",
                        floor, 10, 1, 15, 4, 12, true));
            }
            if (p.kind() == LostCityPlan.Kind.HALL && floor < 2) {
                continue;
            }
            for (boolean east : new boolean[] {false, true}) {
                String use = rearUse(p, floor, east);
                if (use.equals("bathroom") || use.equals("washrooms")) {
                    Area room = rear(p, floor, east);
                    // A rear bathroom spans the room plus its partition lines in x, but only z
                    // 12..15, which leaves the room's front part and its door row at z 11 outside
                    // it. Example: an apartment in variant 0 has east left 11, which gives x
                    // 10..15, z 12..15 with the door at x 12, z 12.
                    result.add(new BathPlan("floor_" + floor + "/"
                            + (east ? "east" : "west") + "_bathroom_interior", floor,
                            room.left() - 1, 12, room.right() + 1, 15,
                            east ? 12 : 4, false));
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Turns each plan into parcel coordinates. Rotation can swap which corner is smaller, so the
     * bounds are rebuilt with min and max. For the hotel suite x 10..15, z 1..4 with facing 2, the
     * corners become (6, 15) and (1, 12), giving x 1..6, z 12..15. y runs from the floor slab to
     * the ceiling at +4, and the door stands one block above the slab.
     */
    public static List<Bathroom> bathrooms(LostCityPlan.Parcel p) {
        validate(p);
        List<Bathroom> result = new ArrayList<>();
        for (BathPlan b : bathroomPlans(p)) {
            int x0 = rx(b.x0(), b.z0(), p.facing());
            int z0 = rz(b.x0(), b.z0(), p.facing());
            int x1 = rx(b.x1(), b.z1(), p.facing());
            int z1 = rz(b.x1(), b.z1(), p.facing());
            int doorZ = b.southDoor() ? b.z1() : b.z0();
            result.add(new Bathroom(b.name(),
                    Math.min(x0, x1), b.floor() * STOREY, Math.min(z0, z1),
                    Math.max(x0, x1), b.floor() * STOREY + 4, Math.max(z0, z1),
                    rx(b.doorX(), doorZ, p.facing()), b.floor() * STOREY + 1,
                    rz(b.doorX(), doorZ, p.facing())));
        }
        return List.copyOf(result);
    }

    /**
     * Accepts only building kinds with a 17 by 17 footprint and at least two floors. layout,
     * render, rooms and bathrooms each call it first.
     */
    private static void validate(LostCityPlan.Parcel p) {
        if (!p.kind().building() || p.width() != 17 || p.depth() != 17
                || p.floors() < 2) {
            throw new IllegalArgumentException(
                    "Generation-21 interiors require a 17x17 building with 2..5 floors");
        }
    }

    /**
     * Stores a room with its x and z turned by the parcel's facing; y is left as given.
     */
    private static void add(List<Room> result, LostCityPlan.Parcel p, String name,
            int x, int y, int z) {
        result.add(new Room(name, rx(x, z, p.facing()), y, rz(x, z, p.facing())));
    }

    /**
     * Turns a local position into parcel coordinates by rotating the 17-wide square about its
     * centre, where 16 is the far edge. Facing 0 keeps the position, 1 maps (x, z) to (16 - z, x),
     * 2 maps it to (16 - x, 16 - z), and any other value maps it to (z, 16 - x). Example: the
     * front room point (11, 6) with facing 1 becomes (10, 11), and the front edge z 0 becomes x
     * 16.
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
     * z half of the same rotation as rx; the two switches must stay paired case by case.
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
     * Renders one parcel in the local frame through set, which both moves positions and rotates
     * block states. Its methods only write blocks, so their order in render decides which block is
     * written last at a shared position.
     */
    private static final class Building {
        final LostCityPlan.Parcel p;
        final LostCityRenderer.BlockWriter output;
        final net.minecraft.world.level.block.Rotation rotation;

        Building(LostCityPlan.Parcel p, LostCityRenderer.BlockWriter output) {
            this.p = p;
            this.output = output;
            // Matches rx and rz. Facing 1 sends the local front at z 0 to x 16, and CLOCKWISE_90
            // turns a north-facing state to east in the same way.
            this.rotation = switch (p.facing()) {
                case 0 -> net.minecraft.world.level.block.Rotation.NONE;
                case 1 -> net.minecraft.world.level.block.Rotation.CLOCKWISE_90;
                case 2 -> net.minecraft.world.level.block.Rotation.CLOCKWISE_180;
                default -> net.minecraft.world.level.block.Rotation.COUNTERCLOCKWISE_90;
            };
        }

        /**
         * Every block of the building goes through here, except the chest that render places
         * directly on output.
         */
        void set(int x, int y, int z, BlockState state) {
            output.set(rx(x, z, p.facing()), y, rz(x, z, p.facing()),
                    state.rotate(rotation));
        }

        void set(int x, int y, int z, Block block) {
            set(x, y, z, block.defaultBlockState());
        }

        /**
         * Fills an inclusive box; if a lower bound is above its upper bound, nothing is written.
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

        /**
         * Works only for blocks that have the horizontal facing property; setValue rejects a
         * property the state lacks.
         */
        BlockState facing(Block block, Direction direction) {
            return block.defaultBlockState().setValue(
                    BlockStateProperties.HORIZONTAL_FACING, direction);
        }

        BlockState brick(int x, int y, int z) {
            return LostCityPalette.masonry(p.seed(), x, y, z);
        }

        /**
         * Chooses by roll: 0 gives mossy, 1 or 2 gives cracked, and any other value gives plain
         * stone bricks.
         */
        BlockState weatheredBrick(int x, int y, int z) {
            int weather = roll(x, y, z, 12);
            return (weather == 0
                    ? Blocks.MOSSY_STONE_BRICKS
                    : weather < 3 ? Blocks.CRACKED_STONE_BRICKS : Blocks.STONE_BRICKS)
                    .defaultBlockState();
        }

        /**
         * Passes the parcel seed together with the position to LostCityPalette.roll.
         */
        int roll(int x, int y, int z, int bound) {
            return LostCityPalette.roll(p.seed(), x, y, z, bound);
        }

        /**
         * Later steps rely on this order: foundation and ground slab, an air clear of the whole
         * volume, then shell, facade details, each floor's partitions and furniture, stairs,
         * entrance, roof and finally the loot chest.
         */
        void render() {
            int roof = p.floors() * STOREY;
            // The foundation runs down foundationDepth blocks from just under the ground slab; a
            // depth of 0 or less writes nothing.
            box(0, -p.foundationDepth(), 0, 16, -1, 16,
                    Blocks.STONE_BRICKS.defaultBlockState());
            box(0, 0, 0, 16, 0, 16, SMOOTH);
            // Writes air up to four blocks above the roof deck, so any position that later steps
            // leave unset comes out as air, such as a skipped window in facade.
            box(0, 1, 0, 16, roof + 4, 16, AIR);
            shell(roof);
            architecturalEnvelope(roof);
            for (int floor = 0; floor < p.floors(); floor++) {
                partitions(floor);
                furnishings(floor);
            }
            stairs();
            entrance();
            roof(roof);
            // The chest goes in the corridor east of the x 5 partition, with the two blocks above
            // it set to air.
            int lootX = 6;
            int lootZ = 6;
            box(lootX, 2, lootZ, lootX, 3, lootZ, AIR);
            // Libraries and halls use the cartographer table, restaurants the butcher table,
            // barracks the fletcher table, and apartments and hotels the plains house.
            ResourceKey<net.minecraft.world.level.storage.loot.LootTable> table = switch (p.kind()) {
                case LIBRARY, HALL -> BuiltInLootTables.VILLAGE_CARTOGRAPHER;
                case RESTAURANT -> BuiltInLootTables.VILLAGE_BUTCHER;
                case BARRACKS -> BuiltInLootTables.VILLAGE_FLETCHER;
                default -> BuiltInLootTables.VILLAGE_PLAINS_HOUSE;
            };
            // The chest does not go through set, so only its position is turned. Its loot seed
            // mixes the parcel seed with the kind's ordinal.
            output.chest(rx(lootX, lootZ, p.facing()), 1, rz(lootX, lootZ, p.facing()),
                    table, p.seed() ^ 0x21c17a7eL ^ p.kind().ordinal());
        }

        /**
         * Lays every floor slab from 0 through the roof deck, and for each storey below the roof
         * adds the ceiling and four outer walls. The walls stand on the ring x 1, x 15, z 1, z 15,
         * which leaves the outer ring at 0 and 16 for the front details here and the trim in
         * architecturalEnvelope.
         */
        void shell(int roof) {
            for (int floor = 0; floor <= p.floors(); floor++) {
                int base = floor * STOREY;
                for (int x = 1; x <= 15; x++) {
                    for (int z = 1; z <= 15; z++) {
                        set(x, base, z, floor == p.floors()
                                ? SMOOTH : floorMaterial(floor, x, z));
                    }
                }
                // The roof deck gets only its slab; the parapet and roof features come from roof.
                if (floor == p.floors()) {
                    continue;
                }
                // Top slabs at +4 form the ceiling over x 2..14, z 2..14, just under the next
                // floor's slab.
                box(2, base + 4, 2, 14, base + 4, 14,
                        Blocks.SMOOTH_STONE_SLAB.defaultBlockState().setValue(
                                BlockStateProperties.SLAB_TYPE, SlabType.TOP));
                // Each pass writes all four walls at one height. eastWest is true for the z 1 and
                // z 15 walls, which run along x, so their panes join east and west.
                for (int y = 1; y <= 4; y++) {
                    for (int horizontal = 1; horizontal <= 15; horizontal++) {
                        facade(horizontal, base + y, 1, horizontal, y, true);
                        facade(horizontal, base + y, 15, horizontal, y, true);
                        facade(1, base + y, horizontal, horizontal, y, false);
                        facade(15, base + y, horizontal, horizontal, y, false);
                    }
                }
                for (int n = 1; n <= 15; n++) {
                    set(n, base, 1, SMOOTH);
                    set(n, base, 15, SMOOTH);
                    set(1, base, n, SMOOTH);
                    set(15, base, n, SMOOTH);
                }
                // Front details at z 0, outside the wall: pillars for hotels and libraries, sills
                // for apartments and an awning for restaurants. architecturalEnvelope runs later
                // and writes some of the same positions, for example the hotel's fence rail and
                // lintel at x 3 and 13.
                if (p.kind() == LostCityPlan.Kind.HOTEL || p.kind() == LostCityPlan.Kind.LIBRARY) {
                    for (int x : new int[] {3, 13}) {
                        for (int y = 0; y <= 4; y++) {
                            set(x, base + y, 0, SMOOTH);
                        }
                    }
                }
                if (p.kind() == LostCityPlan.Kind.APARTMENT) {
                    for (int x = 11; x <= 14; x++) {
                        set(x, base + 1, 0, Blocks.SMOOTH_STONE_SLAB);
                    }
                }
                if (p.kind() == LostCityPlan.Kind.RESTAURANT) {
                    box(10, base + 4, 0, 14, base + 4, 0,
                            Blocks.OAK_SLAB.defaultBlockState());
                }
            }
            // For a hall, removes the floor 0 ceiling and the floor 1 slab over x 3..13, z 11..14
            // to make the auditorium double height. An iron bar rail at y 6 then surrounds the
            // opening on the gallery floor; the rail along z 11 joins east to west, and the two
            // side rails join north to south.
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

        /**
         * The ring under the walls is always smooth stone. Restaurants use a checkerboard of 3 by
         * 3 squares, where + binds before &: (4, 7) gives 1 + 2 = 3, which is odd, so it becomes
         * tile. Libraries use smooth stone only in the front east area x > 5, z < 10, and barracks
         * use tile for x up to 5.
         */
        BlockState floorMaterial(int floor, int x, int z) {
            if (x == 1 || z == 1 || x == 15 || z == 15) {
                return SMOOTH;
            }
            return switch (p.kind()) {
                case APARTMENT, HOTEL -> WOOD;
                case LIBRARY -> (x > 5 && z < 10
                        ? Blocks.SMOOTH_STONE : Blocks.OAK_PLANKS).defaultBlockState();
                case RESTAURANT -> ((x / 3 + z / 3 & 1) == 0) ? SMOOTH : TILE;
                case BARRACKS -> x <= 5 ? TILE : WOOD;
                default -> x != 7 && x != 9 ? SMOOTH : TILE;
            };
        }

        /**
         * Material for facade columns and envelope piers; halls fall to the default case.
         */
        BlockState pier() {
            return switch (p.kind()) {
                case APARTMENT, LIBRARY -> Blocks.STRIPPED_OAK_LOG.defaultBlockState();
                case HOTEL, RESTAURANT -> SMOOTH;
                case BARRACKS -> Blocks.STONE_BRICKS.defaultBlockState();
                default -> Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
            };
        }

        /**
         * Builds one block of an outer wall. horizontal is the position along the wall and
         * withinFloor the height 1..4 within the storey. Positions 1, 6, 10 and 15 are columns.
         * Rows 2 and 3 are windows elsewhere, and so is row 1 for libraries, restaurants and
         * halls. All else is smooth stone, except the top row at position 5, the only non-column
         * multiple of 5, which gets weathered brick.
         */
        void facade(int x, int y, int z, int horizontal, int withinFloor, boolean eastWest) {
            boolean column = horizontal == 1 || horizontal == 6 || horizontal == 10 || horizontal == 15;
            boolean window = !column && (withinFloor == 2 || withinFloor == 3
                    || (withinFloor == 1 && (p.kind() == LostCityPlan.Kind.LIBRARY
                    || p.kind() == LostCityPlan.Kind.RESTAURANT
                    || p.kind() == LostCityPlan.Kind.HALL)));
            if (column) {
                set(x, y, z, pier());
            } else if (window) {
                // y / STOREY equals the floor number for every height in a storey, so all window
                // blocks at one x, z on one floor share one roll. When that roll is 0 they are
                // left as the air written in render. Barracks use iron bars instead of glass.
                if (roll(x, y / STOREY, z, 17) != 0) {
                    set(x, y, z, p.kind() == LostCityPlan.Kind.BARRACKS
                            ? rail(eastWest) : pane(eastWest));
                }
            } else {
                set(x, y, z, withinFloor == 4 && horizontal % 5 == 0
                        ? weatheredBrick(x, y, z) : SMOOTH);
            }
        }

        /**
         * Adds the exterior outside the wall ring for each storey. First comes a course of
         * upside-down stone brick stairs at slab height on x 0, x 16, z 0 and z 16, leaving out
         * the corners. Then comes kind-specific work, mostly on the front at z 0. Any kind outside
         * the six throws.
         */
        void architecturalEnvelope(int roof) {
            for (int floor = 0; floor < p.floors(); floor++) {
                int y = floor * STOREY;
                for (int n = 1; n <= 15; n++) {
                    set(n, y, 0, stairTrim(Direction.NORTH));
                    set(n, y, 16, stairTrim(Direction.SOUTH));
                    set(0, y, n, stairTrim(Direction.WEST));
                    set(16, y, n, stairTrim(Direction.EAST));
                }
                switch (p.kind()) {
                    case APARTMENT -> {
                        // Apartment bays at x 16, z 4..6 and 11..13: planks from slab level, which
                        // replace the trim course there, then glass at +2 and +3 and a top slab.
                        for (int z : new int[] {4, 5, 6, 11, 12, 13}) {
                            set(16, y, z, Blocks.OAK_PLANKS);
                            set(16, y + 1, z, Blocks.OAK_PLANKS);
                            set(16, y + 2, z, Blocks.GLASS_PANE);
                            set(16, y + 3, z, Blocks.GLASS_PANE);
                            set(16, y + 4, z, Blocks.OAK_SLAB.defaultBlockState()
                                    .setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP));
                        }
                        // Piers separate and flank the two bays at z 3, 7, 10 and 14.
                        for (int z : new int[] {3, 7, 10, 14}) {
                            box(16, y + 1, z, 16, y + 4, z, pier());
                        }
                        // Opens the wall at x 15 behind each bay's glass, so the bay joins the
                        // room.
                        for (int z : new int[] {4, 5, 6, 11, 12, 13}) {
                            box(15, y + 2, z, 15, y + 3, z, AIR);
                        }
                        bevelFront(y);
                    }
                    case HOTEL -> {
                        // Hotel front: piers at x 2, 5, 11 and 14 frame two bays, each with a
                        // fence rail at +1 and a plank lintel at +4.
                        for (int x : new int[] {2, 5, 11, 14}) {
                            box(x, y + 1, 0, x, y + 4, 0, pier());
                        }
                        for (int x : new int[] {3, 4, 12, 13}) {
                            set(x, y + 1, 0, Blocks.OAK_FENCE);
                        }
                        box(2, y + 4, 0, 5, y + 4, 0, Blocks.OAK_PLANKS.defaultBlockState());
                        box(11, y + 4, 0, 14, y + 4, 0, Blocks.OAK_PLANKS.defaultBlockState());
                    }
                    case LIBRARY -> {
                        for (int x : new int[] {2, 5, 11, 14}) {
                            box(x, y + 1, 0, x, y + 4, 0,
                                    Blocks.STRIPPED_OAK_LOG.defaultBlockState());
                        }
                        // Library front: stairs facing south at +4 between the log piers.
                        for (int x : new int[] {3, 4, 12, 13}) {
                            set(x, y + 4, 0, Blocks.OAK_STAIRS.defaultBlockState()
                                    .setValue(BlockStateProperties.HORIZONTAL_FACING,
                                            Direction.SOUTH));
                        }
                        bevelFront(y);
                    }
                    case RESTAURANT -> {
                        // Restaurant: a slab-and-plank band at +3 and +4 over x 10..14 on the
                        // front, and andesite blocks at +4 along the east side.
                        for (int x = 10; x <= 14; x++) {
                            set(x, y + 3, 0, Blocks.OAK_SLAB);
                            set(x, y + 4, 0, Blocks.OAK_PLANKS);
                        }
                        for (int z : new int[] {3, 7, 11, 14}) {
                            set(16, y + 4, z, Blocks.ANDESITE);
                        }
                    }
                    case BARRACKS -> {
                        // Barracks: piers along the west side at x 0, stone brick columns across
                        // the front, and chiseled blocks at +1 between them.
                        for (int z : new int[] {2, 7, 12, 15}) {
                            box(0, y + 1, z, 0, y + 4, z, pier());
                        }
                        for (int x : new int[] {2, 5, 11, 14}) {
                            box(x, y + 1, 0, x, y + 4, 0,
                                    Blocks.STONE_BRICKS.defaultBlockState());
                        }
                        for (int x : new int[] {3, 4, 12, 13}) {
                            set(x, y + 1, 0, Blocks.CHISELED_STONE_BRICKS);
                        }
                    }
                    case HALL -> {
                        for (int x : new int[] {2, 5, 11, 14}) {
                            box(x, y + 1, 0, x, y + 4, 0, pier());
                        }
                        // Hall: a continuous row of south-facing andesite stairs at +4 across x
                        // 2..14 of the front.
                        for (int x = 2; x <= 14; x++) {
                            set(x, y + 4, 0, Blocks.ANDESITE_STAIRS.defaultBlockState()
                                    .setValue(BlockStateProperties.HORIZONTAL_FACING,
                                            Direction.SOUTH));
                        }
                    }
                    default -> throw new IllegalStateException();
                }
            }
        }

        /**
         * The stair faces inward and is flipped to the top half, so the north edge, for example,
         * gets a top stair facing south.
         */
        BlockState stairTrim(Direction outward) {
            return facing(Blocks.STONE_BRICK_STAIRS, outward.getOpposite())
                    .setValue(BlockStateProperties.HALF, Half.TOP);
        }

        /**
         * Cuts the two front corners of a storey diagonally. The corner block at z 1 is cleared
         * from the slab up, and piers go at the neighbour x (2 or 14) on z 1 and at the corner x
         * on z 2.
         */
        void bevelFront(int y) {
            for (int x : new int[] {1, 15}) {
                box(x, y, 1, x, y + 4, 1, AIR);
                int adjacent = x == 1 ? 2 : 14;
                box(adjacent, y + 1, 1, adjacent, y + 4, 1, pier());
                box(x, y + 1, 2, x, y + 4, 2, pier());
            }
        }

        /**
         * Builds the fixed walls of one storey. The x 5 wall separates the stair bay from the
         * corridor and has its door at z 8 beside the landing. The x 10 wall and the front wall
         * close the front east room, with its door at z 6. Then come the vestibule, the hall wall
         * or the two rear rooms, and a lantern hung from a block set in the corridor ceiling.
         */
        void partitions(int floor) {
            int y = floor * STOREY;
            int front = frontWall(p, floor);
            box(5, y + 1, 2, 5, y + 4, 9, SMOOTH);
            door(5, y + 1, 8, Direction.WEST, false);
            box(10, y + 1, 2, 10, y + 4, front, SMOOTH);
            box(10, y + 1, front, 15, y + 4, front, SMOOTH);
            door(10, y + 1, 6, Direction.EAST, false);
            // Floor 0 only: a wall at z 4 closes the vestibule behind the front doors, with a door
            // at x 8. Its heights are absolute, which equals y + 1..y + 4 on floor 0.
            if (floor == 0) {
                box(6, 1, 4, 9, 4, 4, SMOOTH);
                door(8, 1, 4, Direction.SOUTH, false);
            }
            if (p.kind() == LostCityPlan.Kind.HALL && floor < 2) {
                if (floor == 0) {
                    // Hall floor 0 gets a full-width wall at z 10 with a double door at x 7 and 8
                    // into the auditorium. Hall floor 1 gets nothing here, which leaves the
                    // gallery open.
                    box(2, 1, 10, 14, 4, 10, SMOOTH);
                    door(7, 1, 10, Direction.SOUTH, true);
                    door(8, 1, 10, Direction.SOUTH, false);
                }
            } else {
                Area west = rear(p, floor, false);
                Area east = rear(p, floor, true);
                // Each rear room gets a wall one block in front of its front edge and another
                // beside its inner edge, both running to the outer wall. Variant 0 puts the west
                // walls at z 10 and x 6 and the east walls at z 10 and x 10, with doors at (6, 11)
                // and (10, 11). Variant 1 moves them to z 9, with x 7 and x 9.
                box(1, y + 1, west.front() - 1, west.right() + 1, y + 4,
                        west.front() - 1, SMOOTH);
                box(west.right() + 1, y + 1, west.front() - 1, west.right() + 1,
                        y + 4, 15, SMOOTH);
                box(east.left() - 1, y + 1, east.front() - 1, 15, y + 4,
                        east.front() - 1, SMOOTH);
                box(east.left() - 1, y + 1, east.front() - 1, east.left() - 1,
                        y + 4, 15, SMOOTH);
                door(west.right() + 1, y + 1, 11, Direction.WEST, false);
                door(east.left() - 1, y + 1, 11, Direction.EAST, false);
            }
            set(8, y + 4, 8, SMOOTH);
            set(8, y + 3, 8, Blocks.LANTERN.defaultBlockState()
                    .setValue(BlockStateProperties.HANGING, true));
        }

        /**
         * Furnishes the rooms named by frontUse and rearUse for this storey, switching on kind and
         * then on variant or floor.
         */
        void furnishings(int floor) {
            int y = floor * STOREY;
            int variant = layout(p, floor);
            switch (p.kind()) {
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
                        // Hotel guest suite: the bed's foot sits two blocks north of the front
                        // wall, so its backing wall lands on that wall. A front wall at 7 gives
                        // the foot at z 5, the head at z 6 and the wall at z 7 over x 13..15.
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
                case LIBRARY -> {
                    if (variant == 0) {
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
                    if (variant == 0) {
                        // Two bunks with heads at z 2; their backing walls fill x 11..15 of the z
                        // 1 facade from +1 to +4.
                        anchoredBed(12, y + 1, 3, Direction.NORTH);
                        anchoredBed(14, y + 1, 3, Direction.NORTH);
                        set(11, y + 1, 2, Blocks.BARREL);
                        set(11, y + 2, 2, Blocks.BARREL);
                        seat(13, y + 1, 6, Direction.NORTH);
                    } else {
                        reception(y);
                        bedroom(floor, false);
                    }
                    // Equipment store fittings in the east rear room, placed in both variants.
                    box(12, y + 1, 14, 14, y + 2, 14, Blocks.BARREL.defaultBlockState());
                    set(14, y + 1, 11, Blocks.FLETCHING_TABLE);
                    set(12, y + 1, 11, Blocks.GRINDSTONE.defaultBlockState()
                            .setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR));
                }
                case HALL -> {
                    // && binds before ||: reception goes on floor 0 and on variant 0 floors above
                    // 1, while floor 1 and variant 1 floors above it get the reading setup.
                    if (floor == 0 || floor > 1 && variant == 0) {
                        reception(y);
                    } else {
                        readingFront(y);
                    }
                    // Floor 1 of a hall gets no rear furniture, because it is the gallery over the
                    // auditorium.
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
            // Bathrooms come after the room furniture, so their walls and air replace it within
            // their footprint.
            for (BathPlan bath : bathroomPlans(p)) {
                if (bath.floor() == floor) {
                    bathroom(bath);
                }
            }
        }

        /**
         * Kitchen line on row z 2 facing south into the front room, plus a table at (13, 5).
         */
        void kitchenFront(int y) {
            kitchenLine(y, 11, 2, Direction.SOUTH);
            table(13, y, 5);
        }

        /**
         * Kitchen line against the back wall at z 14 from the room's left edge, facing north into
         * the room. The east kitchen adds a counter and a crafting table at z 11; the west kitchen
         * adds a table two blocks in from its left edge.
         */
        void kitchenRear(int floor, boolean east) {
            int y = floor * STOREY;
            Area room = rear(p, floor, east);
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
         * Four appliances in a row along x from left on row z, with a smooth stone band at +3, an
         * iron trapdoor over the smoker at +2, and the floor under them alternating smooth stone
         * and tile by x parity.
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
                set(x, y + 3, z, Blocks.SMOOTH_STONE);
            }
            for (int x = left; x <= left + 3; x++) {
                set(x, y, z, (x & 1) == 0 ? SMOOTH : TILE);
            }
        }

        /**
         * Mirrored for the east side, so the bed's head and backing wall always face the outer
         * wall. West: the foot is at left + 1 = 3, the head at 2, and the wall on x 1 over z
         * 12..14. East: the foot is at right - 1 = 13, the head at 14, and the wall on x 15.
         */
        void bedroom(int floor, boolean east) {
            int y = floor * STOREY;
            Area room = rear(p, floor, east);
            anchoredBed(east ? room.right() - 1 : room.left() + 1, y + 1, 13,
                    east ? Direction.EAST : Direction.WEST);
            set(east ? room.right() : room.left(), y + 1, 11, Blocks.BARREL);
            // The desk sits on the inner side at z 11, with its seat to the south at z 12.
            desk(east ? room.left() + 1 : room.right() - 1, y, 11, Direction.SOUTH);
            set(east ? room.left() : room.right(), y + 1, 14, Blocks.BOOKSHELF);
        }

        /**
         * Studio bed in the front east room with its head at z 2 and its backing wall on the front
         * facade.
         */
        void frontBedroom(int floor) {
            int y = floor * STOREY;
            anchoredBed(14, y + 1, 3, Direction.NORTH);
            set(11, y + 1, 2, Blocks.BARREL);
            set(11, y + 2, 2, Blocks.FLOWER_POT);
            desk(12, y, 5, Direction.SOUTH);
        }

        /** Tiled, walled bathroom with a door, a toilet and a filled cauldron basin. */
        void bathroom(BathPlan bath) {
            // Every position in the plan's box is written: a checker floor, a solid ceiling at +4,
            // the ring walled from +1 to +3 and the inside cleared. The box's contents therefore
            // do not depend on earlier steps.
            int y = bath.floor() * STOREY;
            for (int x = bath.x0(); x <= bath.x1(); x++) {
                for (int z = bath.z0(); z <= bath.z1(); z++) {
                    set(x, y, z, (x + z & 1) == 0 ? SMOOTH : TILE);
                    set(x, y + 4, z, SMOOTH);
                    boolean wall = x == bath.x0() || x == bath.x1()
                            || z == bath.z0() || z == bath.z1();
                    for (int up = 1; up <= 3; up++) {
                        set(x, y + up, z, wall ? SMOOTH : AIR);
                    }
                }
            }
            // The door goes in the wall picked by southDoor, at doorX, and the fixtures stand one
            // block in from the opposite wall. The hotel suite x 10..15, z 1..4 gets its door at
            // (12, 4), fixtures at z 2, the toilet at x 13 looking south and the basin at x 14. A
            // north-door rear bathroom x 10..15 gets the toilet at x 11 looking east and the basin
            // at x 14.
            int doorZ = bath.southDoor() ? bath.z1() : bath.z0();
            door(bath.doorX(), y + 1, doorZ,
                    bath.southDoor() ? Direction.NORTH : Direction.SOUTH, false);
            int fixtureZ = bath.southDoor() ? bath.z0() + 1 : bath.z1() - 1;
            int toiletX = bath.southDoor() ? bath.x1() - 2 : bath.x0() + 1;
            Direction view = bath.southDoor() ? Direction.SOUTH : Direction.EAST;
            set(toiletX, y + 1, fixtureZ, seating(Blocks.POLISHED_ANDESITE_STAIRS, view));
            set(toiletX, y + 2, fixtureZ, Blocks.IRON_TRAPDOOR);
            set(bath.x1() - 1, y + 1, fixtureZ, Blocks.WATER_CAULDRON.defaultBlockState()
                    .setValue(BlockStateProperties.LEVEL_CAULDRON, 2));
        }

        /**
         * A plank counter along z 5 over x 12..14, and a desk at (12, 3) whose seat at z 4 faces
         * the counter. Several kinds use this for their front room.
         */
        void reception(int y) {
            box(12, y + 1, 5, 14, y + 1, 5, Blocks.OAK_PLANKS.defaultBlockState());
            set(13, y + 2, 5, Blocks.FLOWER_POT);
            set(14, y + 1, 2, Blocks.BOOKSHELF);
            set(14, y + 2, 2, Blocks.BARREL);
            desk(12, y, 3, Direction.SOUTH);
            set(11, y + 1, 2, Blocks.POTTED_DEAD_BUSH);
        }

        /**
         * Two cauldrons at x 14, z 11 and 12 with levels 1 and 2, barrels along z 14 under a
         * plank-and-slab shelf, and a loom at (12, 11).
         */
        void laundry(int floor) {
            int y = floor * STOREY;
            for (int z = 11; z <= 12; z++) {
                set(14, y + 1, z, Blocks.WATER_CAULDRON.defaultBlockState()
                        .setValue(BlockStateProperties.LEVEL_CAULDRON, z == 11 ? 1 : 2));
            }
            box(12, y + 1, 14, 14, y + 1, 14, Blocks.BARREL.defaultBlockState());
            for (int x : new int[] {12, 14}) {
                set(x, y + 2, 14, Blocks.OAK_PLANKS);
            }
            box(12, y + 3, 14, 14, y + 3, 14,
                    Blocks.OAK_SLAB.defaultBlockState());
            set(12, y + 1, 11, Blocks.LOOM);
        }

        /**
         * Three seats along the back wall from the room's left edge, looking north; a desk whose
         * seat is at z 12; and a bookshelf beside that seat.
         */
        void lounge(int floor, boolean east) {
            int y = floor * STOREY;
            Area room = rear(p, floor, east);
            box(room.left(), y + 1, 14, room.left() + 2, y + 1, 14,
                    seating(Blocks.OAK_STAIRS, Direction.NORTH));
            desk(room.left() + 1, y, 11, Direction.SOUTH);
            set(room.left(), y + 1, 12, Blocks.BOOKSHELF);
        }

        /**
         * A desk on the inner side, a two-high shelf row along the whole back wall at z 14, and a
         * lectern on the outer side at z 11.
         */
        void readingRoom(int floor, boolean east) {
            int y = floor * STOREY;
            Area room = rear(p, floor, east);
            desk(east ? room.left() + 1 : room.right() - 1, y, 11, Direction.SOUTH);
            box(room.left(), y + 1, 14, room.right(), y + 2, 14,
                    Blocks.BOOKSHELF.defaultBlockState());
            set(east ? room.right() : room.left(), y + 1, 11,
                    facing(Blocks.LECTERN, Direction.NORTH));
        }

        /**
         * A desk at (12, 3), shelves on x 14 over z 2..5, and a lectern at (11, 2) facing south.
         */
        void readingFront(int y) {
            desk(12, y, 3, Direction.SOUTH);
            box(14, y + 1, 2, 14, y + 2, 5,
                    Blocks.BOOKSHELF.defaultBlockState());
            set(11, y + 1, 2, facing(Blocks.LECTERN, Direction.SOUTH));
        }

        /**
         * Three-high shelves along the back wall, a two-high barrel stack on the outer side over z
         * 11..12, and a lectern one block in from the left edge at z 12.
         */
        void archive(int floor, boolean east) {
            int y = floor * STOREY;
            Area room = rear(p, floor, east);
            box(room.left(), y + 1, 14, room.right(), y + 3, 14,
                    Blocks.BOOKSHELF.defaultBlockState());
            box(east ? room.right() : room.left(), y + 1, 11,
                    east ? room.right() : room.left(), y + 2, 12,
                    Blocks.BARREL.defaultBlockState());
            set(room.left() + 1, y + 1, 12, facing(Blocks.LECTERN, Direction.NORTH));
        }

        /**
         * Two-high barrels along the back wall, and a crafting table with a pot at the room's
         * right edge at z 11.
         */
        void pantry(int floor, boolean east) {
            int y = floor * STOREY;
            Area room = rear(p, floor, east);
            box(room.left(), y + 1, 14, room.right(), y + 2, 14,
                    Blocks.BARREL.defaultBlockState());
            set(room.right(), y + 1, 11, Blocks.CRAFTING_TABLE);
            set(room.right(), y + 2, 11, Blocks.FLOWER_POT);
        }

        /**
         * A table two blocks in from the left edge at z 12, and a row of seats along the whole
         * back wall looking north.
         */
        void diningRear(int floor, boolean east) {
            Area room = rear(p, floor, east);
            int y = floor * STOREY;
            table(room.left() + 2, y, 12);
            box(room.left(), y + 1, 14, room.right(), y + 1, 14,
                    seating(Blocks.OAK_STAIRS, Direction.NORTH));
        }

        /**
         * Used only on hall floor 0, at absolute heights, inside the double-height space opened in
         * shell. Seat rows at z 11 sit on both sides of x 6..10 and face a plank stage at y 1 over
         * z 13..14. A step at (8, 12) leads up to the stage, which holds a lectern and wing posts
         * at x 3 and 13 capped at y 4.
         */
        void auditorium() {
            for (int x : new int[] {3, 4, 5, 11, 12, 13}) {
                seat(x, 1, 11, Direction.SOUTH);
            }
            box(3, 1, 13, 13, 1, 14, WOOD);
            set(8, 1, 12, facing(Blocks.OAK_STAIRS, Direction.SOUTH));
            set(8, 2, 14, facing(Blocks.LECTERN, Direction.NORTH));
            for (int x : new int[] {3, 13}) {
                box(x, 2, 14, x, 3, 14, WOOD);
                set(x, 4, 14, Blocks.STONE_BRICK_SLAB);
            }
        }

        /** Straight stair flight from each floor up to a landing on the floor above. */
        void stairs() {
            for (int floor = 0; floor < p.floors(); floor++) {
                int base = floor * STOREY;
                // Each step moves one block south and one up, so five steps from z 3 reach the
                // next storey at z 7. The landing at z 8 is then tiled.
                for (int step = 1; step <= 5; step++) {
                    int z = step + 2;
                    // Four blocks of air from the tread up. For the later steps this reaches base
                    // + 4 and base + 5, which cuts the opening through the ceiling and the slab of
                    // the floor above.
                    box(2, base + step, z, 3, base + step + 3, z, AIR);
                    // Each tread gets a stone brick block under it; under the first step this
                    // replaces the floor slab.
                    for (int x = 2; x <= 3; x++) {
                        set(x, base + step - 1, z, Blocks.STONE_BRICKS);
                        set(x, base + step, z, facing(Blocks.STONE_BRICK_STAIRS, Direction.SOUTH));
                    }
                }
                // The landing lies at the next storey's level at z 8, x 2..4, with three blocks of
                // air above it. On the top floor, the flight and the landing come out on the roof
                // deck.
                box(2, base + STOREY, 8, 4, base + STOREY, 8, TILE);
                box(2, base + STOREY + 1, 8, 4, base + STOREY + 3, 8, AIR);
            }
            // On every level from the ground to the roof, clears x 4 over z 2..8 beside the
            // flight, so the landing connects to the door in the x 5 wall.
            for (int floor = 0; floor <= p.floors(); floor++) {
                int y = floor * STOREY;
                box(4, y + 1, 2, 4, y + 3, 8, AIR);
            }
        }

        /**
         * Pillars at x 6 and 9 on z 0 and a slab canopy over z 0..1. A tiled path over z 0..3
         * replaces the trim course at ground level, and a door pair with right and left hinges
         * sits in the facade at z 1.
         */
        void entrance() {
            for (int x : new int[] {6, 9}) {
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
         * A parapet of stone bricks with slabs on the wall ring, one and two blocks above the
         * deck, with the four corner positions left out. Each kind's roof feature follows.
         */
        void roof(int y) {
            for (int n = 2; n <= 14; n++) {
                set(n, y + 1, 1, Blocks.STONE_BRICKS);
                set(n, y + 1, 15, Blocks.STONE_BRICKS);
                set(1, y + 1, n, Blocks.STONE_BRICKS);
                set(15, y + 1, n, Blocks.STONE_BRICKS);
                set(n, y + 2, 1, Blocks.STONE_BRICK_SLAB);
                set(n, y + 2, 15, Blocks.STONE_BRICK_SLAB);
                set(1, y + 2, n, Blocks.STONE_BRICK_SLAB);
                set(15, y + 2, n, Blocks.STONE_BRICK_SLAB);
            }
            switch (p.kind()) {
                case APARTMENT -> {
                    // Apartment terrace: two planters, log posts at x 6 and 13 on z 14 carrying a
                    // slab beam at +4, and a desk whose seat at z 11 faces it.
                    roofPlanter(10, y, 4);
                    roofPlanter(10, y, 12);
                    for (int x : new int[] {6, 13}) {
                        box(x, y + 1, 14, x, y + 3, 14,
                                Blocks.STRIPPED_OAK_LOG.defaultBlockState());
                    }
                    box(6, y + 4, 14, 13, y + 4, 14,
                            Blocks.OAK_SLAB.defaultBlockState());
                    desk(8, y, 12, Direction.NORTH);
                }
                case HOTEL -> {
                    // Hotel pavilion: a walled room over x 9..14, z 3..7 with its door in the west
                    // wall at z 5.
                    roofRoom(y, 9, 3, 14, 7, Blocks.SMOOTH_STONE);
                    door(9, y + 1, 5, Direction.EAST, false);
                    set(12, y + 1, 4, Blocks.BARREL);
                    set(13, y + 1, 4, Blocks.LOOM);
                    box(11, y + 1, 12, 13, y + 1, 12,
                            seating(Blocks.OAK_STAIRS, Direction.NORTH));
                }
                case LIBRARY -> {
                    // Library skylight: a log frame over x 10..13, z 3..7 with glass at +2. The
                    // box below then removes the deck and the top storey's ceiling slab under x
                    // 11..12, z 4..6, opening that storey beneath the glass.
                    for (int x = 10; x <= 13; x++) {
                        for (int z = 3; z <= 7; z++) {
                            boolean edge = x == 10 || x == 13 || z == 3 || z == 7;
                            set(x, y + 1, z, edge
                                    ? Blocks.STRIPPED_OAK_LOG.defaultBlockState()
                                    : AIR);
                            set(x, y + 2, z, edge ? Blocks.OAK_SLAB : Blocks.GLASS);
                        }
                    }
                    box(11, y - 1, 4, 12, y + 1, 6, AIR);
                    desk(11, y, 12, Direction.NORTH);
                    set(14, y + 1, 12, Blocks.LECTERN);
                }
                case RESTAURANT -> {
                    // Restaurant terrace: two tables, a pergola of logs and planks along x 14, and
                    // a stone brick stack at x 6..7 on z 14 topped with iron bars.
                    table(11, y, 6);
                    table(11, y, 11);
                    for (int z : new int[] {3, 14}) {
                        box(14, y + 1, z, 14, y + 3, z,
                                Blocks.STRIPPED_OAK_LOG.defaultBlockState());
                    }
                    box(14, y + 4, 3, 14, y + 4, 14, Blocks.OAK_PLANKS.defaultBlockState());
                    box(6, y + 1, 14, 7, y + 3, 14, Blocks.STONE_BRICKS.defaultBlockState());
                    set(6, y + 4, 14, Blocks.IRON_BARS);
                    set(7, y + 4, 14, Blocks.IRON_BARS);
                }
                case BARRACKS -> {
                    // Barracks: a walled room over x 1..5, z 2..10 encloses the top of the stair
                    // flight and its landing at z 8. Its door is in the east wall at z 8, in line
                    // with the x 5 doors below.
                    roofRoom(y, 1, 2, 5, 10, Blocks.SMOOTH_STONE);
                    door(5, y + 1, 8, Direction.EAST, false);
                    box(10, y + 1, 12, 13, y + 1, 14, Blocks.POLISHED_ANDESITE.defaultBlockState());
                    set(11, y + 2, 13, Blocks.IRON_TRAPDOOR);
                }
                case HALL -> {
                    // Stepped front parapet on z 1..2: step 0 spans x 2..14 at +1, step 1 spans x
                    // 4..12 at +2, and step 2 spans x 6..10 at +3.
                    for (int step = 0; step < 3; step++) {
                        int edge = 2 + step * 2;
                        box(edge, y + 1 + step, 1, 16 - edge, y + 1 + step, 2,
                                Blocks.STONE_BRICKS.defaultBlockState());
                    }
                    for (int x : new int[] {6, 10}) {
                        set(x, y + 4, 2, Blocks.CHISELED_STONE_BRICKS);
                    }
                    desk(11, y, 12, Direction.NORTH);
                }
                default -> throw new IllegalStateException();
            }
        }

        /**
         * Walls of the given block on the footprint's edge from +1 to +3, air inside, and a slab
         * over the whole footprint at +4.
         */
        void roofRoom(int y, int x0, int z0, int x1, int z1, Block wall) {
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                    for (int up = 1; up <= 3; up++) {
                        set(x, y + up, z, edge ? wall.defaultBlockState() : AIR);
                    }
                    set(x, y + 4, z, Blocks.STONE_BRICK_SLAB.defaultBlockState());
                }
            }
        }

        /**
         * A row of four stone bricks along x, with the middle two replaced by dirt and a daisy and
         * a cornflower set on them.
         */
        void roofPlanter(int x, int y, int z) {
            for (int dx = 0; dx <= 3; dx++) {
                set(x + dx, y + 1, z, Blocks.STONE_BRICKS);
            }
            set(x + 1, y + 1, z, Blocks.DIRT);
            set(x + 2, y + 1, z, Blocks.DIRT);
            set(x + 1, y + 2, z, Blocks.OXEYE_DAISY);
            set(x + 2, y + 2, z, Blocks.CORNFLOWER);
        }

        /**
         * Both halves share the same facing and hinge and are written closed and unpowered; the
         * upper half goes one block above y.
         */
        void door(int x, int y, int z, Direction facing, boolean rightHinge) {
            BlockState state = facing(Blocks.OAK_DOOR, facing)
                    .setValue(BlockStateProperties.DOOR_HINGE,
                            rightHinge ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT)
                    .setValue(BlockStateProperties.OPEN, false)
                    .setValue(BlockStateProperties.POWERED, false);
            set(x, y, z, state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF,
                    DoubleBlockHalf.LOWER));
            set(x, y + 1, z, state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF,
                    DoubleBlockHalf.UPPER));
        }

        /** Bed with its head toward {@code facing} and a three-wide wall behind the head. */
        void anchoredBed(int x, int y, int z, Direction facing) {
            BlockState state = facing(Blocks.BED.white(), facing);
            set(x, y, z, state.setValue(BlockStateProperties.BED_PART, BedPart.FOOT));
            set(x + facing.getStepX(), y, z + facing.getStepZ(),
                    state.setValue(BlockStateProperties.BED_PART, BedPart.HEAD));
            // The backing wall stands two blocks past the foot along facing, spreads one block to
            // each side along the clockwise direction, and rises four blocks from the bed's level.
            // Example: facing south at (14, z 5) puts the head at z 6 and the wall at z 7 over x
            // 13..15.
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
         * y is the floor level. The table is a fence post with a pressure plate on top, with a
         * seat on each x side looking in toward it.
         */
        void table(int x, int y, int z) {
            set(x, y + 1, z, Blocks.OAK_FENCE);
            set(x, y + 2, z, Blocks.OAK_PRESSURE_PLATE);
            seat(x - 1, y + 1, z, Direction.EAST);
            seat(x + 1, y + 1, z, Direction.WEST);
        }

        /**
         * Like table, but with one seat on approachSide looking back at the desk; desk(12, y, 5,
         * SOUTH) puts the seat at (12, y + 1, 6) looking north.
         */
        void desk(int x, int y, int z, Direction approachSide) {
            set(x, y + 1, z, Blocks.OAK_FENCE);
            set(x, y + 2, z, Blocks.OAK_PRESSURE_PLATE);
            seat(x + approachSide.getStepX(), y + 1, z + approachSide.getStepZ(),
                    approachSide.getOpposite());
        }

        /**
         * y here is the seat's absolute height, unlike in table and desk.
         */
        void seat(int x, int y, int z, Direction lookingToward) {
            set(x, y, z, seating(Blocks.OAK_STAIRS, lookingToward));
        }

        /**
         * The stair's facing is set opposite the view, so its high back stands behind the sitter.
         */
        BlockState seating(Block stair, Direction lookingToward) {
            return facing(stair, lookingToward.getOpposite());
        }

        BlockState rail(boolean eastWest) {
            return connected(Blocks.IRON_BARS, eastWest);
        }

        BlockState pane(boolean eastWest) {
            return connected(Blocks.GLASS_PANE, eastWest);
        }

        /**
         * Joins two opposite sides: east and west when eastWest is true, north and south
         * otherwise. set then passes the state through rotate with the building's rotation.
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
