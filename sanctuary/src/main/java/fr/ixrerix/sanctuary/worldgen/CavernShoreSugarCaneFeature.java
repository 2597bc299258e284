/*
 * Places sugar cane on dry cavern shore cells of one chunk, only when the world uses a noise
 * generator with cavern hydrology enabled. It fetches the hydrology plan for that generator and
 * random state, picks about one dry cell in seven, and stacks one to three cane blocks above the
 * bed while each block lands in air and can survive.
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

/// Places sparse sugar cane on dry cavern shore cells where it can survive.
public final class CavernShoreSugarCaneFeature implements Feature {
    public static final MapCodec<CavernShoreSugarCaneFeature> CODEC =
            MapCodec.unit(CavernShoreSugarCaneFeature::new);

    public MapCodec<CavernShoreSugarCaneFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(
            WorldGenLevel level,
            ChunkGenerator generator,
            RandomSource random,
            BlockPos origin
    ) {
        // Any other generator, or one with hydrology disabled, gets nothing and the method reports
        // false.
        if (!(generator instanceof NoiseBasedChunkGenerator noise)
                || !CavernHydrologyRuntime.enabled(noise)) {
            return false;
        }
        PopulationHydrology.Plan plan = CavernHydrologyRuntime.plan(
                noise,
                level.getLevel().getChunkSource().randomState()
        );
        BlockState cane = Blocks.SUGAR_CANE.defaultBlockState();
        boolean placed = false;
        // Shifting right by 4 turns block coordinates into chunk coordinates, so only cells in the
        // origin's chunk are used.
        for (PopulationHydrology.Cell cell : plan.cellsInChunk(origin.getX() >> 4, origin.getZ() >> 4)) {
            // The short-circuit means the random draw happens only for dry cells, so the sequence
            // of draws depends on the plan.
            if (cell.hasWater() || random.nextInt(7) != 0) {
                continue;
            }
            BlockPos base = new BlockPos(cell.x(), cell.bedY() + 1, cell.z());
            // The base sits one above the bed; the cell is skipped when that block is occupied or
            // cane cannot survive there.
            if (!level.getBlockState(base).isAir() || !cane.canSurvive(level, base)) {
                continue;
            }
            // Stacking stops at the first occupied or unsupportable block, so a stack may be
            // shorter than the height drawn.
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
        // True when at least one cane block was placed anywhere in the chunk.
        return placed;
    }
}
