/*
 * Places short sugar cane on dry cells of the rift hydrology plan that fall in the decorated
 * chunk, but only with a noise generator that has rift hydrology enabled. It returns whether any
 * block was placed.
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

public final class RiftShoreSugarCaneFeature implements Feature {
    public static final MapCodec<RiftShoreSugarCaneFeature> CODEC = MapCodec.unit(
            RiftShoreSugarCaneFeature::new);

    public MapCodec<RiftShoreSugarCaneFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        if (!(generator instanceof NoiseBasedChunkGenerator noise)
                || !RiftHydrologyRuntime.enabled(noise)) {
            return false;
        }
        PopulationHydrology.Plan plan = RiftHydrologyRuntime.plan(noise,
                level.getLevel().getChunkSource().randomState());
        BlockState sugarCane = Blocks.SUGAR_CANE.defaultBlockState();
        boolean changed = false;
        // origin >> 4 floors to chunk coordinates, so negative positions map to the correct chunk.
        for (PopulationHydrology.Cell cell : plan.cellsInChunk(origin.getX() >> 4, origin.getZ() >> 4)) {
            /* Only dry cells get cane, and only a random few of them. */
            if (cell.hasWater() || random.nextInt(7) != 0) {
                continue;
            }

            BlockPos base = new BlockPos(cell.x(), cell.bedY() + 1, cell.z());
            // The base one block above the bed must be air and must pass sugar cane's own survival
            // check.
            if (!level.getBlockState(base).isAir() || !sugarCane.canSurvive(level, base)) {
                continue;
            }
            // Height is 1 to 3, and growth stops at the first position that is not air or where
            // cane cannot survive, so a stalk may be shorter.
            int height = 1 + random.nextInt(3);
            for (int y = 0; y < height; y++) {
                BlockPos position = base.above(y);
                if (!level.getBlockState(position).isAir() || !sugarCane.canSurvive(level, position)) {
                    break;
                }
                setBlock(level, position, sugarCane);
                changed = true;
            }
        }
        return changed;
    }
}
