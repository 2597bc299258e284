/*
 * Wraps a terrain density and reshapes its solid parts into the rift layout. Air, and points the
 * layout cannot affect, keep the terrain's own value. Compiling draws a layout from the random
 * named LAYOUT_RANDOM and stores it in the sampler. layout later reads it back from a
 * RandomState's compiled sampler.
 */
package fr.ixrerix.sanctuary.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fr.ixrerix.sanctuary.SanctuaryMod;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * The rift's terrain domain. The wrapped density supplies the natural terrain,
 * and where it is solid the compiled sampler reshapes it into the rift layout
 * using the warp and detail samples.
 */
public record RiftIslandDensity(
        DensityFunction terrain,
        DensityFunction warp,
        DensityFunction detail
) implements DensityFunction {
    /**
     * Names the random that the layout seed is drawn from at compile time.
     */
    public static final Identifier LAYOUT_RANDOM =
            SanctuaryMod.id("rift_layout_alpha8");

    public static final MapCodec<RiftIslandDensity> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    DensityFunction.CODEC.fieldOf("terrain").forGetter(RiftIslandDensity::terrain),
                    DensityFunction.CODEC.fieldOf("warp").forGetter(RiftIslandDensity::warp),
                    DensityFunction.CODEC.fieldOf("detail").forGetter(RiftIslandDensity::detail)
            ).apply(instance, RiftIslandDensity::new));

    @Override
    public DensitySampler compileSampler(
            DensityFunction.CompileContext context
    ) {
        // The three children are compiled first, and the layout is built from one long drawn from
        // the named random. Each compiled sampler therefore carries its own layout object.
        return new RiftSampler(
                terrain.compileSampler(context),
                warp.compileSampler(context),
                detail.compileSampler(context),
                RiftShape.layout(context.createRandom(LAYOUT_RANDOM).nextLong()));
    }

    public RiftShape.Layout layout(RandomState randomState) {
        // This relies on the random state returning this function's own compiled sampler. If that
        // sampler is not a RiftSampler, the layout cannot be recovered and the method throws.
        DensitySampler sampler = randomState.getSampler(this);
        if (sampler instanceof RiftSampler rift) {
            return rift.layout();
        }
        throw new IllegalStateException(
                "The rift density was unexpectedly replaced by another sampler");
    }

    public static final class RiftSampler implements DensitySampler {
        private final DensitySampler terrain;
        private final DensitySampler warp;
        private final DensitySampler detail;
        private final RiftShape.Layout layout;

        private RiftSampler(
                DensitySampler terrain,
                DensitySampler warp,
                DensitySampler detail,
                RiftShape.Layout layout
        ) {
            this.terrain = terrain;
            this.warp = warp;
            this.detail = detail;
            this.layout = layout;
        }

        public RiftShape.Layout layout() {
            return layout;
        }

        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            float natural = terrain.sampleValue(context, x, y, z);
            // Points where the terrain value is 0 or less, and columns the layout does not reach,
            // keep the terrain value and skip sampling warp and detail. As a result, the rift
            // never adds material where the terrain is air.
            if (natural <= 0.0F || !RiftShape.mayAffect(layout, x, z)) {
                return natural;
            }
            return RiftShape.density(
                    layout,
                    x,
                    y,
                    z,
                    natural,
                    warp.sampleValue(context, x, y, z),
                    detail.sampleValue(context, x, y, z));
        }

        @Override
        public void sampleVolume(
                SamplerContext context,
                DensityBuffer buffer,
                DensityVolume volume
        ) {
            // Fills the volume point by point through sampleValue, so volume sampling and
            // single-point sampling give the same values.
            DensitySampler.sampleVolumeNaive(context, buffer, volume, this);
        }
    }

    /**
     * Rewrites each child and builds a new record from them. The layout is not stored in the
     * record and is drawn again on the next compile.
     */
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        return new RiftIslandDensity(
                rule.rewrite(terrain),
                rule.rewrite(warp),
                rule.rewrite(detail));
    }

    @Override
    public Interval range() {
        // The lower bound is at most -1 whatever the terrain reports, and the upper bound is the
        // terrain's maximum. For example, a terrain range of [-0.5, 2] is reported as [-1, 2].
        return Interval.of(Math.min(-1.0F, terrain.range().min()), terrain.range().max());
    }

    public int domainAxes() {
        return 7;
    }

    public MapCodec<RiftIslandDensity> codec() {
        return CODEC;
    }
}
