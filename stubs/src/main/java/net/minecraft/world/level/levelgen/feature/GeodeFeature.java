// Stand-in for Minecraft's GeodeFeature: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class GeodeFeature implements Feature {
    private final int minGenOffset;
    private final int maxGenOffset;

    public GeodeFeature(int minGenOffset, int maxGenOffset) {
        this.minGenOffset = minGenOffset;
        this.maxGenOffset = maxGenOffset;
    }

    public int minGenOffset() {
        return minGenOffset;
    }

    public int maxGenOffset() {
        return maxGenOffset;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Places nothing and always returns false, while Minecraft builds a geode here.
        return false;
    }
}
