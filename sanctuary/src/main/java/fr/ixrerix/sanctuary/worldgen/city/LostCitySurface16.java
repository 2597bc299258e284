/*
 * Writes one parcel's blocks in parcel-local coordinates, with y counted from the floor. Building
 * parcels go to the interior renderer and skip everything else. Other parcels pass through the
 * bulk renderer behind a wrapper that gives dark oak stair seats a facing from seat and forwards
 * chests untouched. Streets and bridges then get a second pass over every column, which clears
 * headroom and places stone brick stairs where the ground rises by one, overwriting earlier
 * blocks.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.loot.LootTable;

public final class LostCitySurface16 {

    /**
     * The stair search stops at the first rising neighbour, so this order decides the facing when
     * several neighbours rise.
     */
    private static final net.minecraft.core.Direction[] HORIZONTAL = {
        net.minecraft.core.Direction.NORTH,
        net.minecraft.core.Direction.EAST,
        net.minecraft.core.Direction.SOUTH,
        net.minecraft.core.Direction.WEST
    };

    private LostCitySurface16() {}

    public static void render(LostCityPlan.Parcel parcel, LostCityRenderer.BlockWriter output) {
        if (parcel.kind().building()) {
            // Buildings are drawn by the interior renderer.
            LostCityInteriors16.render(parcel, output);
            return;
        }

        // Only dark oak stairs are altered on their way to output.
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

        if (parcel.kind() == LostCityPlan.Kind.STREET || parcel.kind() == LostCityPlan.Kind.BRIDGE) {
            for (int z = 0; z < parcel.depth(); ++z) {
                for (int x = 0; x < parcel.width(); ++x) {
                    // This is the height above the floor, so surfaceY 70 with floorY 64 gives 6.
                    int surface = parcel.surfaceY(x, z) - parcel.floorY();
                    // Three blocks, from surface + 6 to surface + 8, are set to air whatever the
                    // bulk render left there.
                    for (int dy = 6; dy <= 8; ++dy) {
                        output.set(x, surface + dy, z, LostCityPalette.AIR);
                    }

                    // Width greater than depth means the parcel runs along X; a square parcel is
                    // treated as running along Z.
                    boolean runsAlongX = parcel.width() > parcel.depth();
                    int across = runsAlongX ? z : x;
                    int limit = runsAlongX ? parcel.depth() : parcel.width();
                    // On bridges, the first and last rows across the run get no stairs.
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
                        // A stair goes one block above this column and faces the neighbour that is
                        // exactly one block higher.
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

    private static net.minecraft.world.level.block.state.BlockState seat(
        LostCityPlan.Parcel parcel,
        int x,
        int z,
        net.minecraft.world.level.block.state.BlockState state)
    {
        // Only these kinds rotate with the parcel's facing; every other kind uses quarter 0.
        boolean open = switch (parcel.kind()) {
            case PARK_GARDEN, PARK_PLAYGROUND, PARK_MEMORIAL, EXCAVATION, POOL -> true;
            default -> false;
        };
        int quarter = open ? parcel.facing() : 0;
        // This undoes the parcel's rotation: with quarter 2, width 16 and depth 12, x 3 and z 4
        // give ox 12 and oz 7.
        int ox = switch (quarter) { case 1 -> z; case 2 -> parcel.width() - 1 - x; case 3 -> parcel.depth() - 1 - z; default -> x; };
        int oz = switch (quarter) { case 1 -> parcel.width() - 1 - x; case 2 -> parcel.depth() - 1 - z; case 3 -> x; default -> z; };

        net.minecraft.core.Direction towardInterior = switch (parcel.kind()) {
            case PARK_GARDEN, PARK_PLAYGROUND -> net.minecraft.core.Direction.SOUTH;
            // With depth 12 the split is at 6, so oz 7 faces south and oz 6 faces north.
            case PARK_MEMORIAL, EXCAVATION, PARK, PLAZA ->
                (oz > parcel.depth() / 2 ? net.minecraft.core.Direction.SOUTH : net.minecraft.core.Direction.NORTH);
            // Pools with a foundation shallower than 8 split like plazas; deeper ones face north
            // only at ox 1 and face east elsewhere.
            case POOL -> parcel.foundationDepth() < 8
                ? (oz > parcel.depth() / 2 ? net.minecraft.core.Direction.SOUTH : net.minecraft.core.Direction.NORTH)
                : (ox == 1 ? net.minecraft.core.Direction.NORTH : net.minecraft.core.Direction.EAST);
            default -> null;
        };
        // Kinds without a rule return the stair unchanged.
        if (towardInterior == null) {
            return state;
        }
        net.minecraft.world.level.block.Rotation turn = switch (quarter) {
            case 1 -> net.minecraft.world.level.block.Rotation.CLOCKWISE_90;
            case 2 -> net.minecraft.world.level.block.Rotation.CLOCKWISE_180;
            case 3 -> net.minecraft.world.level.block.Rotation.COUNTERCLOCKWISE_90;
            default -> net.minecraft.world.level.block.Rotation.NONE;
        };
        // Quarter 2 turns NORTH into SOUTH, mapping the frame-relative facing back onto the
        // parcel.
        return state.setValue(BlockStateProperties.HORIZONTAL_FACING, turn.rotate(towardInterior));
    }
}
