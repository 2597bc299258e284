// Stand-in for Minecraft's ChunkHolder: only what Sanctuary calls.
package net.minecraft.server.level;

public class ChunkHolder {

    public net.minecraft.world.level.chunk.ChunkAccess getLatestChunk() {
        return null;
    }
}
