// Stand-in for Minecraft's ChunkMap: only what Sanctuary calls.
package net.minecraft.server.level;

public class ChunkMap {
}
