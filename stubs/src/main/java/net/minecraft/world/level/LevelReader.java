// Stand-in for Minecraft's LevelReader: only what Sanctuary calls.
package net.minecraft.world.level;

public interface LevelReader extends net.minecraft.world.level.SignalGetter {

    default net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(net.minecraft.core.BlockPos pos) {
        return null;
    }

    default net.minecraft.world.level.chunk.ChunkAccess getChunk(net.minecraft.core.BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4, net.minecraft.world.level.chunk.status.ChunkStatus.FULL, true);
    }

    default net.minecraft.world.level.chunk.ChunkAccess getChunk(int x, int z, net.minecraft.world.level.chunk.status.ChunkStatus status, boolean create) {
        return null;
    }

    default net.minecraft.core.RegistryAccess registryAccess() {
        return net.minecraft.core.RegistryAccess.EMPTY;
    }

    /**
     * Gives getMinY for every column, while Minecraft returns the heightmap's surface height.
     */
    default int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        return getMinY();
    }

    default int getBrightness(net.minecraft.world.level.LightLayer layer, net.minecraft.core.BlockPos pos) {
        return 0;
    }

    /**
     * Always false here, while Minecraft accepts any y from getMinY to getMaxY.
     */
    default boolean isInsideBuildHeight(int y) {
        return false;
    }

    default boolean isInsideBuildHeight(net.minecraft.core.BlockPos pos) {
        return isInsideBuildHeight(pos.getY());
    }

    default net.minecraft.world.level.chunk.ChunkAccess getChunk(int x, int z) {
        return getChunk(x, z, net.minecraft.world.level.chunk.status.ChunkStatus.FULL, true);
    }
}
