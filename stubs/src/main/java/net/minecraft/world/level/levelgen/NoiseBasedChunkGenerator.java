// Stand-in for Minecraft's NoiseBasedChunkGenerator: only what Sanctuary calls.
package net.minecraft.world.level.levelgen;

public class NoiseBasedChunkGenerator {
}
