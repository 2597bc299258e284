// Stand-in for Minecraft's ChunkGenerator: only what Sanctuary calls.
package net.minecraft.world.level.chunk;

public class ChunkGenerator {
}
