// Stand-in for Minecraft's DensityBuffer: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction;

public class DensityBuffer {
}
