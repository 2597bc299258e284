// Stand-in for Minecraft's ClampFunction: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

public record ClampFunction(DensityFunction input, float min, float max) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler in = input.compileSampler(context);
        return (sample, x, y, z) -> Math.clamp(in.sampleValue(sample, x, y, z), min, max);
    }
}
