// Stand-in for Minecraft's ChunkStatusTasks: only what Sanctuary calls.
package net.minecraft.world.level.chunk.status;

public class ChunkStatusTasks {
}
