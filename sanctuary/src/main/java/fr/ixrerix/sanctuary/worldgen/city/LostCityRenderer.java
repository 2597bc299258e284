/*
 * Turns one planned parcel into block writes. render picks a drawing routine from parcel.kind()
 * and hands it to a Painter, which sends every placement through a BlockWriter. For building-like
 * kinds, including parking, pools, excavations and the three park variants, that writer is wrapped
 * so local coordinates and block facings are turned by parcel.facing(). Streets, bridges, plain
 * parks, plazas and markets write unturned. Chance choices come from LostCityPalette.roll, keyed
 * by the parcel seed and a position. Street heights are computed as surfaceY minus floorY, so y is
 * an offset from the parcel floor, with negative y reaching into the foundation.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Turns one {@link LostCityPlan.Parcel} into blocks.
 */
public final class LostCityRenderer {
    private static final BlockState AIR = LostCityPalette.AIR;
    private static final BlockState SMOOTH = LostCityPalette.SMOOTH;
    private static final BlockState STONE = LostCityPalette.STONE;
    private static final BlockState WOOD = Blocks.DARK_OAK_PLANKS.defaultBlockState();
    /**
     * Height of one storey. Slabs fall on multiples of 5, and window rows sit at offsets 2 and 3
     * inside each storey.
     */
    private static final int FLOOR_HEIGHT = 5;

    private LostCityRenderer() {
    }

    /**
     * Receives placements in parcel-local coordinates; chest places a loot container with a loot
     * table and a seed instead of a plain state.
     */
    public interface BlockWriter {
        void set(int x, int y, int z, BlockState state);

        void chest(int x, int y, int z, ResourceKey<LootTable> lootTable, long seed);
    }

    /**
     * The first switch only decides whether writes are rotated. The second dispatches to the
     * drawing routine. A kind listed in neither draws nothing. Pool and excavation can fall back
     * to park(), and they stay rotated when they do, while a plain PARK is drawn unrotated.
     */
    public static void render(final LostCityPlan.Parcel parcel, final BlockWriter target) {
        final boolean building = switch (parcel.kind()) {
            case APARTMENT, HOTEL, LIBRARY, RESTAURANT, BARRACKS, HALL, PARKING, EXCAVATION, POOL,
                 PARK_GARDEN, PARK_PLAYGROUND, PARK_MEMORIAL -> true;
            default -> false;
        };
        final var out = building ? rotated(target, parcel) : target;
        final var painter = new Painter(parcel, out);
        switch (parcel.kind()) {
            case APARTMENT, HOTEL, LIBRARY, RESTAURANT, BARRACKS, HALL -> painter.building();
            case PARKING -> painter.parking();
            case EXCAVATION -> painter.excavation();
            case POOL -> painter.pool();
            case PARK_GARDEN -> painter.garden();
            case PARK_PLAYGROUND -> painter.playground();
            case PARK_MEMORIAL -> painter.memorial();
            case STREET -> painter.street(false);
            case BRIDGE -> painter.street(true);
            case PARK -> painter.park();
            case PLAZA -> painter.plaza(false);
            case MARKET -> painter.plaza(true);
        }
    }

    /**
     * Facing 0 returns the writer itself, facings 1 to 3 wrap it, and any other value throws. The
     * wrapper remaps x and z; y is never changed. Facing 1 maps (x, z) to (width-1-z, x), so with
     * width 16 the local point (2, 5) lands at (10, 2). Facing 2 maps it to (width-1-x,
     * depth-1-z), and facing 3 maps it to (z, depth-1-x).
     */
    private static BlockWriter rotated(final BlockWriter target, final LostCityPlan.Parcel parcel) {
        if (parcel.facing() == 0) {
            return target;
        }
        final Rotation rotation = switch (parcel.facing()) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> throw new IllegalArgumentException("Invalid Lost City facing");
        };
        return new BlockWriter() {
            private int x(final int x, final int z) {
                return switch (parcel.facing()) {
                    case 1 -> parcel.width() - 1 - z;
                    case 2 -> parcel.width() - 1 - x;
                    default -> z;
                };
            }

            private int z(final int x, final int z) {
                return switch (parcel.facing()) {
                    case 1 -> x;
                    case 2 -> parcel.depth() - 1 - z;
                    default -> parcel.depth() - 1 - x;
                };
            }

            @Override
            public void set(final int x, final int y, final int z, final BlockState state) {
                // Each state is also rotated, so stairs, beds, panes and bars keep their
                // orientation relative to the parcel after the move.
                target.set(this.x(x, z), y, this.z(x, z), state.rotate(rotation));
            }

            @Override
            public void chest(
                    final int x, final int y, final int z, final ResourceKey<LootTable> lootTable, final long seed) {
                // Chests only get their position remapped. Their loot seed is passed through
                // unchanged.
                target.chest(this.x(x, z), y, this.z(x, z), lootTable, seed);
            }
        };
    }

    /**
     * Holds the parcel and the writer for one render. It caches width, depth and middle (width /
     * 2, so 16 gives 8 and 15 gives 7), and each drawing method builds on these.
     */
    private static final class Painter {
        private final LostCityPlan.Parcel parcel;
        private final BlockWriter target;
        private final int width;
        private final int depth;
        private final int middle;

        Painter(final LostCityPlan.Parcel parcel, final BlockWriter target) {
            this.parcel = parcel;
            this.target = target;
            this.width = parcel.width();
            this.depth = parcel.depth();
            this.middle = this.width / 2;
        }

        private void set(final int x, final int y, final int z, final BlockState state) {
            this.target.set(x, y, z, state);
        }

        private void set(final int x, final int y, final int z, final Block block) {
            this.set(x, y, z, block.defaultBlockState());
        }

        /**
         * Bounds are inclusive on every axis, so box(0,1,0,2,1,0) writes three blocks. When a
         * lower bound exceeds its upper bound, nothing is written.
         */
        private void box(final int x0, final int y0, final int z0, final int x1, final int y1, final int z1,
                final BlockState state) {
            for (int z = z0; z <= z1; z++) {
                for (int x = x0; x <= x1; x++) {
                    for (int y = y0; y <= y1; y++) {
                        this.set(x, y, z, state);
                    }
                }
            }
        }

        private int roll(final int x, final int y, final int z, final int bound) {
            return LostCityPalette.roll(this.parcel.seed(), x, y, z, bound);
        }

        private BlockState brick(final int x, final int y, final int z) {
            return LostCityPalette.masonry(this.parcel.seed(), x, y, z);
        }

        /**
         * Fills stone from -foundationDepth down to -1, then lays a smooth slab at y = 0. With a
         * foundation depth of 0 the stone box is empty, because y0 = 0 exceeds y1 = -1.
         */
        private void foundation() {
            this.box(0, -this.parcel.foundationDepth(), 0, this.width - 1, -1, this.depth - 1, STONE);
            this.box(0, 0, 0, this.width - 1, 0, this.depth - 1, SMOOTH);
        }

        /**
         * The street runs along its longer side. A square parcel gets eastWest = false, so 'along'
         * walks z. Each column follows the terrain at its own height.
         */
        private void street(final boolean bridge) {
            final boolean eastWest = this.width > this.depth;
            final int length = eastWest ? this.width : this.depth;
            final int breadth = eastWest ? this.depth : this.width;
            for (int along = 0; along < length; along++) {
                for (int across = 0; across < breadth; across++) {
                    final int x = eastWest ? along : across;
                    final int z = eastWest ? across : along;
                    final int y = this.parcel.surfaceY(x, z) - this.parcel.floorY();
                    if (!bridge) {
                        // Only non-bridge streets get stone below the surface, foundationDepth
                        // blocks deep.
                        for (int support = 1; support <= this.parcel.foundationDepth(); support++) {
                            this.set(x, y - support, z, STONE);
                        }
                    }
                    final boolean edge = across == 0 || across == breadth - 1;
                    this.set(x, y, z, edge ? SMOOTH : LostCityPalette.pavement(this.parcel.seed(), x, z));
                    // Clears five blocks above every surface cell, so terrain never covers the
                    // road.
                    for (int air = 1; air <= 5; air++) {
                        this.set(x, y + air, z, AIR);
                    }
                    if (bridge && edge) {
                        // Bridge rails connect along the street direction: east-west bars on an
                        // east-west street.
                        this.set(x, y + 1, z, bars(eastWest));
                    }
                    // Paints a dashed centre line: three on, four off, because floorMod(along, 7)
                    // < 3, and the first and last cells are skipped. With breadth 5 the line is at
                    // across = 2, and along values 1, 2, 7, 8, 9 turn smooth. On breadth 1 or 2
                    // the centre cell is an edge cell, so no line is drawn.
                    if (!edge && along > 0 && along < length - 1 && across == breadth / 2
                            && Math.floorMod(along, 7) < 3) {
                        this.set(x, y, z, SMOOTH);
                    }
                }
            }
        }

        /**
         * Builds the shell first, then furnishes each floor, then the staircase, then the entrance
         * and corridors. The later steps carve air through whatever the earlier ones placed, so
         * reordering them would leave furniture or slabs blocking the doorway and stairs.
         */
        private void building() {
            this.foundation();
            final int floors = this.parcel.floors();
            final int roof = floors * FLOOR_HEIGHT;
            // Clears the whole footprint up to two blocks above the roof before the shell is
            // drawn.
            this.box(0, 1, 0, this.width - 1, roof + 2, this.depth - 1, AIR);
            for (int y = 1; y <= roof; y++) {
                for (int z = 0; z < this.depth; z++) {
                    for (int x = 0; x < this.width; x++) {
                        final boolean wall = x == 0 || x == this.width - 1 || z == 0 || z == this.depth - 1;
                        final boolean slab = y % FLOOR_HEIGHT == 0;
                        // In a HALL, slabs below the roof are left out over x 4..width-5 and z
                        // 4..depth-5, so the interior rises open to the roof. The roof slab itself
                        // is always laid.
                        final boolean hallVoid = this.parcel.kind() == LostCityPlan.Kind.HALL
                                && y < roof && x > 3 && x < this.width - 4 && z > 3 && z < this.depth - 4;
                        if (slab && !hallVoid) {
                            this.set(x, y, z, wall || y == roof ? SMOOTH : WOOD);
                        } else if (wall) {
                            // Pillars stand every fourth block along each face. On the north and
                            // south faces x % 4 is tested; on the east and west faces z % 4 is
                            // tested.
                            final boolean pillar = (x % 4 == 0 && (z == 0 || z == this.depth - 1))
                                    || (z % 4 == 0 && (x == 0 || x == this.width - 1));
                            final boolean window = !pillar && (y % FLOOR_HEIGHT == 2 || y % FLOOR_HEIGHT == 3);
                            if (pillar) {
                                this.set(x, y, z, STONE);
                            } else if (window) {
                                // Passing y / FLOOR_HEIGHT instead of y gives both window rows of
                                // a storey (y 2 and 3 both give 0) the same roll arguments. A
                                // result of 0 leaves the opening empty.
                                if (this.roll(x, y / FLOOR_HEIGHT, z, 7) != 0) {
                                    // Panes on the north and south faces (z at an edge) connect
                                    // east-west. The others connect north-south.
                                    this.set(x, y, z, panes(z == 0 || z == this.depth - 1));
                                }
                            } else if (!this.damagedCorner(x, y, z, roof)) {
                                this.set(x, y, z, this.brick(x, y, z));
                            }
                        }
                    }
                }
            }
            // Parapet one block above the roof. Brick choice uses y = roof, and the back-east
            // corner can be skipped by damagedCorner.
            for (int x = 0; x < this.width; x++) {
                if (!this.damagedCorner(x, roof, 0, roof)) {
                    this.set(x, roof + 1, 0, this.brick(x, roof, 0));
                }
                if (!this.damagedCorner(x, roof, this.depth - 1, roof)) {
                    this.set(x, roof + 1, this.depth - 1, this.brick(x, roof, this.depth - 1));
                }
            }
            for (int z = 1; z < this.depth - 1; z++) {
                this.set(0, roof + 1, z, this.brick(0, roof, z));
                if (!this.damagedCorner(this.width - 1, roof, z, roof)) {
                    this.set(this.width - 1, roof + 1, z, this.brick(this.width - 1, roof, z));
                }
            }
            // A 3x3 smooth curb on the roof with an iron trapdoor set on its centre cell.
            this.box(this.width - 5, roof + 1, this.depth - 5, this.width - 3, roof + 1, this.depth - 3, SMOOTH);
            this.set(this.width - 4, roof + 2, this.depth - 4, Blocks.IRON_TRAPDOOR);
            for (int floor = 0; floor < floors; floor++) {
                this.furnish(floor);
            }
            this.staircase(floors);
            // Cuts a 3-wide, 3-high doorway through the front wall (z = 0) to z = 3. A corridor
            // along z = 1 then runs west to the foot of the staircase at x 1..2. The lines after
            // it frame the doorway with smooth jambs and a lintel at y = 4.
            this.box(this.middle - 1, 1, 0, this.middle + 1, 3, 3, AIR);
            this.box(1, 1, 1, this.middle + 1, 3, 1, AIR);
            this.box(this.middle - 2, FLOOR_HEIGHT - 1, 0, this.middle + 2, FLOOR_HEIGHT - 1, 1, SMOOTH);
            for (int y = 1; y <= 3; y++) {
                this.set(this.middle - 2, y, 0, SMOOTH);
                this.set(this.middle + 2, y, 0, SMOOTH);
            }
            for (int floor = 0; floor < floors; floor++) {
                final int y = floor * FLOOR_HEIGHT;
                // Upper floors get a central corridor, 3 wide and 3 high, running from front to
                // back. HALL skips it, and the ground floor is already open at its front.
                if (floor > 0 && this.parcel.kind() != LostCityPlan.Kind.HALL) {
                    this.box(this.middle - 1, y + FLOOR_HEIGHT - 4, 1, this.middle + 1, y + FLOOR_HEIGHT - 2, this.depth - 2, AIR);
                }
                // One cobweb per storey, in the top layer just under the next slab.
                this.set(this.width - 2, y + FLOOR_HEIGHT - 1, this.depth - 2, Blocks.COBWEB);
            }
            // The roll arguments are fixed, so this single check decides for the whole building
            // whether the back-east roof corner caves in. When it does, a 2x2 hole is opened and
            // one brick is dropped three blocks below the roof.
            if (this.roll(18, 0, 29, 3) == 0) {
                this.box(this.width - 3, roof, this.depth - 3, this.width - 2, roof, this.depth - 2, AIR);
                this.box(this.width - 2, roof - 3, this.depth - 2, this.width - 2, roof - 3, this.depth - 2,
                        this.brick(this.width - 2, 0, this.depth - 2));
            }
        }

        /**
         * True means a wall block is left out. Damage only applies in the 4x4 back-east corner and
         * to y above roof - 4; with roof 10 that is y 7 to 10. Inside that region, a block
         * survives only when the roll returns 0. Halving the coordinates makes neighbouring blocks
         * share a roll, so the gaps come in clumps of about 2 blocks.
         */
        private boolean damagedCorner(final int x, final int y, final int z, final int roof) {
            return x >= this.width - 4 && z >= this.depth - 4 && y > roof - 4
                    && this.roll(x / 2, y / 2, z / 2, 4) != 0;
        }

        /**
         * Each storey gets five stone-brick steps at x 1..2. Step s sits at y base+s and z s+1, so
         * floor 1 (base 5) has steps at y 6..10 over z 2..6. Each step clears three blocks above
         * itself. From step 2 onward that reaches the next slab at base+5, which cuts the
         * stairwell opening.
         */
        private void staircase(final int floors) {
            for (int floor = 0; floor < floors; floor++) {
                final int base = floor * FLOOR_HEIGHT;
                for (int step = 1; step <= FLOOR_HEIGHT; step++) {
                    final int z = step + 1;
                    this.box(1, base + step, z, 2, base + step + 3, z, AIR);
                    for (int x = 1; x <= 2; x++) {
                        this.set(x, base + step, z, stairs(Direction.SOUTH));
                    }
                }
                // A wooden landing at the top of each flight (z 7..8). On HALL it is cleared only
                // to x = 2, and the passage to the centre is cut on every floor except HALL's
                // upper floors, where the galleries are used instead.
                this.box(1, base + FLOOR_HEIGHT, 7, 3, base + FLOOR_HEIGHT, 8, WOOD);
                this.box(1, base + FLOOR_HEIGHT + 1, 7, this.parcel.kind() == LostCityPlan.Kind.HALL ? 2 : 3,
                        base + FLOOR_HEIGHT + 3, 8, AIR);
                if (this.parcel.kind() != LostCityPlan.Kind.HALL || floor == 0) {
                    this.box(3, base + 1, 7, this.middle - 1, base + 3, 8, AIR);
                }
            }
        }

        /**
         * y is the storey's slab level. Only the six building kinds reach this switch, because
         * render sends only those to building(); the default throws for anything else.
         */
        private void furnish(final int floor) {
            final int y = floor * FLOOR_HEIGHT;
            switch (this.parcel.kind()) {
                case APARTMENT -> this.apartment(y);
                case HOTEL -> this.hotel(y, floor == 0);
                case LIBRARY -> this.library(y);
                case RESTAURANT -> this.restaurant(y, floor == 0);
                case BARRACKS -> this.barracks(y);
                case HALL -> this.hall(y, floor == 0);
                default -> throw new IllegalStateException("Not a building: " + this.parcel.kind());
            }
        }

        /**
         * Shelves line the east wall and the back wall. Rows of short shelves with a table repeat
         * every five blocks of z from 4 while z < depth - 3; depth 16 gives z 4 and 9. The
         * ground-floor chest sits in the corner gap left between the two shelf walls.
         */
        private void library(final int y) {
            this.box(this.width - 2, y + 1, 2, this.width - 2, y + 3, this.depth - 3, Blocks.BOOKSHELF.defaultBlockState());
            this.box(4, y + 1, this.depth - 2, this.width - 3, y + 3, this.depth - 2, Blocks.BOOKSHELF.defaultBlockState());
            for (int z = 4; z < this.depth - 3; z += FLOOR_HEIGHT) {
                this.box(4, y + 1, z, 5, y + 2, z, Blocks.BOOKSHELF.defaultBlockState());
                this.table(this.width - 6, y + 1, z);
            }
            this.set(this.middle + 3, y + 1, 2, facing(Blocks.LECTERN, Direction.NORTH));
            if (y == 0) {
                this.loot(this.width - 3, 1, this.depth - 3, BuiltInLootTables.VILLAGE_CARTOGRAPHER);
            }
        }

        /**
         * The ground floor gets a kitchen: a smooth counter along z = depth-3, appliances against
         * the back wall, a smooth hood two blocks up, and a chest. Tables repeat every four blocks
         * of z from 4 while z < depth - 5. The west column of tables starts only past z = 7, so
         * with depth 16 the tables sit at z 4 and 8, and x = 4 gets one only at z 8. Upper floors
         * get a wooden bar where the kitchen counter would be.
         */
        private void restaurant(final int y, final boolean kitchen) {
            if (kitchen) {
                for (int x = 4; x < this.width - 2; x++) {
                    this.set(x, y + 1, this.depth - 3, SMOOTH);
                }
                this.set(4, y + 1, this.depth - 2, facing(Blocks.FURNACE, Direction.NORTH));
                this.set(5, y + 1, this.depth - 2, facing(Blocks.SMOKER, Direction.NORTH));
                this.set(6, y + 1, this.depth - 2, Blocks.CAULDRON);
                this.set(this.width - 3, y + 1, this.depth - 2, Blocks.BARREL);
                this.box(4, y + 3, this.depth - 2, 6, y + 3, this.depth - 2, SMOOTH);
                this.loot(this.width - 4, y + 1, this.depth - 2, BuiltInLootTables.VILLAGE_BUTCHER);
            }
            for (int z = 4; z < this.depth - 5; z += FLOOR_HEIGHT - 1) {
                this.table(this.middle + 4, y + 1, z);
                if (z > 7) {
                    this.table(4, y + 1, z);
                }
            }
            if (!kitchen) {
                this.box(4, y + 1, this.depth - 3, this.width - 3, y + 1, this.depth - 3, WOOD);
                this.set(this.width - 3, y + 2, this.depth - 3, Blocks.FLOWER_POT);
            }
        }

        /**
         * The ground floor is a reception with a desk, a chest behind it and one bedroom, and it
         * returns early. Upper floors get two wooden partitions at middle ± 2 with two-high door
         * gaps at z 4..5 and 10..11. The central corridor that building() cuts later, at middle ±
         * 1, runs between them.
         */
        private void hotel(final int y, final boolean reception) {
            if (reception) {
                this.box(this.middle + 3, y + 1, 3, this.width - 3, y + 1, 3, WOOD);
                this.set(this.width - 3, y + 2, 3, Blocks.POTTED_DEAD_BUSH);
                this.table(this.middle + 4, y + 1, 8);
                this.loot(this.width - 3, y + 1, 2, BuiltInLootTables.VILLAGE_PLAINS_HOUSE);
                this.bedroom(this.width - 5, y, this.depth - 6);
                return;
            }
            for (final int x : new int[] {this.middle - 2, this.middle + 2}) {
                this.box(x, y + 1, 2, x, y + 4, this.depth - 2, WOOD);
                this.box(x, y + 1, 4, x, y + 2, 5, AIR);
                this.box(x, y + 1, 10, x, y + 2, 11, AIR);
            }
            this.box(this.middle + 3, y + 1, 8, this.width - 2, y + 4, 8, WOOD);
            this.bedroom(this.width - 5, y, 3);
            this.bedroom(this.width - 5, y, 10);
            this.bedroom(3, y, 10);
        }

        /**
         * One bedroom and a kitchen row along z = 2 with a furnace, a counter and a cauldron. A
         * wooden partition runs along z = depth-8, and a two-high column of air is cleared at x =
         * middle+2 over z depth-7..depth-5. The ground floor also gets a chest.
         */
        private void apartment(final int y) {
            this.bedroom(this.width - 5, y, this.depth - 6);
            this.box(this.middle + 2, y + 1, this.depth - 8, this.width - 2, y + 3, this.depth - 8, WOOD);
            this.box(this.middle + 2, y + 1, this.depth - 7, this.middle + 2, y + 2, this.depth - 5, AIR);
            this.table(this.middle + 4, y + 1, 4);
            this.set(this.width - 3, y + 1, 2, facing(Blocks.FURNACE, Direction.SOUTH));
            this.set(this.width - 4, y + 1, 2, SMOOTH);
            this.set(this.width - 5, y + 1, 2, Blocks.CAULDRON);
            this.box(4, y + 1, this.depth - 3, 5, y + 1, this.depth - 3, facing(Blocks.DARK_OAK_STAIRS, Direction.NORTH));
            if (y == 0) {
                this.loot(this.width - 3, y + 1, this.depth - 3, BuiltInLootTables.VILLAGE_PLAINS_HOUSE);
            }
        }

        /**
         * Beds go at z 3, 8 and 12 on the east side, and on the west side only at 12. bedroom()
         * drops any bed that would reach the back wall, so shallow parcels get fewer.
         */
        private void barracks(final int y) {
            for (final int z : new int[] {3, 8, 12}) {
                this.bedroom(this.width - 5, y, z);
                if (z > 8) {
                    this.bedroom(4, y, z);
                }
            }
            this.box(4, y + 1, 2, 5, y + 1, 2, Blocks.BARREL.defaultBlockState());
            this.box(4, y + 2, 2, 5, y + 2, 2, bars(true));
            if (y == 0) {
                this.loot(this.width - 3, y + 1, this.depth - 2, BuiltInLootTables.VILLAGE_FLETCHER);
            }
        }

        /**
         * Upper floors draw a ring of bars one block outside the open void that building() leaves,
         * along z 3 and depth-4 and along x 3 and width-4. The ring's corner cells are not set.
         * The ground floor gets rows of stair pews every three blocks, a wooden dais at the back
         * with a lectern and a pot, and a chest. Fixed y values 1 and 2 work there because the
         * ground floor has y = 0.
         */
        private void hall(final int y, final boolean groundFloor) {
            if (!groundFloor) {
                for (int x = 4; x < this.width - 4; x++) {
                    this.set(x, y + 1, 3, bars(true));
                    this.set(x, y + 1, this.depth - 4, bars(true));
                }
                for (int z = 4; z < this.depth - 4; z++) {
                    this.set(3, y + 1, z, bars(false));
                    this.set(this.width - 4, y + 1, z, bars(false));
                }
                return;
            }
            for (int z = 4; z < this.depth - 6; z += 3) {
                for (int x = 4; x <= 5; x++) {
                    this.set(x, y + 1, z, facing(Blocks.DARK_OAK_STAIRS, Direction.SOUTH));
                }
                for (int x = this.width - 6; x < this.width - 3; x++) {
                    this.set(x, y + 1, z, facing(Blocks.DARK_OAK_STAIRS, Direction.SOUTH));
                }
            }
            this.box(4, 1, this.depth - 5, this.width - 3, 1, this.depth - 2, WOOD);
            this.set(this.middle, 2, this.depth - 3, facing(Blocks.LECTERN, Direction.NORTH));
            this.set(this.middle + 3, 2, this.depth - 3, Blocks.POTTED_DEAD_BUSH);
            this.loot(this.width - 3, 1, 2, BuiltInLootTables.VILLAGE_CARTOGRAPHER);
        }

        /**
         * Skips when the head cell z+1 would reach the back wall row depth-1; with depth 16, z =
         * 14 is skipped. The foot is at z and the head at z+1, both facing south, with a barrel
         * beside the head. x is not checked.
         */
        private void bedroom(final int x, final int y, final int z) {
            if (z + 1 >= this.depth - 1) {
                return;
            }
            final BlockState bed = Blocks.BED.white().defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
            this.set(x, y + 1, z, bed.setValue(BlockStateProperties.BED_PART, BedPart.FOOT));
            this.set(x, y + 1, z + 1, bed.setValue(BlockStateProperties.BED_PART, BedPart.HEAD));
            this.set(x + 1, y + 1, z + 1, Blocks.BARREL);
        }

        /**
         * A fence post topped with a pressure plate, with a dark oak stair on each side facing in
         * opposite directions.
         */
        private void table(final int x, final int y, final int z) {
            this.set(x, y, z, Blocks.DARK_OAK_FENCE);
            this.set(x, y + 1, z, Blocks.DARK_OAK_PRESSURE_PLATE);
            this.set(x - 1, y, z, facing(Blocks.DARK_OAK_STAIRS, Direction.EAST));
            this.set(x + 1, y, z, facing(Blocks.DARK_OAK_STAIRS, Direction.WEST));
        }

        private void loot(final int x, final int y, final int z, final ResourceKey<LootTable> table) {
            // Mixes the local x and z into the parcel seed, so chests at different columns of one
            // parcel get different seeds. At local (0, 0) the seed is the parcel seed itself. y is
            // not mixed in, and the coordinates are taken before rotation.
            this.target.chest(x, y, z, table, this.parcel.seed() ^ ((long) x * 0x9E3779B9L) ^ ((long) z * 0xC2B2AE35L));
        }

        /**
         * Two rows of stair benches, one tree in the north-west, a second tree in the south-east
         * unless the roll returns 0, and a composter.
         */
        private void park() {
            this.parkGround();
            for (final int z : new int[] {3, this.depth - 4}) {
                for (int x = this.middle + 3; x <= this.middle + 5; x++) {
                    this.set(x, 1, z, facing(Blocks.DARK_OAK_STAIRS, Direction.NORTH));
                }
            }
            this.tree(3, 3);
            if (this.roll(0, 0, 0, 3) != 0) {
                this.tree(this.width - 4, this.depth - 4);
            }
            this.set(3, 1, this.depth - 4, Blocks.COMPOSTER);
        }

        /**
         * Clears eight blocks of air, then grasses the ground except for a 3-wide cross of
         * pavement through the centre. With width 16 the north-south path covers x 7..9. Grass
         * tufts appear where the roll returns 0 (bound 9).
         */
        private void parkGround() {
            this.foundation();
            this.box(0, 1, 0, this.width - 1, 8, this.depth - 1, AIR);
            for (int z = 0; z < this.depth; z++) {
                for (int x = 0; x < this.width; x++) {
                    if (Math.abs(x - this.middle) > 1 && Math.abs(z - this.depth / 2) > 1) {
                        this.set(x, 0, z, Blocks.GRASS_BLOCK);
                        if (this.roll(x, 0, z, 9) == 0) {
                            this.set(x, 1, z, Blocks.SHORT_GRASS);
                        }
                    } else {
                        this.set(x, 0, z, LostCityPalette.pavement(this.parcel.seed(), x, z));
                    }
                }
            }
        }

        private void garden() {
            this.parkGround();
            // Persistent leaves form hedges that do not decay away from logs. There are four 5x5
            // beds inset two blocks from each corner. Their 3x3 interiors get poppies or daisies
            // by roll, and the bench sits on the back path.
            final BlockState hedge = Blocks.OAK_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true);
            for (final int z0 : new int[] {2, this.depth - 7}) {
                for (final int x0 : new int[] {2, this.width - 7}) {
                    for (int z = z0; z <= z0 + 4; z++) {
                        for (int x = x0; x <= x0 + 4; x++) {
                            final boolean edge = x == x0 || z == z0 || x == x0 + 4 || z == z0 + 4;
                            this.set(x, 1, z, edge ? hedge : (this.roll(x, 0, z, 2) == 0 ? Blocks.POPPY : Blocks.OXEYE_DAISY).defaultBlockState());
                        }
                    }
                }
            }
            for (int x = this.middle - 1; x <= this.middle + 1; x++) {
                this.set(x, 1, this.depth - 2, facing(Blocks.DARK_OAK_STAIRS, Direction.NORTH));
            }
            this.set(1, 1, this.depth - 2, Blocks.COMPOSTER);
        }

        private void playground() {
            this.parkGround();
            // A 5x5 sand pit at x 2..6 with a swing: fence posts at x 2 and 6 on z 4, a beam at y
            // 5, a chain at y 3..4 and a slab seat at y 2.
            this.box(2, 0, 2, 6, 0, 6, Blocks.SAND.defaultBlockState());
            this.box(2, 1, 2, 6, 5, 6, AIR);
            this.box(2, 1, 4, 2, 4, 4, Blocks.DARK_OAK_FENCE.defaultBlockState());
            this.box(6, 1, 4, 6, 4, 4, Blocks.DARK_OAK_FENCE.defaultBlockState());
            this.box(2, 5, 4, 6, 5, 4, WOOD);
            this.box(4, 3, 4, 4, 4, 4, Blocks.IRON_CHAIN.defaultBlockState());
            this.set(4, 2, 4, Blocks.DARK_OAK_SLAB);
            // A 3x3 platform at y 3 on two wooden legs. The three stairs below it climb from y 0
            // at z depth-9 to y 2 at z depth-7, reaching the platform's edge at z depth-6.
            this.box(this.width - 6, 3, this.depth - 6, this.width - 4, 3, this.depth - 4, WOOD);
            this.box(this.width - 6, 1, this.depth - 4, this.width - 6, 2, this.depth - 4, WOOD);
            this.box(this.width - 4, 1, this.depth - 4, this.width - 4, 2, this.depth - 4, WOOD);
            for (int step = 0; step < 3; step++) {
                this.set(this.width - 5, step, this.depth - 9 + step, stairs(Direction.SOUTH));
                this.box(this.width - 5, step + 1, this.depth - 9 + step, this.width - 5, step + 3,
                        this.depth - 9 + step, AIR);
            }
            for (int x = 3; x <= 5; x++) {
                this.set(x, 1, this.depth - 4, facing(Blocks.DARK_OAK_STAIRS, Direction.NORTH));
            }
        }

        /**
         * Reuses the plain plaza, then replaces its centrepiece with a smooth plinth and a column
         * four blocks tall capped by a slab. Two grass-and-daisy cells flank the column at middle
         * ± 3.
         */
        private void memorial() {
            this.plaza(false);
            this.box(this.middle - 2, 1, this.depth / 2 - 2, this.middle + 2, 3, this.depth / 2 + 2, AIR);
            this.box(this.middle - 1, 1, this.depth / 2 - 1, this.middle + 1, 1, this.depth / 2 + 1, SMOOTH);
            this.set(this.middle, 2, this.depth / 2, Blocks.STONE_BRICKS);
            this.set(this.middle, 3, this.depth / 2, Blocks.CHISELED_STONE_BRICKS);
            this.set(this.middle, 4, this.depth / 2, Blocks.CHISELED_STONE_BRICKS);
            this.set(this.middle, 5, this.depth / 2, Blocks.STONE_BRICK_SLAB);
            for (final int x : new int[] {this.middle - 3, this.middle + 3}) {
                this.set(x, 0, this.depth / 2, Blocks.GRASS_BLOCK);
                this.set(x, 1, this.depth / 2, Blocks.OXEYE_DAISY);
            }
        }

        private void excavation() {
            // Needs a foundation of at least 8 and falls back to a park otherwise. The pit floor
            // is at y = -5, 3 blocks in from each edge. The floor is gravel or stone by roll on
            // halved coordinates, which gives 2x2 patches.
            if (this.parcel.foundationDepth() < 8) {
                this.park();
                return;
            }
            this.foundation();
            this.box(0, 1, 0, this.width - 1, FLOOR_HEIGHT + 2, this.depth - 1, AIR);
            this.box(3, -4, 3, this.width - 4, 0, this.depth - 4, AIR);
            for (int z = 3; z <= this.depth - 4; z++) {
                for (int x = 3; x <= this.width - 4; x++) {
                    this.set(x, -5, z, this.roll(x / 2, 0, z / 2, 4) == 0 ? Blocks.GRAVEL.defaultBlockState() : STONE);
                }
            }
            // Bars fence the pit one block outside its rim. The north row leaves a 3-wide gap at
            // middle ± 1 for the steps.
            for (int x = 2; x < this.width - 2; x++) {
                if (Math.abs(x - this.middle) > 1) {
                    this.set(x, 1, 2, bars(true));
                }
                this.set(x, 1, this.depth - 3, bars(true));
            }
            for (int z = 3; z < this.depth - 3; z++) {
                this.set(2, 1, z, bars(false));
                this.set(this.width - 3, 1, z, bars(false));
            }
            // Five steps descend south from the gap: step s is at y = -s, z = s+2, and each clears
            // air up to y = 2. Step 5 ends at the pit floor level, y = -5.
            for (int step = 1; step <= FLOOR_HEIGHT; step++) {
                for (int x = this.middle - 1; x <= this.middle + 1; x++) {
                    this.box(x, -step + 1, step + 2, x, 2, step + 2, AIR);
                    this.set(x, -step, step + 2, stairs(Direction.NORTH));
                }
            }
            this.box(4, -4, this.depth - 6, 5, -3, this.depth - 5, SMOOTH);
            // Passing the fixed position (11, 0, 11) to brick() gives the whole 2x2x3 rubble block
            // one masonry state.
            this.box(this.width - 6, -4, this.depth - 6, this.width - 5, -2, this.depth - 5, this.brick(11, 0, 11));
            this.set(1, 1, this.depth - 3, Blocks.BARREL);
            this.set(1, 1, this.depth - 4, Blocks.CRAFTING_TABLE);
        }

        private void pool() {
            // Needs a foundation of at least 8 and falls back to a park otherwise. A smooth shell
            // spans y -4..0, and the water, three deep, sits one block inside it.
            if (this.parcel.foundationDepth() < 8) {
                this.park();
                return;
            }
            this.foundation();
            this.box(0, 1, 0, this.width - 1, FLOOR_HEIGHT + 2, this.depth - 1, AIR);
            this.box(3, -4, 4, this.width - 4, 0, this.depth - 4, SMOOTH);
            this.box(4, -3, 5, this.width - 5, -1, this.depth - 5, Blocks.WATER.defaultBlockState());
            // Opens y = 0 over the exact water footprint so the surface is exposed, and swaps some
            // shell-floor cells at y = -4 for moss where the roll returns 0.
            for (int z = 5; z < this.depth - 4; z++) {
                for (int x = 4; x < this.width - 4; x++) {
                    this.set(x, 0, z, AIR);
                    if (this.roll(x, 0, z, 13) == 0) {
                        this.set(x, -(FLOOR_HEIGHT - 1), z, Blocks.MOSS_BLOCK);
                    }
                }
            }
            // Three waterlogged steps go down from the north rim, step s at y = -s and z = s+4.
            // The cells above each step up to y = 0 are set to air.
            for (int step = 1; step <= 3; step++) {
                for (int x = this.middle - 1; x <= this.middle + 1; x++) {
                    this.set(x, -step, step + 4, stairs(Direction.NORTH).setValue(BlockStateProperties.WATERLOGGED, true));
                    for (int y = -step + 1; y <= 0; y++) {
                        this.set(x, y, step + 4, AIR);
                    }
                }
            }
            // Loungers repeat every four blocks of z from 5 while z < depth - 5. The west side has
            // a stair and a slab, and the east side a stair only.
            for (int z = 5; z < this.depth - 5; z += FLOOR_HEIGHT - 1) {
                this.set(1, 1, z, facing(Blocks.DARK_OAK_STAIRS, Direction.NORTH));
                this.set(1, 1, z + 1, Blocks.DARK_OAK_SLAB);
                this.set(this.width - 2, 1, z, facing(Blocks.DARK_OAK_STAIRS, Direction.NORTH));
            }
            this.set(this.width - 3, 1, 2, Blocks.CAULDRON);
            this.set(this.width - 4, 1, 2, Blocks.BARREL);
        }

        private void tree(final int x, final int z) {
            this.box(x, 1, z, x, 5, z, Blocks.OAK_LOG.defaultBlockState());
            for (int y = 4; y <= 7; y++) {
                // Layers y 4..6 use radius 2, and y 7 uses radius 1. A cell is kept when |dx| +
                // |dz| ≤ radius + 1, so a radius-2 layer loses only its four corners ((2,2) sums
                // to 4 > 3, (2,1) sums to 3), and the top layer is a full 3x3.
                final int radius = y == 7 ? 1 : 2;
                for (int dz = -radius; dz <= radius; dz++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        // Leaves skip the trunk column up to the top of the log
                        if ((dx != 0 || dz != 0 || y > 5) && Math.abs(dx) + Math.abs(dz) <= radius + 1) {
                            this.set(x + dx, y, z + dz, Blocks.OAK_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true));
                        }
                    }
                }
            }
        }

        private void plaza(final boolean market) {
            this.foundation();
            // Clears seven blocks above the ground. Every fourth row and column of the paving is
            // smooth, with masonry between.
            this.box(0, 1, 0, this.width - 1, FLOOR_HEIGHT + 2, this.depth - 1, AIR);
            for (int z = 0; z < this.depth; z++) {
                for (int x = 0; x < this.width; x++) {
                    this.set(x, 0, z, (x % 4 == 0 || z % 4 == 0) ? SMOOTH : this.brick(x, 0, z));
                }
            }
            if (market) {
                // Four stalls sit inset at the corners, each spanning 4 by 3 blocks. The chest
                // goes near the south-east stall.
                this.stall(2, 2);
                this.stall(this.width - 6, 2);
                this.stall(2, this.depth - 6);
                this.stall(this.width - 6, this.depth - 6);
                this.loot(this.width - 4, 1, this.depth - 4, BuiltInLootTables.VILLAGE_PLAINS_HOUSE);
            } else {
                // Builds a 5x5 ring of smooth blocks around the centre with air inside, then a
                // chiseled block topped by a wall at the centre. Two mirrored benches follow: x
                // 3..5 at z 3, and width-4..width-6 at z depth-4.
                for (int z = this.depth / 2 - 2; z <= this.depth / 2 + 2; z++) {
                    for (int x = this.middle - 2; x <= this.middle + 2; x++) {
                        this.set(x, 1, z, Math.abs(x - this.middle) == 2 || Math.abs(z - this.depth / 2) == 2
                                ? SMOOTH : AIR);
                    }
                }
                this.set(this.middle, 1, this.depth / 2, Blocks.CHISELED_STONE_BRICKS);
                this.set(this.middle, 2, this.depth / 2, Blocks.STONE_BRICK_WALL);
                for (int x = 3; x <= 5; x++) {
                    this.set(x, 1, 3, facing(Blocks.DARK_OAK_STAIRS, Direction.SOUTH));
                    this.set(this.width - 1 - x, 1, this.depth - 4, facing(Blocks.DARK_OAK_STAIRS, Direction.NORTH));
                }
            }
        }

        /**
         * The counter is at the back (z+2) and fence posts at the two front corners, three high.
         * The canopy is at y = 4: wool alternates light gray on even dx and green on odd dx, and
         * is skipped where the roll returns 0.
         */
        private void stall(final int x, final int z) {
            this.box(x, 1, z + 2, x + 3, 1, z + 2, WOOD);
            for (final int dx : new int[] {0, 3}) {
                this.box(x + dx, 1, z, x + dx, 3, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
            }
            for (int dx = 0; dx <= 3; dx++) {
                for (int dz = 0; dz <= 2; dz++) {
                    if (this.roll(x + dx, FLOOR_HEIGHT - 1, z + dz, 8) != 0) {
                        this.set(x + dx, FLOOR_HEIGHT - 1, z + dz, (dx & 1) == 0 ? Blocks.WOOL.lightGray() : Blocks.WOOL.green());
                    }
                }
            }
            this.set(x + 1, 1, z, Blocks.BARREL);
            this.set(x + 2, 2, z + 2, Blocks.FLOWER_POT);
        }

        private void parking() {
            this.foundation();
            // A foundation of at least 8 puts the deck one storey down (base -5); otherwise the
            // deck is at ground level. The ceiling slab at base+5 is the ground slab when
            // underground, and a roof five up otherwise.
            final boolean underground = this.parcel.foundationDepth() >= 8;
            final int base = underground ? -FLOOR_HEIGHT : 0;
            this.box(0, base + 1, 0, this.width - 1, 6, this.depth - 1, AIR);
            this.box(0, base, 0, this.width - 1, base, this.depth - 1, SMOOTH);
            this.box(0, base + FLOOR_HEIGHT, 0, this.width - 1, base + FLOOR_HEIGHT, this.depth - 1, SMOOTH);
            for (int z = 0; z < this.depth; z++) {
                for (int x = 0; x < this.width; x++) {
                    // The west, east and back walls are four blocks high. A cell is filled when
                    // underground, on the first course, or when x or z is a multiple of 4. On the
                    // west wall, x = 0 always passes that last test.
                    if (x == 0 || x == this.width - 1 || z == this.depth - 1) {
                        for (int y = base + 1; y < base + FLOOR_HEIGHT; y++) {
                            if (underground || y == base + 1 || x % 4 == 0 || z % 4 == 0) {
                                this.set(x, y, z, this.brick(x, y, z));
                            }
                        }
                    }
                    // Overwrites the deck: a stone lane five wide at middle ± 2, and calcite lines
                    // every fourth z elsewhere.
                    if (Math.abs(x - this.middle) <= 2) {
                        this.set(x, base, z, STONE);
                    } else if (z % 4 == 0) {
                        this.set(x, base, z, Blocks.CALCITE);
                    }
                }
            }
            for (final int x : new int[] {3, this.width - 4}) {
                for (final int z : new int[] {3, this.depth - 4}) {
                    this.box(x, base + 1, z, x, base + FLOOR_HEIGHT - 1, z, STONE);
                }
            }
            // The front wall is smooth except for a 5-wide entrance gap at middle ± 2.
            this.box(0, base + 1, 0, this.middle - 3, base + FLOOR_HEIGHT - 1, 0, SMOOTH);
            this.box(this.middle + 3, base + 1, 0, this.width - 1, base + FLOOR_HEIGHT - 1, 0, SMOOTH);
            if (underground) {
                // The underground ramp descends southward, one block per block of z: at z the
                // stair is at y = -z, with air cleared up to y = 3. At z = 5 it reaches the deck
                // at base. The cell at z = 0 is smooth, at ground level.
                for (int z = 0; z <= FLOOR_HEIGHT; z++) {
                    final int y = -z;
                    this.box(this.middle - 2, y + 1, z, this.middle + 2, 3, z, AIR);
                    for (int x = this.middle - 2; x <= this.middle + 2; x++) {
                        this.set(x, y, z, z == 0 ? SMOOTH : stairs(Direction.NORTH));
                    }
                }
            } else {
                this.box(this.middle - 2, 1, 0, this.middle + 2, FLOOR_HEIGHT - 2, 1, AIR);
            }
            this.set(this.width - 3, base + 1, this.depth - 3, Blocks.BARREL);
            this.loot(this.width - 3, base + 1, this.depth - 2, BuiltInLootTables.VILLAGE_MASON);
        }
    }

    /**
     * Works only for blocks that have a horizontal facing property.
     */
    private static BlockState facing(final Block block, final Direction direction) {
        return block.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, direction);
    }

    /**
     * Every stair drawn with this helper is a stone brick stair.
     */
    private static BlockState stairs(final Direction direction) {
        return facing(Blocks.STONE_BRICK_STAIRS, direction);
    }

    /**
     * true connects only the east and west sides, for a run along x; false connects only north and
     * south.
     */
    private static BlockState panes(final boolean eastWest) {
        return Blocks.GLASS_PANE.defaultBlockState()
                .setValue(BlockStateProperties.EAST, eastWest)
                .setValue(BlockStateProperties.WEST, eastWest)
                .setValue(BlockStateProperties.NORTH, !eastWest)
                .setValue(BlockStateProperties.SOUTH, !eastWest);
    }

    private static BlockState bars(final boolean eastWest) {
        return Blocks.IRON_BARS.defaultBlockState()
                .setValue(BlockStateProperties.EAST, eastWest)
                .setValue(BlockStateProperties.WEST, eastWest)
                .setValue(BlockStateProperties.NORTH, !eastWest)
                .setValue(BlockStateProperties.SOUTH, !eastWest);
    }
}
