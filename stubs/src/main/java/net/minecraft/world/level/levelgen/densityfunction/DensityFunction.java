// Stand-in for Minecraft's DensityFunction: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Interval;
import net.minecraft.util.RandomSource;

public interface DensityFunction {
    Codec<DensityFunction> CODEC = Codec.of("density_function");

    DensitySampler compileSampler(CompileContext context);

    default DensityFunction rewriteChildren(DfRewriteRule rule) {
        return this;
    }

    default Interval range() {
        return Interval.of(-1.0F, 1.0F);
    }

    default int domainAxes() {
        return 7;
    }

    default MapCodec<? extends DensityFunction> codec() {
        return null;
    }

    /** What a sampler is compiled against: here only a seed for named random sources. */
    class CompileContext {
        private final long seed;

        public CompileContext(long seed) {
            this.seed = seed;
        }

        public RandomSource createRandom(Identifier id) {
            return RandomSource.create(seed ^ id.toString().hashCode());
        }
    }
}
