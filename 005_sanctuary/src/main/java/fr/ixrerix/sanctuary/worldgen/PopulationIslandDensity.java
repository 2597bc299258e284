/*
 * Computes the density of a population island by combining child density functions: the raw
 * terrain is shaped by PopulationIslandShape, rifts are then cut per capacity region and caves are
 * carved last. Geology 28 adds warped relief and caves, terraces 29 snaps the warped sample
 * height, and relief 30 scales the relief strength. The codec makes every later feature optional,
 * defaulting to zero functions and false flags, and legacy27 and legacy28 build copies with the
 * later features switched off. Each compiled sampler holds one rift seed and a concurrent cache of
 * rift layouts per region, which all of its calls share.
 */
package fr.ixrerix.sanctuary.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * Density of a population island, with rifts and optional caves, terraces and relief.
 */
public record PopulationIslandDensity(
        DensityFunction terrain,
        DensityFunction distortion,
        DensityFunction sculpt,
        DensityFunction detail,
        DensityFunction underside,
        DensityFunction riftWarp,
        DensityFunction riftDetail,
        IslandCapacity capacity,
        DensityFunction caves28,
        DensityFunction ridges28,
        DensityFunction erosion28,
        boolean geology28,
        boolean terraces29,
        boolean relief30
) implements DensityFunction {

    /**
     * Seven functions are required; "players" defaults to TWENTY and every numbered field defaults
     * to zero or false, so data that lacks them decodes as the plain island.
     */
    public static final MapCodec<PopulationIslandDensity> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    DensityFunction.CODEC.fieldOf("terrain")
                            .forGetter(PopulationIslandDensity::terrain),
                    DensityFunction.CODEC.fieldOf("distortion")
                            .forGetter(PopulationIslandDensity::distortion),
                    DensityFunction.CODEC.fieldOf("sculpt")
                            .forGetter(PopulationIslandDensity::sculpt),
                    DensityFunction.CODEC.fieldOf("detail")
                            .forGetter(PopulationIslandDensity::detail),
                    DensityFunction.CODEC.fieldOf("underside")
                            .forGetter(PopulationIslandDensity::underside),
                    DensityFunction.CODEC.fieldOf("rift_warp")
                            .forGetter(PopulationIslandDensity::riftWarp),
                    DensityFunction.CODEC.fieldOf("rift_detail")
                            .forGetter(PopulationIslandDensity::riftDetail),
                    IslandCapacity.CODEC.optionalFieldOf("players", IslandCapacity.TWENTY)
                            .forGetter(PopulationIslandDensity::capacity),
                    DensityFunction.CODEC.optionalFieldOf("caves_28",
                                    DensityFunctions.zero())
                            .forGetter(PopulationIslandDensity::caves28),
                    DensityFunction.CODEC.optionalFieldOf("ridges_28",
                                    DensityFunctions.zero())
                            .forGetter(PopulationIslandDensity::ridges28),
                    DensityFunction.CODEC.optionalFieldOf("erosion_28",
                                    DensityFunctions.zero())
                            .forGetter(PopulationIslandDensity::erosion28),
                    Codec.BOOL.optionalFieldOf("geology_28", false)
                            .forGetter(PopulationIslandDensity::geology28),
                    Codec.BOOL.optionalFieldOf("terraces_29", false)
                            .forGetter(PopulationIslandDensity::terraces29),
                    Codec.BOOL.optionalFieldOf("relief_30", false)
                            .forGetter(PopulationIslandDensity::relief30)
            ).apply(instance, PopulationIslandDensity::new));

    /**
     * Builds an island with geology, terraces and relief all off.
     */
    public PopulationIslandDensity(
            DensityFunction terrain,
            DensityFunction distortion,
            DensityFunction sculpt,
            DensityFunction detail,
            DensityFunction underside,
            DensityFunction riftWarp,
            DensityFunction riftDetail,
            IslandCapacity capacity
    ) {
        this(terrain, distortion, sculpt, detail, underside, riftWarp, riftDetail,
                capacity, DensityFunctions.zero(), DensityFunctions.zero(),
                DensityFunctions.zero(), false, false, false);
    }

    /**
     * Keeps the geology inputs but leaves terraces and relief off.
     */
    public PopulationIslandDensity(
            DensityFunction terrain,
            DensityFunction distortion,
            DensityFunction sculpt,
            DensityFunction detail,
            DensityFunction underside,
            DensityFunction riftWarp,
            DensityFunction riftDetail,
            IslandCapacity capacity,
            DensityFunction caves28,
            DensityFunction ridges28,
            DensityFunction erosion28,
            boolean geology28
    ) {
        this(terrain, distortion, sculpt, detail, underside, riftWarp, riftDetail,
                capacity, caves28, ridges28, erosion28, geology28, false, false);
    }

    /**
     * Every child is compiled once here, and the anonymous sampler captures the results.
     */
    @Override
    public DensitySampler compileSampler(DensityFunction.CompileContext context) {
        var raw = ExactInterpolationSampler.compileTerrain(terrain, context);
        var edge = distortion.compileSampler(context);
        var coarse = sculpt.compileSampler(context);
        var fine = detail.compileSampler(context);
        var bottom = underside.compileSampler(context);
        var warp = riftWarp.compileSampler(context);
        var fractureDetail = riftDetail.compileSampler(context);
        // Without geology28 these three samplers stay null; the sampler reads them only under
        // geology28, because relief is 0.0 otherwise and relief30 only multiplies it.
        var caves = geology28 ? caves28.compileSampler(context) : null;
        var ridges = geology28 ? ridges28.compileSampler(context) : null;
        var erosion = geology28 ? erosion28.compileSampler(context) : null;
        // One seed comes from the context's named random, and regionSeed then mixes it with each
        // region.
        long seed = context.createRandom(SanctuaryMod.id("population_rifts_alpha10")).nextLong();
        // computeIfAbsent on a concurrent map builds each region's layout once and lets concurrent
        // samples share it.
        var layouts = new ConcurrentHashMap<IslandCapacity.Region, RiftShape.Layout>();

        return new DensitySampler() {
            // Trilinear interpolation of the raw terrain at fractional coordinates.
            private float terrainAt(SamplerContext sample, double x, double y, double z) {
                // Axes with a zero fraction skip their second lattice point: for x = 2.25, y = 5,
                // z = 7 it samples (2,5,7) with weight 0.75 and (3,5,7) with weight 0.25.
                int bx = (int) Math.floor(x);
                int by = (int) Math.floor(y);
                int bz = (int) Math.floor(z);
                double tx = x - bx;
                double ty = y - by;
                double tz = z - bz;
                double value = 0.0;
                for (int dz = 0; dz <= (tz == 0.0 ? 0 : 1); dz++)
                for (int dy = 0; dy <= (ty == 0.0 ? 0 : 1); dy++)
                for (int dx = 0; dx <= (tx == 0.0 ? 0 : 1); dx++) {
                    double weight = (dx == 0 ? 1.0 - tx : tx)
                            * (dy == 0 ? 1.0 - ty : ty)
                            * (dz == 0 ? 1.0 - tz : tz);
                    value += weight * raw.sampleValue(sample,
                            bx + dx, by + dy, bz + dz);
                }
                return (float) value;
            }

            @Override
            public float sampleValue(SamplerContext sample, int x, int y, int z) {
                // Points at or past the terrain limit horizontally from the origin, or outside 0 <
                // y < 384, return -1; for example x = 300, z = 400 lies 500 away.
                if (Math.hypot(x, z) >= capacity.terrainLimit()
                        || y <= 0 || y >= 384) return -1.0F;
                // The children are sampled 64 blocks lower, so world y = 64 reads their y = 0.
                int surfaceY = y - 64;
                float sculptValue = coarse.sampleValue(sample, x, surfaceY, z);
                float detailValue = fine.sampleValue(sample, x, surfaceY, z);
                double relief = geology28
                        ? CavesRelief28.deformationWeight(x, y, z, capacity.radius())
                        : 0.0;
                if (relief30) relief *= Relief30.influence(
                        seed, x, z, capacity.radius());
                float sourceTerrain;
                // The warped path runs only with positive relief, which requires geology28, so the
                // erosion and ridge samplers are non-null here.
                if (relief > 0.0) {
                    // Erosion is read at two offset points to get two separate inputs from one
                    // function.
                    var warp28 = CavesRelief28.warp(relief,
                            erosion.sampleValue(sample, x + 173, y - 59, z - 89),
                            ridges.sampleValue(sample, x, y, z),
                            erosion.sampleValue(sample, x - 211, y + 137, z + 307));
                    double sampleY = surfaceY - warp28.y();
                    if (terraces29) sampleY = Terraces29.sourceY(sampleY,
                            sculptValue, detailValue, Terraces29.weight(y, relief));
                    // Warped coordinates are fractional, so the raw terrain is interpolated
                    // instead of read at a lattice point.
                    sourceTerrain = terrainAt(sample,
                            x - warp28.x(), sampleY, z - warp28.z());
                } else {
                    sourceTerrain = raw.sampleValue(sample, x, surfaceY, z);
                }
                float value = PopulationIslandShape.raisedDensity(
                        x, y, z, sourceTerrain, edge.sampleValue(sample, x, 0, z),
                        sculptValue, detailValue,
                        bottom.sampleValue(sample, x, surfaceY, z),
                        64, 384, capacity);
                // Values at or below zero skip the rift and cave steps.
                if (value <= 0.0F) return value;
                // Each capacity region gets its own rift layout, seeded from the sampler seed and
                // that region.
                var warpRegion = capacity.regionAt(x, z);
                var layout = layouts.computeIfAbsent(warpRegion,
                        region -> RiftShape.layout(regionSeed(seed, region)));
                // Rift layouts work in coordinates relative to the region origin.
                int localX = x - warpRegion.originX();
                int localZ = z - warpRegion.originZ();
                // geology28 picks the 28 variants of both the reach test and the rift density.
                boolean relevant = geology28
                        ? RiftShape.mayAffect28(layout, localX, localZ)
                        : RiftShape.mayAffect(layout, localX, localZ);
                if (relevant) {
                    value = geology28
                            ? RiftShape.density28(layout, localX, y, localZ, value,
                            warp.sampleValue(sample, x, y, z),
                            fractureDetail.sampleValue(sample, x, y, z))
                            : RiftShape.density(layout, localX, y, localZ, value,
                            warp.sampleValue(sample, x, y, z),
                            fractureDetail.sampleValue(sample, x, y, z));
                }
                // Caves carve only positive values strictly between y 40 and 232, with the cave
                // noise read 96 blocks lower.
                if (geology28 && value > 0.0F && y > 40 && y < 232) {
                    value = CavesRelief28.carve(value,
                            caves.sampleValue(sample, x, y - 96, z), y);
                }
                return value;
            }

            @Override
            public void sampleVolume(SamplerContext sample,
                                     DensityBuffer output,
                                     DensityVolume volume) {
                // Volumes are filled point by point, so every point passes through sampleValue
                // above.
                DensitySampler.sampleVolumeNaive(sample, output, volume, this);
            }
        };
    }

    /**
     * Copy with geology turned off and zero geology functions, and with terraces and relief off.
     */
    public PopulationIslandDensity legacy27() {
        return new PopulationIslandDensity(terrain, distortion, sculpt, detail,
                underside, riftWarp, riftDetail, capacity, DensityFunctions.zero(),
                DensityFunctions.zero(), DensityFunctions.zero(), false);
    }

    /**
     * Copy that keeps the geology settings but drops terraces and relief.
     */
    public PopulationIslandDensity legacy28() {
        return new PopulationIslandDensity(terrain, distortion, sculpt, detail,
                underside, riftWarp, riftDetail, capacity, caves28, ridges28,
                erosion28, geology28, false, false);
    }

    /**
     * Region x fills the high 32 bits and z the low 32; masking z keeps a negative z from
     * sign-extending over x, so region (1, -1) gives 0x1FFFFFFFF rather than all ones.
     */
    public static long regionSeed(long population,
                                  IslandCapacity.Region region) {
        long value = population ^ ((long) region.x() << 32)
                ^ (region.z() & 0xFFFFFFFFL) ^ 0xA10CA7E1L;
        // The xor-shift and multiply rounds spread every input bit across the whole result.
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * Only the child functions are rewritten; capacity and the three flags carry over unchanged.
     */
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        return new PopulationIslandDensity(rule.rewrite(terrain),
                rule.rewrite(distortion), rule.rewrite(sculpt),
                rule.rewrite(detail), rule.rewrite(underside),
                rule.rewrite(riftWarp), rule.rewrite(riftDetail),
                capacity, rule.rewrite(caves28), rule.rewrite(ridges28),
                rule.rewrite(erosion28), geology28, terraces29, relief30);
    }

    @Override
    public Interval range() {
        return Interval.of(-1.0F, 1.0F);
    }

    public int domainAxes() {
        return 7;
    }

    public MapCodec<PopulationIslandDensity> codec() {
        return CODEC;
    }
}
