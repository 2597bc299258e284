/*
 * Builds the interior of a 17x17 city building of two or more storeys into a BlockWriter, and
 * lists named room points for the same layout. Both public entry points run validate first. rooms
 * works from fixed local coordinates, while render uses a private Building that writes, in order,
 * the foundation, shell, each floor's partitions and furniture, stairs, entrance, roof and a loot
 * chest. The order matters because later steps overwrite or cut into earlier ones. Every position
 * is laid out on an unrotated plot with the entrance side at z 0 and goes through rx and rz, and
 * Building.set also rotates the block state, so one layout serves every facing.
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

public final class LostCityInteriors15 {
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState SMOOTH = Blocks.SMOOTH_STONE.defaultBlockState();
    private static final BlockState WOOD = Blocks.DARK_OAK_PLANKS.defaultBlockState();
    private static final BlockState TILE = Blocks.POLISHED_ANDESITE.defaultBlockState();
    /**
     * Height of one storey: floor n has its plate at y 5n, walls on y 5n+1..5n+4 and a top-half
     * slab ceiling at 5n+4. With three floors the roof plate is at y 15.
     */
    private static final int STOREY = 5;

    private LostCityInteriors15() {
    }

    /**
     * One named point of the layout. Per-floor names carry a floor_N/ prefix, x and z are already
     * turned to the parcel's facing, and y is left as it is.
     */
    public record Room(String name, int x, int y, int z) {
    }

    /**
     * Nothing is written if validate rejects the parcel. A building kind with no furnishing case
     * throws only after the shell and floor 0's partitions are already in output.
     */
    public static void render(LostCityPlan.Parcel parcel, LostCityRenderer.BlockWriter output) {
        validate(parcel);
        new Building(parcel, output).render();
    }

    /**
     * Rooms come in a fixed order: entrance and vestibule, then for each floor the corridor, stair
     * landing, front room and back rooms, then the roof. Each point sits on the first air layer
     * above its floor plate.
     */
    public static List<Room> rooms(LostCityPlan.Parcel parcel) {
        validate(parcel);
        List<Room> result = new ArrayList<>();
        add(result, parcel, "street_entrance", 8, 1, 0);
        add(result, parcel, "vestibule", 8, 1, 3);
        for (int floor = 0; floor < parcel.floors(); floor++) {
            // Example: floor 2 gives y 11, one block above the plate at 10.
            int y = floor * STOREY + 1;
            String prefix = "floor_" + floor + "/";
            add(result, parcel, prefix + "corridor", 8, y, 8);
            add(result, parcel, prefix + "stair_landing", 4, y, 8);
            // Only the six interior kinds are named, so any other building kind throws here before
            // a list is returned.
            String front = switch (parcel.kind()) {
                case APARTMENT -> "kitchen_dining";
                case HOTEL -> floor == 0 ? "reception" : "guest_suite";
                case LIBRARY -> "book_stacks";
                case RESTAURANT -> "dining_room";
                case BARRACKS -> "dormitory";
                case HALL -> floor == 0 ? "ticket_office" : "administration";
                default -> throw new IllegalArgumentException("Not an interior kind");
            };
            add(result, parcel, prefix + front, 11, y, 6);
            // Hotel upper floors also list a bathroom point at (12, y, 3), inside the z 2..3 cell
            // that guestSuite walls off.
            if (parcel.kind() == LostCityPlan.Kind.HOTEL && floor > 0) {
                add(result, parcel, prefix + "suite_bathroom", 12, y, 3);
            }
            // On hall floors 0 and 1, shell cuts a two-storey space at the back. These floors list
            // auditorium and stage below and a gallery above instead of two back rooms. From floor
            // 2 the hall takes the meeting_room defaults.
            if (parcel.kind() == LostCityPlan.Kind.HALL && floor < 2) {
                if (floor == 0) {
                    add(result, parcel, prefix + "auditorium", 8, y, 11);
                    // The stage point is one block up (y 2 on floor 0) because the auditorium's
                    // wood platform fills y 1 at z 13..14.
                    add(result, parcel, prefix + "stage", 9, y + 1, 13);
                } else {
                    add(result, parcel, prefix + "gallery", 8, y, 10);
                }
            } else {
                String west = switch (parcel.kind()) {
                    case APARTMENT -> "bedroom";
                    case RESTAURANT -> "washrooms";
                    case BARRACKS -> "washrooms";
                    case HOTEL -> floor == 0 ? "lounge" : "bedroom";
                    case LIBRARY -> "reading_room";
                    default -> "meeting_room";
                };
                String east = switch (parcel.kind()) {
                    case APARTMENT -> "bathroom";
                    case RESTAURANT -> "kitchen";
                    case BARRACKS -> "equipment_store";
                    case HOTEL -> floor == 0 ? "laundry" : "guest_room";
                    case LIBRARY -> "archive";
                    default -> "meeting_room_east";
                };
                add(result, parcel, prefix + west, 5, y, 12);
                add(result, parcel, prefix + east, 11, y, 12);
                if (parcel.kind() == LostCityPlan.Kind.APARTMENT) {
                    add(result, parcel, prefix + "bathroom_cubicle", 12, y, 14);
                }
                if (parcel.kind() == LostCityPlan.Kind.RESTAURANT || parcel.kind() == LostCityPlan.Kind.BARRACKS) {
                    add(result, parcel, prefix + "washroom_cubicle", 3, y, 14);
                }
            }
        }
        // The roof point is one above the roof plate, for example y 16 for three floors.
        add(result, parcel, "roof", 8, parcel.floors() * STOREY + 1, 8);
        // List.copyOf returns an unmodifiable list, so callers cannot change the result.
        return List.copyOf(result);
    }

    private static void validate(LostCityPlan.Parcel parcel) {
        // Width and depth must be exactly 17 because rx and rz mirror around 16 and every layout
        // coordinate lies in 0..16. At least two floors are required.
        if (!parcel.kind().building() || parcel.width() != 17 || parcel.depth() != 17 || parcel.floors() < 2) {
            throw new IllegalArgumentException("Generation-15 interiors require a 17x17 building with 2..5 floors");
        }
    }

    /**
     * Room points are stored in rotated coordinates, so they line up with the blocks Building.set
     * writes for the same local point.
     */
    private static void add(List<Room> result, LostCityPlan.Parcel parcel, String name, int x, int y, int z) {
        result.add(new Room(name, rx(x, z, parcel.facing()), y, rz(x, z, parcel.facing())));
    }

    // Rotates a local plot coordinate to the parcel's facing (quarter turns on the 17x17 plot).
    private static int rx(int x, int z, int facing) {
        // Example: local (8, 0) becomes (16, 8) with facing 1 and (8, 16) with facing 2. Any
        // facing outside 0..2 takes the last case.
        return switch (facing) {
            case 0 -> x;
            case 1 -> 16 - z;
            case 2 -> 16 - x;
            default -> z;
        };
    }

    /**
     * Paired with rx. For facing 1 the local x axis becomes the output z axis, so a step east in
     * the layout is a step toward +z in the output.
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
     * Holds the parcel, the writer and the block-state rotation for one render call. Every helper
     * takes layout coordinates and writes through set, except the loot chest, which render places
     * through output.chest.
     */
    private static final class Building {
        final LostCityPlan.Parcel parcel;
        final LostCityRenderer.BlockWriter output;
        final Rotation rotation;

        Building(LostCityPlan.Parcel parcel, LostCityRenderer.BlockWriter output) {
            this.parcel = parcel;
            this.output = output;
            // Matches rx and rz. With facing 1, local east becomes +z, and CLOCKWISE_90 likewise
            // turns an EAST-facing state to SOUTH. Stairs, doors and beds therefore keep the same
            // direction relative to the walls on every facing.
            this.rotation = switch (parcel.facing()) {
                case 0 -> Rotation.NONE;
                case 1 -> Rotation.CLOCKWISE_90;
                case 2 -> Rotation.CLOCKWISE_180;
                default -> Rotation.COUNTERCLOCKWISE_90;
            };
        }

        /**
         * Every block write passes through here, so the position and the directional properties
         * are both turned by the parcel's facing.
         */
        void set(int x, int y, int z, BlockState state) {
            output.set(rx(x, z, parcel.facing()), y, rz(x, z, parcel.facing()), state.rotate(rotation));
        }

        void set(int x, int y, int z, Block block) {
            set(x, y, z, block.defaultBlockState());
        }

        void box(int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
            // Bounds are inclusive at both ends. A range whose end is below its start, on any
            // axis, writes nothing.
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) for (int y = y0; y <= y1; y++) set(x, y, z, state);
        }

        BlockState facing(Block block, Direction direction) {
            return block.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, direction);
        }

        /**
         * Masonry and rolls receive only the parcel seed and the given coordinates, so the same
         * parcel always passes the same inputs to LostCityPalette.
         */
        BlockState brick(int x, int y, int z) {
            return LostCityPalette.masonry(parcel.seed(), x, y, z);
        }

        int roll(int x, int y, int z, int bound) {
            return LostCityPalette.roll(parcel.seed(), x, y, z, bound);
        }

        void render() {
            // The foundation, ground plate and a full clear of y 1..roof+4 go first. The shell
            // then lays floors and walls, and partitions and furniture follow. stairs runs after
            // them so its air cuts through the ceilings and plates above each flight. entrance
            // then opens the z 0..1 front.
            int roof = parcel.floors() * STOREY;
            box(0, -parcel.foundationDepth(), 0, 16, -1, 16, STONE);
            box(0, 0, 0, 16, 0, 16, SMOOTH);
            box(0, 1, 0, 16, roof + 4, 16, AIR);
            shell(roof);
            for (int floor = 0; floor < parcel.floors(); floor++) {
                partitions(floor);
                furnishings(floor);
            }
            stairs();
            entrance();
            roof(roof);
            // The loot spot is on the ground floor at x 14: z 14 in the back-east room, or z 6 for
            // a hall.
            int lootX = 14;
            int lootZ = parcel.kind() == LostCityPlan.Kind.HALL ? 6 : 14;
            // Clears y 2..3 above the chest spot, removing what furnishing stacked there, such as
            // a bookshelf column, barrels or a shelf slab.
            box(lootX, 2, lootZ, lootX, 3, lootZ, AIR);
            ResourceKey<LootTable> table = switch (parcel.kind()) {
                case LIBRARY, HALL -> BuiltInLootTables.VILLAGE_CARTOGRAPHER;
                case RESTAURANT -> BuiltInLootTables.VILLAGE_BUTCHER;
                case BARRACKS -> BuiltInLootTables.VILLAGE_FLETCHER;
                default -> BuiltInLootTables.VILLAGE_PLAINS_HOUSE;
            };
            // The chest seed XORs the parcel seed with a fixed constant and the kind's ordinal.
            // Two parcels with the same seed but different kinds therefore get different chest
            // seeds.
            output.chest(rx(lootX, lootZ, parcel.facing()), 1, rz(lootX, lootZ, parcel.facing()), table, parcel.seed() ^ 0x15c17a7eL ^ parcel.kind().ordinal());
        }

        void shell(int roof) {
            // Makes one extra pass at floor == floors to lay the roof plate in smooth stone. Every
            // other pass lays that storey's floor in the kind's material and builds its ceiling
            // and walls.
            for (int floor = 0; floor <= parcel.floors(); floor++) {
                int base = floor * STOREY;
                box(1, base, 1, 15, base, 15, floor == parcel.floors() ? SMOOTH : floorMaterial());
                if (floor == parcel.floors()) continue;
                // Ceiling slabs cover only x and z 2..14, one block short of the walls, whose
                // layer 4 facade band fills the edge.
                box(2, base + 4, 2, 14, base + 4, 14, Blocks.SMOOTH_STONE_SLAB.defaultBlockState()
                        .setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP));
                // The z 1 and z 15 walls pass eastWest true so their panes and bars join along x,
                // and the x walls join along z. Corners are written twice, but horizontal 1 and 15
                // are columns either way, so the result is the same.
                for (int y = 1; y <= 4; y++) {
                    for (int horizontal = 1; horizontal <= 15; horizontal++) {
                        facade(horizontal, base + y, 1, horizontal, y, true);
                        facade(horizontal, base + y, 15, horizontal, y, true);
                        facade(1, base + y, horizontal, horizontal, y, false);
                        facade(15, base + y, horizontal, horizontal, y, false);
                    }
                }
                // Redraws the plate's outer ring at y base in smooth stone over the floor material
                // just laid, so the edge under the walls is stone on every level.
                for (int n = 1; n <= 15; n++) {
                    set(n, base, 1, SMOOTH); set(n, base, 15, SMOOTH);
                    set(1, base, n, SMOOTH); set(15, base, n, SMOOTH);
                }
                // These trims all sit at z 0, outside the z 1 facade. Hotel and library get smooth
                // stone columns at x 3 and 13 through each storey, apartments a stone slab row at
                // x 11..14, and restaurants a dark oak slab row at x 10..14 on layer 4.
                if (parcel.kind() == LostCityPlan.Kind.HOTEL || parcel.kind() == LostCityPlan.Kind.LIBRARY) {
                    for (int x : new int[] {3, 13}) for (int y = 0; y <= 4; y++) set(x, base + y, 0, SMOOTH);
                }
                if (parcel.kind() == LostCityPlan.Kind.APARTMENT) for (int x = 11; x <= 14; x++) set(x, base + 1, 0, Blocks.SMOOTH_STONE_SLAB);
                if (parcel.kind() == LostCityPlan.Kind.RESTAURANT) box(10, base + 4, 0, 14, base + 4, 0, Blocks.DARK_OAK_SLAB.defaultBlockState());
            }
            // Removes floor 0's ceiling slabs and floor 1's plate over x 3..13, z 11..14 (y 4..5),
            // opening a two-storey space. Iron bars at y 6 run along z 11 and down the x 3 and x
            // 13 columns.
            if (parcel.kind() == LostCityPlan.Kind.HALL) {
                box(3, 4, 11, 13, 5, 14, AIR);
                for (int x = 3; x <= 13; x++) set(x, 6, 11, rail(true));
                for (int z = 12; z <= 14; z++) { set(3, 6, z, rail(false)); set(13, 6, z, rail(false)); }
            }
        }

        BlockState floorMaterial() {
            return switch (parcel.kind()) {
                case APARTMENT, HOTEL, LIBRARY -> WOOD;
                case RESTAURANT, BARRACKS -> TILE;
                default -> SMOOTH;
            };
        }

        /**
         * Picks one wall block from its place along the wall (horizontal 1..15) and its layer in
         * the storey (withinFloor 1..4). Columns at 1, 6, 10 and 15 run full height. Window rows
         * fill layers 2 and 3, plus layer 1 for library, restaurant and hall. Everything else is
         * masonry, with a smooth band on layer 4.
         */
        void facade(int x, int y, int z, int horizontal, int withinFloor, boolean eastWest) {
            boolean column = horizontal == 1 || horizontal == 6 || horizontal == 10 || horizontal == 15;
            boolean window = !column && (withinFloor == 2 || withinFloor == 3
                || (withinFloor == 1 && (parcel.kind() == LostCityPlan.Kind.LIBRARY
                || parcel.kind() == LostCityPlan.Kind.RESTAURANT || parcel.kind() == LostCityPlan.Kind.HALL)));
            if (column) {
                set(x, y, z, parcel.kind() == LostCityPlan.Kind.BARRACKS ? brick(x, y, z) : STONE);
            } else if (window) {
                // Roughly one window in thirteen is left broken open.
                if (roll(x, y / STOREY, z, 13) == 0) return;
                set(x, y, z, parcel.kind() == LostCityPlan.Kind.BARRACKS ? rail(eastWest) : pane(eastWest));
            } else {
                set(x, y, z, withinFloor == 4 ? SMOOTH : brick(x, y, z));
            }
        }

        /**
         * Builds one storey's fixed walls, each drawn before its door so the door fills the gap. A
         * wall at x 5 closes off the stair side, with a door at z 8. An L-shaped wall along x 10
         * and z 7 encloses the front-east room, with a door at z 6. A full smooth block replaces
         * the ceiling slab at (8, y+4, 8) so the corridor lantern can hang below it.
         */
        void partitions(int floor) {
            int y = floor * STOREY;
            box(5, y + 1, 2, 5, y + 4, 9, SMOOTH); door(5, y + 1, 8, Direction.WEST, false);
            box(10, y + 1, 2, 10, y + 4, 7, SMOOTH); box(10, y + 1, 7, 14, y + 4, 7, SMOOTH); door(10, y + 1, 6, Direction.EAST, false);
            // Floor 0 only: a vestibule wall at z 4 behind the entrance, with its door at x 8 in
            // line with the entrance path.
            if (floor == 0) { box(6, 1, 4, 9, 4, 4, SMOOTH); door(8, 1, 4, Direction.SOUTH, false); }
            if (parcel.kind() == LostCityPlan.Kind.HALL && floor < 2) {
                // The hall's floor 0 gets one wall across z 10 with a double door at x 7..8 into
                // the auditorium. Its floor 1 gets no back walls at all.
                if (floor == 0) { box(2, 1, 10, 14, 4, 10, SMOOTH); door(7, 1, 10, Direction.SOUTH, true); door(8, 1, 10, Direction.SOUTH, false); }
            } else {
                // Other storeys get two back rooms behind z 10, west (x 2..6) and east (x 10..14),
                // each with a side door at z 12.
                box(2, y + 1, 10, 6, y + 4, 10, SMOOTH); box(6, y + 1, 10, 6, y + 4, 14, SMOOTH);
                box(10, y + 1, 10, 14, y + 4, 10, SMOOTH); box(10, y + 1, 10, 10, y + 4, 14, SMOOTH);
                door(6, y + 1, 12, Direction.WEST, false); door(10, y + 1, 12, Direction.EAST, false);
            }
            set(8, y + 4, 8, SMOOTH);
            set(8, y + 3, 8, Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true));
            if (parcel.kind() == LostCityPlan.Kind.HALL && floor == 0) set(14, y + 3, 14, Blocks.COBWEB);
            else set(9, y + 3, 13, Blocks.COBWEB);
            set(14, y + 3, 6, Blocks.COBWEB);
        }

        /**
         * Each kind furnishes the rooms that partitions made. Hotel floor 0 gets reception, lounge
         * and laundry, and upper floors a partitioned suite and two bedrooms. The hall gets a
         * reception on every floor, the auditorium on floor 0, nothing more on floor 1 and two
         * reading rooms from floor 2.
         */
        void furnishings(int floor) {
            int y = floor * STOREY;
            switch (parcel.kind()) {
                case APARTMENT -> { kitchen(y, true); bedroom(y, false); washroom(y, true); }
                case HOTEL -> {
                    if (floor == 0) { reception(y); lounge(y, false); laundry(y); }
                    else { guestSuite(y); bedroom(y, false); bedroom(y, true); }
                }
                case LIBRARY -> {
                    box(14, y + 1, 2, 14, y + 3, 6, Blocks.BOOKSHELF.defaultBlockState()); box(12, y + 1, 2, 12, y + 2, 3, Blocks.BOOKSHELF.defaultBlockState());
                    desk(12, y, 5, Direction.SOUTH); readingRoom(y, false);
                    box(12, y + 1, 14, 14, y + 3, 14, Blocks.BOOKSHELF.defaultBlockState()); box(14, y + 1, 11, 14, y + 2, 12, Blocks.BARREL.defaultBlockState());
                    set(12, y + 1, 11, facing(Blocks.LECTERN, Direction.SOUTH));
                }
                case RESTAURANT -> { table(13, y, 3); table(13, y, 5); set(11, y + 1, 2, Blocks.POTTED_DEAD_BUSH); kitchen(y, false); washroom(y, false); }
                case BARRACKS -> { bed(12, y + 1, 3, Direction.SOUTH); bed(14, y + 1, 3, Direction.SOUTH); set(11, y + 1, 2, Blocks.BARREL); set(13, y + 1, 2, Blocks.BARREL); seat(13, y + 1, 6, Direction.NORTH); washroom(y, false); box(12, y + 1, 14, 14, y + 2, 14, Blocks.BARREL.defaultBlockState()); set(14, y + 1, 11, Blocks.FLETCHING_TABLE); set(12, y + 1, 11, Blocks.GRINDSTONE); }
                case HALL -> { reception(y); if (floor == 0) auditorium(); else if (floor >= 2) { readingRoom(y, false); readingRoom(y, true); } }
                default -> throw new IllegalArgumentException("Not an interior kind");
            }
        }

        /**
         * Puts the appliance row at x 11..14 on the front wall (z 2, facing south) or the back
         * wall (z 14, facing north), with a smooth shelf at y+3 and a trapdoor above the smoker. A
         * front kitchen adds a table at z 5; a back one adds a counter, pot and crafting table at
         * z 11.
         */
        void kitchen(int y, boolean front) {
            int z = front ? 2 : 14; Direction face = front ? Direction.SOUTH : Direction.NORTH;
            set(11, y + 1, z, facing(Blocks.FURNACE, face)); set(12, y + 1, z, Blocks.WATER_CAULDRON.defaultBlockState().setValue(BlockStateProperties.LEVEL_CAULDRON, 2));
            set(13, y + 1, z, facing(Blocks.SMOKER, face)); set(14, y + 1, z, Blocks.BARREL); box(11, y + 3, z, 14, y + 3, z, SMOOTH);
            set(13, y + 2, z, Blocks.IRON_TRAPDOOR); if (front) table(13, y, 5); else { set(14, y + 1, 11, SMOOTH); set(14, y + 2, 11, Blocks.FLOWER_POT); set(12, y + 1, 11, Blocks.CRAFTING_TABLE); }
            // Relays the floor plate under the row in stripes by x parity: x 12 and 14 smooth
            // stone, x 11 and 13 polished andesite.
            for (int x = 11; x <= 14; x++) set(x, y, z, (x & 1) == 0 ? SMOOTH : TILE);
        }

        /**
         * The bed foot is at z 12 and its head at z 13, with a barrel and pot beside the head. A
         * desk at z 11 gets its seat at z 12 and a bookshelf goes in the z 14 corner. The east
         * side uses x 12..14, the west x 2..3.
         */
        void bedroom(int y, boolean east) {
            int x = east ? 13 : 2; bed(x, y + 1, 12, Direction.SOUTH); set(x + 1, y + 1, 13, Blocks.BARREL); set(x + 1, y + 2, 13, Blocks.FLOWER_POT);
            int deskX = east ? 12 : 3; desk(deskX, y, 11, Direction.SOUTH); set(east ? 14 : 2, y + 1, 14, Blocks.BOOKSHELF);
        }

        /**
         * Walls off z 2..3 of the front-east room with a wall at z 4 and a door at x 12, then puts
         * a cauldron, stair seat and trapdoor in that cell. The bed runs from z 5 to z 6 at x 14,
         * just inside the z 7 wall.
         */
        void guestSuite(int y) {
            box(11, y + 1, 4, 14, y + 4, 4, SMOOTH); door(12, y + 1, 4, Direction.NORTH, false); bed(14, y + 1, 5, Direction.SOUTH); set(11, y + 1, 5, Blocks.BARREL); set(11, y + 2, 5, Blocks.FLOWER_POT);
            set(14, y + 1, 2, Blocks.WATER_CAULDRON.defaultBlockState().setValue(BlockStateProperties.LEVEL_CAULDRON, 2)); set(13, y + 1, 2, seating(Blocks.POLISHED_ANDESITE_STAIRS, Direction.SOUTH)); set(13, y + 2, 2, Blocks.IRON_TRAPDOOR);
            // x + z & 1 parses as (x + z) & 1, which gives a checkerboard: (11, 2) is odd and gets
            // andesite, (11, 3) is even and gets smooth stone.
            for (int x = 11; x <= 14; x++) for (int z = 2; z <= 3; z++) set(x, y, z, (x + z & 1) == 0 ? SMOOTH : TILE);
        }

        /**
         * A cubicle in the back room: a three-high wall at z 13 from left to left+2 with a door at
         * doorX, a stair seat and cauldron behind it at z 14, and a cauldron and pot at z 11.
         */
        void washroom(int y, boolean east) {
            int left = east ? 11 : 2; int doorX = east ? 12 : 3;
            box(left, y + 1, 13, left + 2, y + 3, 13, SMOOTH); door(doorX, y + 1, 13, Direction.SOUTH, false);
            set(left, y + 1, 14, seating(Blocks.POLISHED_ANDESITE_STAIRS, Direction.EAST)); set(left, y + 2, 14, Blocks.IRON_TRAPDOOR);
            set(left + 2, y + 1, 14, Blocks.WATER_CAULDRON.defaultBlockState().setValue(BlockStateProperties.LEVEL_CAULDRON, 2)); set(left, y + 1, 11, Blocks.CAULDRON); set(left + 2, y + 1, 11, SMOOTH); set(left + 2, y + 2, 11, Blocks.FLOWER_POT);
            // The checkerboard runs to left+3, one column past the cubicle wall, so it covers x
            // 11..14 on the east side and x 2..5 on the west.
            for (int x = left; x <= left + 3; x++) for (int z = 11; z <= 14; z++) set(x, y, z, (x + z & 1) == 0 ? SMOOTH : TILE);
        }

        /**
         * A wood counter along z 5 at x 12..14 and a desk at (12, 3) whose seat lands at (12, 4).
         * Used on hotel floor 0 and every hall floor.
         */
        void reception(int y) {
            box(12, y + 1, 5, 14, y + 1, 5, WOOD); set(13, y + 2, 5, Blocks.FLOWER_POT); set(14, y + 1, 2, Blocks.BOOKSHELF); set(14, y + 2, 2, Blocks.BARREL);
            desk(12, y, 3, Direction.SOUTH); set(11, y + 1, 2, Blocks.POTTED_DEAD_BUSH);
        }

        void laundry(int y) {
            // The two cauldrons get different water levels: 1 at z 11 and 2 at z 12.
            for (int z = 11; z <= 12; z++) set(14, y + 1, z, Blocks.WATER_CAULDRON.defaultBlockState().setValue(BlockStateProperties.LEVEL_CAULDRON, z == 11 ? 1 : 2));
            box(12, y + 1, 14, 14, y + 1, 14, Blocks.BARREL.defaultBlockState()); box(12, y + 3, 14, 14, y + 3, 14, Blocks.DARK_OAK_SLAB.defaultBlockState()); set(12, y + 1, 11, Blocks.LOOM);
        }

        void lounge(int y, boolean east) {
            // Three seats at z 14 look north toward a desk at z 11, whose own seat lands at z 12.
            int start = east ? 11 : 2; box(start, y + 1, 14, start + 2, y + 1, 14, seating(Blocks.DARK_OAK_STAIRS, Direction.NORTH)); desk(start + 1, y, 11, Direction.SOUTH); set(start, y + 1, 12, Blocks.BOOKSHELF);
        }

        void readingRoom(int y, boolean east) {
            // left 2 or 11 picks the west or east back room. The desk sits at z 12 with its seat
            // at z 13, a two-high bookshelf row fills z 14, and a lectern stands at z 11.
            int left = east ? 11 : 2; desk(left + 1, y, 12, Direction.SOUTH); box(left, y + 1, 14, left + 2, y + 2, 14, Blocks.BOOKSHELF.defaultBlockState()); set(left, y + 1, 11, facing(Blocks.LECTERN, Direction.SOUTH));
        }

        void auditorium() {
            // Floor 0 only. Seats at z 11 look south toward a wood platform over z 13..14, reached
            // by a stair at (8, 1, 12). A lectern at (8, 2, 14) faces north, and posts at x 3 and
            // 13 are topped by slabs at y 4.
            for (int x : new int[] {3, 4, 5, 11, 12, 13}) seat(x, 1, 11, Direction.SOUTH);
            box(3, 1, 13, 13, 1, 14, WOOD); set(8, 1, 12, facing(Blocks.DARK_OAK_STAIRS, Direction.SOUTH)); set(8, 2, 14, facing(Blocks.LECTERN, Direction.NORTH));
            for (int x : new int[] {3, 13}) { box(x, 2, 14, x, 3, 14, WOOD); set(x, 4, 14, Blocks.STONE_BRICK_SLAB); }
        }

        /**
         * Each flight climbs along x 2..3, one block per step, from z 3 at base+1 to z 7 at
         * base+5. It ends on a tile landing at x 2..4, z 8..9 on the next level. The air boxes cut
         * three blocks above every step and the landing through the slabs and plate above. The top
         * flight lands on the roof level.
         */
        void stairs() {
            for (int floor = 0; floor < parcel.floors(); floor++) {
                int base = floor * STOREY;
                for (int step = 1; step <= 5; step++) {
                    int z = step + 2; box(2, base + step, z, 3, base + step + 3, z, AIR);
                    for (int x = 2; x <= 3; x++) set(x, base + step, z, facing(Blocks.STONE_BRICK_STAIRS, Direction.SOUTH));
                }
                box(2, base + 5, 8, 4, base + 5, 9, TILE); box(2, base + 5 + 1, 8, 4, base + 5 + 3, 9, AIR);
            }
            // Then clears a one-wide aisle at x 4, z 2..9, three blocks high on every level
            // including the roof, beside each flight.
            for (int floor = 0; floor <= parcel.floors(); floor++) box(4, floor * STOREY + 1, 2, 4, floor * STOREY + 3, 9, AIR);
        }

        void entrance() {
            // Opens the front with stone jambs at x 6 and 9 on z 0 and a slab canopy over x 6..9,
            // z 0..1 at y 4.
            for (int x : new int[] {6, 9}) box(x, 1, 0, x, 3, 0, SMOOTH);
            box(6, 4, 0, 9, 4, 1, Blocks.STONE_BRICK_SLAB.defaultBlockState());
            // A tile path at y 0 runs from z 0 to the vestibule at z 3. A double door at x 7..8
            // replaces the z 1 facade, hinged right and left.
            box(7, 0, 0, 8, 0, 3, TILE); door(7, 1, 1, Direction.SOUTH, true); door(8, 1, 1, Direction.SOUTH, false);
            set(4, 1, 0, Blocks.POTTED_DEAD_BUSH); set(12, 1, 16, Blocks.COMPOSTER);
        }

        /**
         * Adds a parapet one block above the roof plate. Each block on the z 1 and z 15 edges is
         * left out on a roll of 0 of 9, while the x 1 and x 15 edges are always written. Those x
         * edges also cover n 1 and 15, so corners are always solid and gaps fall only at x 2..14.
         */
        void roof(int y) {
            for (int n = 1; n <= 15; n++) {
                if (roll(n, y, 1, 9) != 0) set(n, y + 1, 1, brick(n, y, 1));
                if (roll(n, y, 15, 9) != 0) set(n, y + 1, 15, brick(n, y, 15));
                set(1, y + 1, n, brick(1, y, n)); set(15, y + 1, n, brick(15, y, n));
            }
            // A 3x3 smooth stone block at x 11..13, z 11..13 with an iron trapdoor on top.
            box(11, y + 1, 11, 13, y + 1, 13, SMOOTH); set(12, y + 2, 12, Blocks.IRON_TRAPDOOR);
            set(6, y + 1, 13, Blocks.POTTED_DEAD_BUSH); set(14, y + 2, 14, Blocks.COBWEB);
        }

        void door(int x, int y, int z, Direction facing, boolean rightHinge) {
            // Both halves share facing, hinge and a closed, unpowered state. The lower half goes
            // at y and the upper at y+1.
            BlockState state = facing(Blocks.DARK_OAK_DOOR, facing).setValue(BlockStateProperties.DOOR_HINGE, rightHinge ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT)
                    .setValue(BlockStateProperties.OPEN, false).setValue(BlockStateProperties.POWERED, false);
            set(x, y, z, state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER));
            set(x, y + 1, z, state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
        }

        void bed(int x, int y, int z, Direction facing) {
            // The foot goes at (x, z) and the head one block along facing in layout coordinates,
            // both through set, so the pair stays joined after rotation. For example, SOUTH at z
            // 12 puts the head at z 13.
            BlockState state = facing(Blocks.BED.white(), facing);
            set(x, y, z, state.setValue(BlockStateProperties.BED_PART, BedPart.FOOT));
            set(x + facing.getStepX(), y, z + facing.getStepZ(), state.setValue(BlockStateProperties.BED_PART, BedPart.HEAD));
        }

        void table(int x, int y, int z) {
            set(x, y + 1, z, Blocks.DARK_OAK_FENCE); set(x, y + 2, z, Blocks.DARK_OAK_PRESSURE_PLATE);
            seat(x - 1, y + 1, z, Direction.EAST); seat(x + 1, y + 1, z, Direction.WEST);
        }

        void desk(int x, int y, int z, Direction approachSide) {
            set(x, y + 1, z, Blocks.DARK_OAK_FENCE); set(x, y + 2, z, Blocks.DARK_OAK_PRESSURE_PLATE);
            // The seat goes on the approachSide neighbour, looking back at the desk. For example,
            // approachSide SOUTH at (12, 11) puts a north-looking seat at (12, 12).
            seat(x + approachSide.getStepX(), y + 1, z + approachSide.getStepZ(), approachSide.getOpposite());
        }

        void seat(int x, int y, int z, Direction lookingToward) { set(x, y, z, seating(Blocks.DARK_OAK_STAIRS, lookingToward)); }
        /**
         * The stair's facing is set opposite to the direction the seat looks.
         */
        BlockState seating(Block stair, Direction lookingToward) { return facing(stair, lookingToward.getOpposite()); }
        BlockState rail(boolean eastWest) { return connected(Blocks.IRON_BARS, eastWest); }
        BlockState pane(boolean eastWest) { return connected(Blocks.GLASS_PANE, eastWest); }
        /**
         * eastWest true joins the block east and west for walls running along x; false joins north
         * and south. set's state rotation then turns these sides along with the block.
         */
        BlockState connected(Block block, boolean eastWest) {
            return block.defaultBlockState().setValue(BlockStateProperties.EAST, eastWest).setValue(BlockStateProperties.WEST, eastWest)
                    .setValue(BlockStateProperties.NORTH, !eastWest).setValue(BlockStateProperties.SOUTH, !eastWest);
        }
    }
}
