/*
 * Wraps a source density function so terrain is sampled inside one island's footprint and height
 * band, and returns -1 everywhere outside it. For each point, ExpansionRelief maps x, y and z into
 * source coordinates. The source is read at the two nearest integer heights and blended linearly,
 * then clamped and sculpted, and ocean shaping is applied when ExpansionOcean23 is active for the
 * island. A per-thread column cache keeps the relief and ocean columns computed for an x and z, so
 * samples down the same column reuse them.
 */
package fr.ixrerix.sanctuary.expansion;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/** Density wrapper that samples the source through the island's relief and ocean shaping. */
public record ExpansionDensity(DensityFunction source, ExpansionIsland island) implements DensityFunction {
    /**
     * Serialises the wrapped source and the island, so the wrapper round-trips with its settings.
     */
    public static final MapCodec<ExpansionDensity> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            DensityFunction.CODEC.fieldOf("source").forGetter(ExpansionDensity::source),
            ExpansionIsland.CODEC.fieldOf("island").forGetter(ExpansionDensity::island)
    ).apply(instance, ExpansionDensity::new));

    /** Per-thread cache of relief and ocean columns, slotted by a hash of x and z. */
    private static final ThreadLocal<ColumnCache> COLUMNS =
            ThreadLocal.withInitial(ColumnCache::new);

    @Override
    public DensitySampler compileSampler(DensityFunction.CompileContext context) {
        DensitySampler original = source.compileSampler(context);
        return new DensitySampler() {
            @Override
            public float sampleValue(SamplerContext sampleContext, int x, int y, int z) {
                // Heights 0 and 384 and anything outside the island give -1, the lowest value in
                // the declared range.
                if (y <= 0 || y >= 384 || !island.contains(x, z)) return -1.0F;
                ExpansionRelief.Column column = COLUMNS.get().get(island, x, z);
                double sourceY = ExpansionRelief.sourceY(island, column, y);
                if (sourceY <= 0.0 || sourceY >= 384.0) return -1.0F;
                int sourceX = ExpansionRelief.sourceX(island, x);
                int sourceZ = ExpansionRelief.sourceZ(island, z);
                // For a sourceY of 70.25, lower is 70, fraction 0.25, and the result is v70 + (v71
                // − v70) × 0.25; an exact integer skips the second sample.
                int lower = (int) Math.floor(sourceY);
                float lowerValue = original.sampleValue(sampleContext, sourceX, lower, sourceZ);
                double fraction = sourceY - lower;
                float sampled = fraction == 0.0 ? lowerValue : (float) (lowerValue
                        + (original.sampleValue(sampleContext, sourceX, lower + 1, sourceZ) - lowerValue) * fraction);
                // Clamping keeps the blended value within -1 to 1 before sculpting.
                float shaped = ExpansionRelief.sculpt(island, column, y, Math.clamp(sampled, -1.0F, 1.0F));
                return ExpansionOcean23.active(island)
                        ? ExpansionOcean23.density(COLUMNS.get().ocean(island, x, z), y, shaped)
                        : shaped;
            }

            @Override
            public void sampleVolume(SamplerContext sampleContext, DensityBuffer buffer, DensityVolume volume) {
                // Volume requests are sampled point by point through sampleValue, so the cache and
                // the shaping apply to every point.
                DensitySampler.sampleVolumeNaive(sampleContext, buffer, volume, this);
            }
        };
    }

    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        return new ExpansionDensity(rule.rewrite(source), island);
    }

    @Override
    public Interval range() {
        return Interval.of(-1.0F, 1.0F);
    }

    public int domainAxes() {
        return 7;
    }

    public MapCodec<ExpansionDensity> codec() {
        return CODEC;
    }

    private static final class ColumnCache {
        private static final int SIZE = 256;
        private ExpansionIsland selected;
        private final int[] xs = new int[SIZE];
        private final int[] zs = new int[SIZE];
        private final ExpansionRelief.Column[] columns = new ExpansionRelief.Column[SIZE];
        private final ExpansionOcean23.Column[] oceans = new ExpansionOcean23.Column[SIZE];
        ExpansionRelief.Column get(ExpansionIsland island, int x, int z) {
            // The island is compared by reference; a different island clears only columns, and the
            // null checks then force both column arrays to be recomputed.
            if (selected != island) {
                selected = island;
                Arrays.fill(columns, null);
            }
            int hash = x * 0x9e3779b9 ^ Integer.rotateLeft(z * 0x85ebca6b, 13);
            // SIZE is a power of two, and & binds looser than -, so masking with 255 selects one
            // of 256 slots.
            int slot = (hash ^ (hash >>> 16)) & SIZE - 1;
            // Each slot holds a single column, so two positions hashing to the same slot replace
            // each other in turn.
            if (columns[slot] == null || xs[slot] != x || zs[slot] != z) {
                columns[slot] = ExpansionRelief.column(island, x, z);
                oceans[slot] = ExpansionOcean23.active(island) ? ExpansionOcean23.column(island, x, z) : null;
                xs[slot] = x;
                zs[slot] = z;
            }
            return columns[slot];
        }

        ExpansionOcean23.Column ocean(ExpansionIsland island, int x, int z) {
            // Calling get first makes sure the slot holds this x and z, and the same hash then
            // reads the ocean column stored beside it.
            this.get(island, x, z);
            int hash = x * 0x9e3779b9 ^ Integer.rotateLeft(z * 0x85ebca6b, 13);
            return oceans[(hash ^ (hash >>> 16)) & SIZE - 1];
        }
    }
}
