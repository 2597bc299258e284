// Stand-in for Minecraft's NoiseGeneratorSettings: only what Sanctuary calls.
package net.minecraft.world.level.levelgen;

public class NoiseGeneratorSettings {
}
