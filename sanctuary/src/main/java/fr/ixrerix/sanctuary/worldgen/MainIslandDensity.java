/*
 * Builds a density function that carves a single island out of several child density functions and
 * returns -1 outside a radius of 288 blocks and outside its vertical band. The codec and
 * constructors fill in zero children and a default offset and height for any that are omitted.
 * Compiling turns every child into a sampler once. The sampler then reads them at a vertically
 * shifted y and hands the values to IslandShape. Rewriting rebuilds the record with rewritten
 * children and the same offset and height.
 */
package fr.ixrerix.sanctuary.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public record MainIslandDensity(
        DensityFunction terrain,
        DensityFunction distortion,
        DensityFunction sculpt,
        DensityFunction detail,
        int verticalOffset,
        int height,
        DensityFunction underside)
        implements DensityFunction {
    /**
     * vertical_offset must be between 0 and 128 and height between 256 and 384, both inclusive.
     * Sculpt, detail and underside default to the zero function when absent.
     */
    public static final MapCodec<MainIslandDensity> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                            DensityFunction.CODEC.fieldOf("terrain")
                                    .forGetter(MainIslandDensity::terrain),
                            DensityFunction.CODEC.fieldOf("distortion")
                                    .forGetter(
                                            MainIslandDensity::distortion),
                            DensityFunction.CODEC.optionalFieldOf(
                                            "sculpt",
                                            DensityFunctions.zero())
                                    .forGetter(MainIslandDensity::sculpt),
                            DensityFunction.CODEC.optionalFieldOf(
                                            "detail",
                                            DensityFunctions.zero())
                                    .forGetter(MainIslandDensity::detail),
                            Codec.intRange(0, 128)
                                    .optionalFieldOf("vertical_offset", 0)
                                    .forGetter(
                                            MainIslandDensity::verticalOffset),
                            Codec.intRange(256, 384)
                                    .optionalFieldOf(
                                            "height",
                                            256)
                                    .forGetter(MainIslandDensity::height),
                            DensityFunction.CODEC.optionalFieldOf(
                                            "underside",
                                            DensityFunctions.zero())
                                    .forGetter(
                                            MainIslandDensity::underside))
                    .apply(instance, MainIslandDensity::new));

    /**
     * Leaves sculpt and detail at zero and uses the four-argument defaults for everything else.
     */
    public MainIslandDensity(
            DensityFunction terrain,
            DensityFunction distortion) {
        this(
                terrain,
                distortion,
                DensityFunctions.zero(),
                DensityFunctions.zero());
    }

    /**
     * Offset 0, height 256 and a zero underside select the plain IslandShape.density path in the
     * sampler.
     */
    public MainIslandDensity(
            DensityFunction terrain,
            DensityFunction distortion,
            DensityFunction sculpt,
            DensityFunction detail) {
        this(
                terrain,
                distortion,
                sculpt,
                detail,
                0,
                256,
                DensityFunctions.zero());
    }

    /**
     * All five children are compiled here, once, even though the plain path never samples the
     * underside. The returned sampler captures them along with the record's offset and height.
     */
    @Override
    public DensitySampler compileSampler(
            DensityFunction.CompileContext context) {
        DensitySampler terrain = this.terrain.compileSampler(context);
        DensitySampler distortion = this.distortion.compileSampler(context);
        DensitySampler sculpt = this.sculpt.compileSampler(context);
        DensitySampler detail = this.detail.compileSampler(context);
        DensitySampler underside = this.underside.compileSampler(context);
        return new DensitySampler() {
            @Override
            public float sampleValue(
                    SamplerContext context,
                    int x,
                    int y,
                    int z) {
                // Uses the horizontal distance from the origin, so the island is bounded by a
                // circle: at (200, 210) the distance is about 290, which returns -1. Also returns
                // -1 for y at or below 0 and at or above height.
                if (Math.hypot(x, z) >= 288.0
                        || y <= 0 || y >= height) {
                    return -1.0F;
                }
                // Children are sampled at y minus the offset, which shifts their vertical features
                // up by verticalOffset. The coastline distortion is always read at y = 0, so it
                // varies only horizontally.
                int sampleY = y - verticalOffset;
                float base = terrain.sampleValue(context, x, sampleY, z);
                float coastline = distortion.sampleValue(context, x, 0, z);
                float bowl = sculpt.sampleValue(context, x, sampleY, z);
                float erosion = detail.sampleValue(context, x, sampleY, z);
                // Only the exact default pair of offset 0 and height 256 takes this path; any
                // other combination, even with a zero offset, goes through raisedDensity with the
                // underside value.
                if (verticalOffset == 0 && height == 256) {
                    return IslandShape.density(
                            x,
                            y,
                            z,
                            base,
                            coastline,
                            bowl,
                            erosion);
                }
                float ceiling = underside.sampleValue(
                        context,
                        x,
                        sampleY,
                        z);
                return IslandShape.raisedDensity(
                        x,
                        y,
                        z,
                        base,
                        coastline,
                        bowl,
                        erosion,
                        ceiling,
                        verticalOffset,
                        height);
            }

            @Override
            public void sampleVolume(
                    SamplerContext context,
                    DensityBuffer array,
                    DensityVolume volume) {
                // Volumes are filled point by point through sampleValue above, so the radius and
                // height cut-offs apply to every cell.
                DensitySampler.sampleVolumeNaive(
                        context,
                        array,
                        volume,
                        this);
            }
        };
    }

    /**
     * Offset and height are plain ints and carry over unchanged; only the five child functions go
     * through the rewrite rule.
     */
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        return new MainIslandDensity(
                rule.rewrite(terrain),
                rule.rewrite(distortion),
                rule.rewrite(sculpt),
                rule.rewrite(detail),
                verticalOffset,
                height,
                rule.rewrite(underside));
    }

    /**
     * The declared output bounds are -1 to 1. The -1 early returns fall on the lower bound.
     */
    @Override
    public Interval range() {
        return Interval.of(
                -1.0F,
                1.0F);
    }

    public int domainAxes() {
        return 7;
    }

    public MapCodec<MainIslandDensity> codec() {
        return CODEC;
    }
}
