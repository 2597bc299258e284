// Stand-in for Minecraft's UnaryFunction: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public record UnaryFunction(Type type, DensityFunction input) implements DensityFunction {
    public enum Type {
        ABS, SQUARE, CUBE, HALF_NEGATIVE, QUARTER_NEGATIVE, INVERT, SQUEEZE;

        public float apply(float value) {
            return switch (this) {
                case ABS -> Math.abs(value);
                case SQUARE -> value * value;
                case CUBE -> value * value * value;
                case HALF_NEGATIVE -> value > 0.0F ? value : value * 0.5F;
                case QUARTER_NEGATIVE -> value > 0.0F ? value : value * 0.25F;
                case INVERT -> 1.0F / value;
                case SQUEEZE -> {
                    float c = Math.clamp(value, -1.0F, 1.0F);
                    yield c / 2.0F - c * c * c / 24.0F;
                }
            };
        }
    }

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler in = input.compileSampler(context);
        return (sample, x, y, z) -> type.apply(in.sampleValue(sample, x, y, z));
    }

    /** Applies the squeeze curve to another sampler. */
    public record SqueezeSampler(DensitySampler input) implements DensitySampler {
        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            return Type.SQUEEZE.apply(input.sampleValue(context, x, y, z));
        }
    }
}
