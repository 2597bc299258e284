// Stand-in for Minecraft's SimpleRegionStorage: only what Sanctuary calls.
package net.minecraft.world.level.chunk.storage;

public class SimpleRegionStorage {

    public java.util.concurrent.CompletableFuture<java.util.Optional<net.minecraft.nbt.CompoundTag>> read(net.minecraft.world.level.ChunkPos pos) {
        // Always empty, as if nothing were stored.
        return java.util.concurrent.CompletableFuture.completedFuture(java.util.Optional.empty());
    }
}
