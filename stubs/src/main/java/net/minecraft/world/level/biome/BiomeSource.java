// Stand-in for Minecraft's BiomeSource: only what Sanctuary calls.
package net.minecraft.world.level.biome;

public class BiomeSource {
}
