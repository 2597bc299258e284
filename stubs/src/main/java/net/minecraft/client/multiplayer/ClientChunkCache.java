// Stand-in for the host's ClientChunkCache: only what Sanctuary calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    /**
     * Always null, even with create set, where Minecraft gives an empty chunk.
     */
    @Override public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean create) { return null; }
}
