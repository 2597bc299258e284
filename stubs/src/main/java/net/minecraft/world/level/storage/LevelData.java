// Stand-in for Minecraft's LevelData: only what Sanctuary calls.
package net.minecraft.world.level.storage;

public class LevelData {

    public record RespawnData(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, net.minecraft.core.BlockPos pos, float yaw, float pitch) {
        public static RespawnData of(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, net.minecraft.core.BlockPos pos, float yaw, float pitch) {
            return new RespawnData(dimension, pos, yaw, pitch);
        }
    }
}
