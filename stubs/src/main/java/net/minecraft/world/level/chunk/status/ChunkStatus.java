// Stand-in for Minecraft's ChunkStatus: only what Sanctuary calls.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
}
