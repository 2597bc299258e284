// Stand-in for Minecraft's BinaryFunction: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

public record BinaryFunction(DensityFunction left, DensityFunction right) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler a = left.compileSampler(context), b = right.compileSampler(context);
        return (sample, x, y, z) -> a.sampleValue(sample, x, y, z) + b.sampleValue(sample, x, y, z);
    }
}
