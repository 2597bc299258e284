// Stand-in for Minecraft's ChunkAccess: only what Sanctuary calls.
package net.minecraft.world.level.chunk;

public class ChunkAccess {
}
