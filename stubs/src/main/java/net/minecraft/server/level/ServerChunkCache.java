// Stand-in for Minecraft's ServerChunkCache: only what Sanctuary calls.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private final ChunkGenerator generator;
    private final RandomState randomState;

    public ServerChunkCache(ChunkMap chunkMap, ChunkGenerator generator, RandomState randomState) {
        this.chunkMap = chunkMap;
        this.generator = generator;
        this.randomState = randomState;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    /**
     * Completes at once without loading any chunk, and hasChunk is always false, unlike the game's
     * cache.
     */
    public CompletableFuture<?> addTicketAndLoadWithRadius(TicketType type, ChunkPos pos, int radius) {
        return CompletableFuture.completedFuture(null);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
    }

    public boolean hasChunk(int x, int z) {
        return false;
    }
}
