// Stand-in for Minecraft's NoiseSettings: only what Sanctuary calls.
package net.minecraft.world.level.levelgen;

public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
}
