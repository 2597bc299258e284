// Stand-in for Minecraft's BiomeManager: only what Sanctuary calls.
package net.minecraft.world.level.biome;

public class BiomeManager {
}
