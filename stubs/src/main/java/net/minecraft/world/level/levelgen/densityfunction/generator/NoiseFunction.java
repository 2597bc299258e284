// Stand-in for Minecraft's NoiseFunction: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction.generator;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

public record NoiseFunction(DensityFunction shiftX, DensityFunction shiftY, DensityFunction shiftZ) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        // Always 0 with the shifts ignored, whereas Minecraft's noise varies by position.
        return (sample, x, y, z) -> 0.0F;
    }
}
