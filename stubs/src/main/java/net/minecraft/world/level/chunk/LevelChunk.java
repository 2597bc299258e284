// Stand-in for Minecraft's LevelChunk: only what Sanctuary calls.
package net.minecraft.world.level.chunk;

public class LevelChunk {
}
