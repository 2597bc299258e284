// Stand-in for Minecraft's ConstantFunction: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction.generator;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

public record ConstantFunction(float value) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        return (sample, x, y, z) -> value;
    }
}
