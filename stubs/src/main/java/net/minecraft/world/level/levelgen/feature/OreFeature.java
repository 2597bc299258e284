// Stand-in for Minecraft's OreFeature: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class OreFeature implements Feature {
    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Always false with no ore placed, unlike Minecraft.
        return false;
    }

    public static final com.mojang.serialization.MapCodec<OreFeature> CODEC = com.mojang.serialization.MapCodec.of("ore");
}
