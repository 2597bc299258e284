// Stand-in for Minecraft's Biome: only what Sanctuary calls.
package net.minecraft.world.level.biome;

public class Biome {
}
