// Stand-in for Minecraft's ChunkPos: only what Sanctuary calls.
package net.minecraft.world.level;

public class ChunkPos {
}
