// Stand-in for Minecraft's NoiseRouter: only what Sanctuary calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record NoiseRouter(DensityFunction temperature, DensityFunction vegetation, DensityFunction continents,
                          DensityFunction erosion, DensityFunction depth, DensityFunction ridges,
                          DensityFunction chunkSurfaceLevel, DensityFunction finalDensity) {
}
