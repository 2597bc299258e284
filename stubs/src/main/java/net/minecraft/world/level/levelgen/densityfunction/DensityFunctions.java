// Stand-in for Minecraft's DensityFunctions: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction;

public class DensityFunctions {
}
