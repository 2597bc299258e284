/*
 * Plants short sugar-cane stalks on dry cells of the surface hydrology plan that lie in the chunk
 * being decorated, and does nothing unless the generator is noise-based with hydrology enabled.
 * Each dry cell has a one-in-seven chance, and a stalk of one to three blocks grows upward from
 * just above the cell's bed.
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

public final class ShoreSugarCaneFeature implements Feature {
    public static final MapCodec<ShoreSugarCaneFeature> CODEC = MapCodec.unit(ShoreSugarCaneFeature::new);

    public MapCodec<ShoreSugarCaneFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        if (!(generator instanceof NoiseBasedChunkGenerator noise) || !HydrologyRuntime.enabled(noise)) return false;
        SurfaceHydrology.Plan hydrology = HydrologyRuntime.plan(noise, level.getLevel().getChunkSource().randomState());
        BlockState cane = Blocks.SUGAR_CANE.defaultBlockState();
        boolean changed = false;
        // Block coordinates shift right by 4 to give chunk coordinates, so x = 37 selects chunk 2.
        for (SurfaceHydrology.Cell cell : hydrology.cellsInChunk(origin.getX() >> 4, origin.getZ() >> 4)) {
            if (cell.hasWater() || random.nextInt(7) != 0) continue;
            BlockPos base = new BlockPos(cell.x(), cell.bedY() + 1, cell.z());
            if (!level.getBlockState(base).isAir() || !cane.canSurvive(level, base)) continue;
            int height = 1 + random.nextInt(3);
            for (int y = 0; y < height; y++) {
                BlockPos pos = base.above(y);
                // Growth stops at the first block that is not air or cannot hold cane, so a stalk
                // can end shorter than the drawn height.
                if (!level.getBlockState(pos).isAir() || !cane.canSurvive(level, pos)) break;
                setBlock(level, pos, cane);
                changed = true;
            }
        }
        // True only if at least one cane block was placed.
        return changed;
    }
}
