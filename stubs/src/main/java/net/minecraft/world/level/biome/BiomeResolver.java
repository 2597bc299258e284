// Stand-in for Minecraft's BiomeResolver: only what Sanctuary calls.
package net.minecraft.world.level.biome;

public class BiomeResolver {
}
