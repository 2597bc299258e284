/*
 * World-generation feature that plants sugar cane on dry hydrology cells in the chunk containing
 * the origin. It resolves the generator binding, asks the hydrology runtime for that chunk's
 * cells, and gives each dry cell a one-in-seven chance. A chosen cell gets a stack of one to three
 * cane blocks above its bed, which stops at the first block that is not air or cannot hold cane.
 */
package fr.ixrerix.sanctuary.worldgen;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.Feature;

public final class PopulationShoreSugarCaneFeature implements Feature {
    /**
     * Unit codec: the feature takes no configuration.
     */
    public static final MapCodec<PopulationShoreSugarCaneFeature> CODEC =
            MapCodec.unit(PopulationShoreSugarCaneFeature::new);

    public MapCodec<PopulationShoreSugarCaneFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(
            WorldGenLevel level, ChunkGenerator generator,
            RandomSource random, BlockPos origin
    ) {
        PopulationGenerationContext.Binding binding =
                PopulationGenerationContext.of(generator, level.getLevel());
        // Without a binding there is no plan to read, so nothing is placed and false is returned.
        if (binding == null) {
            return false;
        }
        NoiseBasedChunkGenerator noise = binding.generator();
        RandomState state = binding.random();
        // Shifting by 4 turns block coordinates into chunk coordinates; for example, x = -1 gives
        // chunk -1.
        List<PopulationHydrology.Cell> cells = PopulationHydrologyRuntime.cellsInChunk(
                noise, state, origin.getX() >> 4, origin.getZ() >> 4);
        BlockState cane = Blocks.SUGAR_CANE.defaultBlockState();
        boolean placed = false;
        for (PopulationHydrology.Cell cell : cells) {
            // Wet cells are skipped before the roll, so the random draw happens only for dry
            // cells.
            if (cell.hasWater() || random.nextInt(7) != 0) {
                continue;
            }
            // Cane starts one block above the bed surface.
            BlockPos base = new BlockPos(cell.x(), cell.bedY() + 1, cell.z());
            if (!level.getBlockState(base).isAir() || !cane.canSurvive(level, base)) {
                continue;
            }
            // Height is 1 to 3, but each level is checked again, so the stack may end shorter.
            int height = 1 + random.nextInt(3);
            for (int y = 0; y < height; y++) {
                BlockPos pos = base.above(y);
                if (!level.getBlockState(pos).isAir() || !cane.canSurvive(level, pos)) {
                    break;
                }
                setBlock(level, pos, cane);
                placed = true;
            }
        }
        // True when at least one cane block was set.
        return placed;
    }
}
