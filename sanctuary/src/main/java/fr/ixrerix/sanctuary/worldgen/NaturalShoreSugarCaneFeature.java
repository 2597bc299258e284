/*
 * Decorates dry cells of the natural hydrology plan within the feature's chunk with short stalks
 * of sugar cane. It returns false without reading the plan unless the generator uses the natural
 * settings, since the plan lookup would throw otherwise. Each dry cell has a one-in-seven chance.
 * A stalk of one to three blocks is grown upward from the block above the bed and stops at the
 * first block that is occupied or cannot hold sugar cane. It returns true if at least one block
 * was set.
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

public final class NaturalShoreSugarCaneFeature implements Feature {
    public static final MapCodec<NaturalShoreSugarCaneFeature> CODEC =
            MapCodec.unit(NaturalShoreSugarCaneFeature::new);

    public MapCodec<NaturalShoreSugarCaneFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(
            WorldGenLevel level,
            ChunkGenerator generator,
            RandomSource random,
            BlockPos origin) {
        if (!(generator instanceof NoiseBasedChunkGenerator noiseGenerator)
                || !NaturalHydrologyRuntime.enabled(noiseGenerator)) {
            return false;
        }
        NaturalHydrology.Plan plan = NaturalHydrologyRuntime.plan(
                noiseGenerator,
                level.getLevel().getChunkSource().randomState());
        // The origin's chunk is found by shifting right by 4, so a negative x such as -5 maps to
        // chunk -1.
        int chunkX = origin.getX() >> 4;
        int chunkZ = origin.getZ() >> 4;
        BlockState sugarCane = Blocks.SUGAR_CANE.defaultBlockState();
        boolean changed = false;
        // Dry shore cells occasionally get a short stalk of sugar cane.
        for (NaturalHydrology.Cell cell
                : plan.cellsInChunk(chunkX, chunkZ)) {
            // Wet cells are skipped before the random draw, so only dry cells consume a random
            // value. A draw of 0 out of seven lets a cell grow cane.
            if (cell.hasWater() || random.nextInt(7) != 0) {
                continue;
            }
            BlockPos base = new BlockPos(
                    cell.x(),
                    cell.bedY() + 1,
                    cell.z());
            // The base block must be air and able to hold sugar cane; the plan gives no guarantee
            // that water is close enough.
            if (!level.getBlockState(base).isAir()
                    || !sugarCane.canSurvive(level, base)) {
                continue;
            }
            // Stalk height is 1, 2 or 3. Each block is rechecked because growing upward can hit an
            // obstruction partway up.
            int height = 1 + random.nextInt(3);
            for (int i = 0; i < height; i++) {
                BlockPos pos = base.above(i);
                if (!level.getBlockState(pos).isAir()
                        || !sugarCane.canSurvive(level, pos)) {
                    break;
                }
                setBlock(level, pos, sugarCane);
                changed = true;
            }
        }
        return changed;
    }
}
