/*
 * Writes one parcel's blocks through a BlockWriter in parcel-local coordinates, with y counted
 * from the parcel floor. Building parcels go straight to the interior renderer. All other parcels
 * pass through the bulk renderer behind a wrapper that reorients dark oak stair seats via seat and
 * forwards chests untouched. Street and bridge parcels then get a second pass over every column.
 * That pass runs after the bulk render, so the air and stairs it writes overwrite what was placed
 * there.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.loot.LootTable;

// Renders a parcel's surface: buildings go to the interior renderer, other
// parcels go through the bulk renderer with their seats turned, and streets and
// bridges get headroom cleared and stairs where the surface steps up.
public final class LostCitySurface15 {

    /**
     * The order matters: the stair search stops at the first neighbour that rises, so when two
     * neighbours rise, the earlier direction in this list sets the facing.
     */
    private static final net.minecraft.core.Direction[] HORIZONTAL = {
        net.minecraft.core.Direction.NORTH,
        net.minecraft.core.Direction.EAST,
        net.minecraft.core.Direction.SOUTH,
        net.minecraft.core.Direction.WEST
    };

    private LostCitySurface15() {}

    public static void render(LostCityPlan.Parcel parcel, LostCityRenderer.BlockWriter output) {
        if (parcel.kind().building()) {
            // Buildings are drawn by the interior renderer.
            LostCityInteriors15.render(parcel, output);
            return;
        }

        // Every block the bulk renderer writes passes through this wrapper, but only dark oak
        // stairs are changed.
        LostCityRenderer.render(parcel, new LostCityRenderer.BlockWriter() {
            @Override
            public void set(int x, int y, int z, BlockState state) {
                if (state.is(Blocks.DARK_OAK_STAIRS)) {
                    state = seat(parcel, x, z, state);
                }
                output.set(x, y, z, state);
            }

            @Override
            public void chest(int x, int y, int z, ResourceKey<LootTable> lootTable, long lootSeed) {
                output.chest(x, y, z, lootTable, lootSeed);
            }
        });

        // Streets and bridges get a stone brick stair wherever the surface rises by one block.
        if (parcel.kind() == LostCityPlan.Kind.STREET || parcel.kind() == LostCityPlan.Kind.BRIDGE) {
            for (int z = 0; z < parcel.depth(); ++z) {
                for (int x = 0; x < parcel.width(); ++x) {
                    // This is the column's height above the floor: surfaceY 70 with floorY 64
                    // gives 6.
                    int surface = parcel.surfaceY(x, z) - parcel.floorY();
                    // Clear the headroom above the deck.
                    for (int dy = 6; dy <= 8; ++dy) {
                        // With a surface of 6, this clears local y 12 through 14.
                        output.set(x, surface + dy, z, LostCityPalette.AIR);
                    }

                    // A square parcel counts as running along Z, so its across coordinate is x.
                    boolean runsAlongX = parcel.width() > parcel.depth();
                    int across = runsAlongX ? z : x;
                    int limit = runsAlongX ? parcel.depth() : parcel.width();
                    // The outer rows of a bridge get no stairs.
                    if (parcel.kind() == LostCityPlan.Kind.BRIDGE
                        && (across == 0 || across == limit - 1)) {
                        continue;
                    }
                    for (net.minecraft.core.Direction direction : HORIZONTAL) {
                        int neighborX = x + direction.getStepX();
                        int neighborZ = z + direction.getStepZ();
                        if (neighborX < 0 || neighborX >= parcel.width()
                            || neighborZ < 0 || neighborZ >= parcel.depth()) {
                            continue;
                        }
                        // Only a neighbour exactly one block higher earns a stair; larger steps
                        // and drops get none. With surface 6 and the east neighbour one higher, a
                        // stair facing east goes at local y 7.
                        if (parcel.surfaceY(neighborX, neighborZ) == parcel.surfaceY(x, z) + 1) {
                            output.set(x, surface + 1, z, Blocks.STONE_BRICK_STAIRS.defaultBlockState()
                                    .setValue(BlockStateProperties.HORIZONTAL_FACING, direction));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns a seat stair to face according to the parcel kind and its local
     * position, rotated by the parcel's facing for open lots. Stairs on other
     * kinds pass through unchanged.
     */
    private static net.minecraft.world.level.block.state.BlockState seat(
        LostCityPlan.Parcel parcel,
        int x,
        int z,
        net.minecraft.world.level.block.state.BlockState state)
    {
        // Only these kinds are turned by the parcel's facing; PARK and PLAZA, handled below,
        // always use quarter 0.
        boolean open = switch (parcel.kind()) {
            case PARK_GARDEN, PARK_PLAYGROUND, PARK_MEMORIAL, EXCAVATION, POOL -> true;
            default -> false;
        };
        int quarter = open ? parcel.facing() : 0;
        // ox and oz map the local position back into the unrotated frame: with quarter 1 and width
        // 16, x 0 and z 3 give ox 3 and oz 15. Facing values other than 1 to 3 act as 0.
        int ox = switch (quarter) { case 1 -> z; case 2 -> parcel.width() - 1 - x; case 3 -> parcel.depth() - 1 - z; default -> x; };
        int oz = switch (quarter) { case 1 -> parcel.width() - 1 - x; case 2 -> parcel.depth() - 1 - z; case 3 -> x; default -> z; };

        net.minecraft.core.Direction towardInterior = switch (parcel.kind()) {
            case PARK_GARDEN, PARK_PLAYGROUND -> net.minecraft.core.Direction.SOUTH;
            case PARK_MEMORIAL, EXCAVATION, PARK, PLAZA ->
                (oz > parcel.depth() / 2 ? net.minecraft.core.Direction.SOUTH : net.minecraft.core.Direction.NORTH);
            case POOL -> parcel.foundationDepth() < 8
                ? (oz > parcel.depth() / 2 ? net.minecraft.core.Direction.SOUTH : net.minecraft.core.Direction.NORTH)
                : (ox == 1 ? net.minecraft.core.Direction.NORTH : net.minecraft.core.Direction.EAST);
            default -> null;
        };
        // Kinds not listed above keep the stair's existing facing.
        if (towardInterior == null) {
            return state;
        }
        net.minecraft.world.level.block.Rotation turn = switch (quarter) {
            case 1 -> net.minecraft.world.level.block.Rotation.CLOCKWISE_90;
            case 2 -> net.minecraft.world.level.block.Rotation.CLOCKWISE_180;
            case 3 -> net.minecraft.world.level.block.Rotation.COUNTERCLOCKWISE_90;
            default -> net.minecraft.world.level.block.Rotation.NONE;
        };
        // The direction chosen in the unrotated frame is turned back by the same quarter, so
        // quarter 1 turns SOUTH into WEST.
        return state.setValue(BlockStateProperties.HORIZONTAL_FACING, turn.rotate(towardInterior));
    }
}
