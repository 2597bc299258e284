// Stand-in for Minecraft's ChunkSource: only what Sanctuary calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Every lookup finds nothing: chunks come back null and hasChunk is false.
 */
public abstract class ChunkSource {
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        return null;
    }

    public LevelChunk getChunkNow(int x, int z) {
        return null;
    }

    public boolean hasChunk(int x, int z) {
        return false;
    }
}
