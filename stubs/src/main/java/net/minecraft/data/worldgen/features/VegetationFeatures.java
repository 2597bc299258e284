// Stand-in for Minecraft's VegetationFeatures: only what Sanctuary calls.
package net.minecraft.data.worldgen.features;

public class VegetationFeatures {
}
