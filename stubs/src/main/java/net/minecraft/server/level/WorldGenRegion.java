// Stand-in for Minecraft's WorldGenRegion: only what Sanctuary calls.
package net.minecraft.server.level;

public class WorldGenRegion {
    /**
     * Every method gives null or false here.
     */
    public net.minecraft.server.level.ServerLevel getLevel() {
        return null;
    }

    public net.minecraft.world.level.ChunkPos getCenter() {
        return null;
    }

    public boolean isWithinWriteZone(net.minecraft.core.BlockPos pos) {
        return false;
    }

    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        return null;
    }
}
