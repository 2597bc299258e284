// Stand-in for Minecraft's Heightmap: only what Sanctuary calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
}
