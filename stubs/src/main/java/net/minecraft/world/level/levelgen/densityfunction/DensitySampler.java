// Stand-in for Minecraft's DensitySampler: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction;

public interface DensitySampler {
}
