// Stand-in for Minecraft's AbstractHugeMushroomFeature: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public abstract class AbstractHugeMushroomFeature implements Feature {
    private final int foliageRadius;

    protected AbstractHugeMushroomFeature(int foliageRadius) {
        this.foliageRadius = foliageRadius;
    }

    public int getTreeHeight(RandomSource random) {
        // Always 5 here, while Minecraft draws 4 to 6 and doubles it one time in twelve.
        return 5;
    }

    public int foliageRadius() {
        return foliageRadius;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return false;
    }
}
