// Stand-in for Minecraft's GradientFunction: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction.generator;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

public record GradientFunction(int fromY, int toY, float fromValue, float toValue) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        return (sample, x, y, z) -> {
            float t = Math.clamp((y - fromY) / (float) (toY - fromY), 0.0F, 1.0F);
            return fromValue + (toValue - fromValue) * t;
        };
    }
}
