// Stand-in for Minecraft's ChunkStep: only what Sanctuary calls.
package net.minecraft.world.level.chunk.status;

public class ChunkStep {
}
