// Stand-in for Minecraft's Biomes: only what Sanctuary calls.
package net.minecraft.world.level.biome;

public class Biomes {
}
