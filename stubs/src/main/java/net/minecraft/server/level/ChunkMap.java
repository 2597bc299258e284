// Stand-in for Minecraft's ChunkMap: only what Sanctuary calls.
package net.minecraft.server.level;

public class ChunkMap {
    /** No chunk is loaded here. */
    protected it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap<net.minecraft.server.level.ChunkHolder> visibleChunkMap = new it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap<>();

    protected it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap<net.minecraft.server.level.ChunkHolder> pendingUnloads = new it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap<>();

    /**
     * Reads always find nothing and writes keep nothing, where the game reads and writes region
     * storage.
     */
    public java.util.concurrent.CompletableFuture<java.util.Optional<net.minecraft.nbt.CompoundTag>> read(net.minecraft.world.level.ChunkPos pos) {
        return java.util.concurrent.CompletableFuture.completedFuture(java.util.Optional.empty());
    }

    public java.util.concurrent.CompletableFuture<Void> write(net.minecraft.world.level.ChunkPos pos, net.minecraft.nbt.CompoundTag tag) {
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    public java.util.concurrent.CompletableFuture<Void> synchronize(boolean flush) {
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    public net.minecraft.server.level.ChunkHolder getUpdatingChunkIfPresent(long pos) {
        return null;
    }
}
