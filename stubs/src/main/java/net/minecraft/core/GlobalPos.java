// Stand-in for Minecraft's GlobalPos: a block position in a named dimension.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    public static final Codec<GlobalPos> CODEC = Codec.of("global_pos");

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }

    public boolean isCloseEnough(ResourceKey<Level> otherDimension, BlockPos otherPos, int distance) {
        return dimension.equals(otherDimension) && pos.distChessboard(otherPos) <= distance;
    }
}
