// Stand-in for Minecraft's LevelChunkSection: only what Sanctuary calls.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}
