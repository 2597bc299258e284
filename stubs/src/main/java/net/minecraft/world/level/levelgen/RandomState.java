// Stand-in for Minecraft's RandomState: only what Sanctuary calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Registry;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraft.world.level.biome.Climate;

public class RandomState {
    private final long seed;
    private final NoiseGeneratorSettings settings;

    private RandomState(long seed, NoiseGeneratorSettings settings) {
        this.seed = seed;
        this.settings = settings;
    }

    /**
     * The noise registry is ignored here, while Minecraft builds its noises from it.
     */
    public static RandomState create(Registry<NormalNoise.NoiseParameters> noises, long seed, NoiseGeneratorSettings settings) {
        return new RandomState(seed, settings);
    }

    public long seed() {
        return seed;
    }

    public DensitySampler getSampler(DensityFunction function) {
        return function.compileSampler(new DensityFunction.CompileContext(seed));
    }

    public float sampleBlockValueUncached(DensityFunction function, int x, int y, int z) {
        return getSampler(function).sampleValue(SamplerContext.EMPTY_UNCACHED, x, y, z);
    }

    public Climate.Sampler createClimateSampler(SamplerContext context) {
        return new Climate.Sampler();
    }
}
