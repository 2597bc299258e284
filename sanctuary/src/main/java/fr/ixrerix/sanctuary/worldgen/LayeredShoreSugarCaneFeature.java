/*
 * Plants sugar cane on dry hydrology cells in the chunk being decorated, for noise generators with
 * the layered hydrology runtime enabled. It reads the runtime's plan, keeps about one dry cell in
 * seven using the feature's random source, and grows a stack of one to three canes starting one
 * block above the cell's bed. A stack stops at the first block that is not air or cannot hold
 * cane, and place returns true only if at least one block was set.
 */
package fr.ixrerix.sanctuary.worldgen;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

public final class LayeredShoreSugarCaneFeature implements Feature {
    public static final MapCodec<LayeredShoreSugarCaneFeature> CODEC =
            MapCodec.unit(LayeredShoreSugarCaneFeature::new);

    public MapCodec<LayeredShoreSugarCaneFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator,
            RandomSource random, BlockPos origin) {
        // Any other generator, or the runtime switched off, places nothing.
        if (!(generator instanceof NoiseBasedChunkGenerator noise)
                || !LayeredHydrologyRuntime.enabled(noise)) {
            return false;
        }

        LayeredHydrology.Plan plan = LayeredHydrologyRuntime.plan(noise,
                level.getLevel().getChunkSource().randomState());
        BlockState cane = Blocks.SUGAR_CANE.defaultBlockState();
        boolean placed = false;
        // Shifting the origin by 4 turns block coordinates into the chunk coordinates the plan is
        // indexed by.
        for (LayeredHydrology.Cell cell : plan.cellsInChunk(
                origin.getX() >> 4, origin.getZ() >> 4)) {
            // Dry banks only, about one cell in seven.
            if (cell.hasWater() || random.nextInt(7) != 0) {
                continue;
            }

            BlockPos base = new BlockPos(cell.x(), cell.bedY() + 1, cell.z());
            if (!level.getBlockState(base).isAir()
                    || !cane.canSurvive(level, base)) {
                continue;
            }

            // Height is 1, 2 or 3.
            int height = 1 + random.nextInt(3);
            for (int y = 0; y < height; y++) {
                BlockPos pos = base.above(y);
                // Each block of the stack is rechecked, and the loop breaks at the first failure,
                // so a stack never has gaps.
                if (!level.getBlockState(pos).isAir()
                        || !cane.canSurvive(level, pos)) {
                    break;
                }
                setBlock(level, pos, cane);
                placed = true;
            }
        }
        return placed;
    }
}
