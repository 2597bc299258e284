// Stand-in for Minecraft's LerpFunction: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

public record LerpFunction(DensityFunction alpha, DensityFunction first, DensityFunction second) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler t = alpha.compileSampler(context), a = first.compileSampler(context), b = second.compileSampler(context);
        return (sample, x, y, z) -> {
            float f = t.sampleValue(sample, x, y, z);
            float low = a.sampleValue(sample, x, y, z);
            return low + f * (b.sampleValue(sample, x, y, z) - low);
        };
    }
}
