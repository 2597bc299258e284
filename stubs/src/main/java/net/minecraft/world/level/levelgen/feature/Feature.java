// Stand-in for Minecraft's Feature: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public interface Feature {
    boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);

    default MapCodec<? extends Feature> codec() {
        // Null unless overridden, while Minecraft's features always carry a codec.
        return null;
    }

    default void setBlock(WorldGenLevel level, BlockPos pos, BlockState state) {
        level.setBlock(pos, state, 3);
    }
}
