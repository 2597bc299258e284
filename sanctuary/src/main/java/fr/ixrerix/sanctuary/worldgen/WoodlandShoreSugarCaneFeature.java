/*
 * Places short sugar cane on dry hydrology cells in the chunk being decorated, reading the cached
 * water plan for the world's RandomState.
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

public final class WoodlandShoreSugarCaneFeature implements Feature {

    public static final MapCodec<WoodlandShoreSugarCaneFeature> CODEC =
            MapCodec.unit(WoodlandShoreSugarCaneFeature::new);

    public MapCodec<WoodlandShoreSugarCaneFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(
            WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Other generators, and noise generators without the woodland settings, place nothing.
        if (!(generator instanceof NoiseBasedChunkGenerator noise)
                || !WoodlandHydrologyRuntime.enabled(noise)) {
            return false;
        }
        LayeredHydrology.Plan plan =
                WoodlandHydrologyRuntime.plan(noise, level.getLevel().getChunkSource().randomState());
        BlockState sugarCane = Blocks.SUGAR_CANE.defaultBlockState();
        boolean placedAny = false;
        for (LayeredHydrology.Cell cell :
                plan.cellsInChunk(origin.getX() >> 4, origin.getZ() >> 4)) {
            // Wet cells are skipped before the draw, so random is consumed only for dry cells,
            // each of which has a one in seven chance.
            if (cell.hasWater() || random.nextInt(7) != 0) {
                continue;
            }
            // The first block above the top sediment layer.
            BlockPos ground = new BlockPos(
                    cell.x(),
                    cell.bedY() + 1,
                    cell.z());
            // canSurvive applies sugar cane's placement rules, which need water beside the ground
            // block.
            if (!level.getBlockState(ground).isAir() || !sugarCane.canSurvive(level, ground)) {
                continue;
            }
            // Height is 1 to 3, and growth stops at the first occupied or unsupported block, so a
            // stack may come out shorter.
            int height = 1 + random.nextInt(3);
            for (int offset = 0; offset < height; offset++) {
                BlockPos position = ground.above(offset);
                if (!level.getBlockState(position).isAir()
                        || !sugarCane.canSurvive(level, position)) {
                    break;
                }
                setBlock(level, position, sugarCane);
                placedAny = true;
            }
        }
        return placedAny;
    }
}
