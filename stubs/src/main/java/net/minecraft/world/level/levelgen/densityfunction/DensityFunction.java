// Stand-in for Minecraft's DensityFunction: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction;

public interface DensityFunction {
}
