// Stand-in for Minecraft's DensityVolume: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction;

public class DensityVolume {
}
