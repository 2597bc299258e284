/*
 * Compiles a squeezed, interpolated terrain function into a sampler that samples the inner
 * function exactly at cell corners and blends between them with trilinear interpolation. The inner
 * function qualifies only if every node in its tree is a known type that reads block coordinates
 * alone. compileTerrain calls supportsTerrain and otherwise falls back to the normal compiled
 * sampler. sampleValue returns lattice points directly. For other points it takes the cell's eight
 * corners from a per-thread CornerCache, filling a missing entry with one 2x2x2 sampleVolume call.
 * The cache serves one sampler and context at a time, so select must run before any slot is read
 * or written.
 */
package fr.ixrerix.sanctuary.worldgen;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.generator.ConstantFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.GradientFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.NoiseFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.BinaryFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.ClampFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.LerpFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.SliceFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.UnaryFunction;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;

/**
 * Sampler for a verified coordinate-only interpolated terrain.
 * Cell corners are sampled once and shared through a per-thread cache, then interpolated trilinearly.
 */
public final class ExactInterpolationSampler implements DensitySampler {
    /**
     * Must stay a power of two, because slot() masks the hash with CACHE_SIZE - 1; each slot
     * stores 8 corner floats.
     */
    private static final int CACHE_SIZE = 4096;
    /**
     * Each thread gets its own cache, so no locking is needed, and corners sampled on one thread
     * are never reused on another.
     */
    private static final ThreadLocal<CornerCache> CORNERS = ThreadLocal.withInitial(CornerCache::new);

    private final DensitySampler input;
    private final int cellSizeXz;
    private final int cellSizeY;

    /**
     * Both cell sizes are used as floorMod divisors and as fraction denominators; a zero size
     * makes floorMod throw ArithmeticException.
     */
    ExactInterpolationSampler(DensitySampler input, int cellSizeXz, int cellSizeY) {
        this.input = input;
        this.cellSizeXz = cellSizeXz;
        this.cellSizeY = cellSizeY;
    }

    /**
     * The casts rely on supportsTerrain having matched the squeeze-over-interpolated shape. The
     * squeeze is applied again through SqueezeSampler, so only the interpolation step is replaced.
     */
    public static DensitySampler compileTerrain(DensityFunction terrain, DensityFunction.CompileContext context) {
        if (supportsTerrain(terrain)) {
            InterpolatedFunction interpolated = (InterpolatedFunction) ((UnaryFunction) terrain).input();
            return new UnaryFunction.SqueezeSampler(new ExactInterpolationSampler(
                    interpolated.input().compileSampler(context), interpolated.cellSizeXz(), interpolated.cellSizeY()));
        }
        return terrain.compileSampler(context);
    }

    public static boolean supportsTerrain(DensityFunction terrain) {
        return terrain instanceof UnaryFunction unary
                && unary.type() == UnaryFunction.Type.SQUEEZE
                && unary.input() instanceof InterpolatedFunction interpolated
                && coordinateOnly(interpolated.input(), 0);
    }

    /**
     * Works as a whitelist: any function type not listed returns false, which sends compileTerrain
     * to the normal path. Trees nested deeper than 64 levels are rejected instead of recursed
     * further.
     */
    private static boolean coordinateOnly(DensityFunction function, int depth) {
        if (depth > 64) return false;
        // References are inlined first, so the instanceof tests see the referenced function and
        // not its wrapper.
        function = DfRewriteRule.INLINE_REFERENCE.rewrite(function);
        if (function instanceof ConstantFunction || function instanceof GradientFunction || function instanceof BlendedNoise) return true;
        // The noise itself depends only on coordinates, so only its three shift inputs need
        // checking.
        if (function instanceof NoiseFunction noise) {
            return coordinateOnly(noise.shiftX(), depth + 1)
                    && coordinateOnly(noise.shiftY(), depth + 1)
                    && coordinateOnly(noise.shiftZ(), depth + 1);
        }
        if (function instanceof BinaryFunction binary) {
            return coordinateOnly(binary.left(), depth + 1) && coordinateOnly(binary.right(), depth + 1);
        }
        if (function instanceof LerpFunction lerp) {
            return coordinateOnly(lerp.alpha(), depth + 1)
                    && coordinateOnly(lerp.first(), depth + 1)
                    && coordinateOnly(lerp.second(), depth + 1);
        }
        if (function instanceof UnaryFunction unary) return coordinateOnly(unary.input(), depth + 1);
        if (function instanceof ClampFunction clamp) return coordinateOnly(clamp.input(), depth + 1);
        if (function instanceof SliceFunction slice) return coordinateOnly(slice.input(), depth + 1);
        return false;
    }

    @Override
    public float sampleValue(SamplerContext context, int x, int y, int z) {
        // floorMod keeps offsets in [0, cellSize) for negative coordinates too; for example, x =
        // -1 with a cell size of 4 gives offset 3 and origin -4.
        int offsetX = Math.floorMod(x, cellSizeXz);
        int offsetY = Math.floorMod(y, cellSizeY);
        int offsetZ = Math.floorMod(z, cellSizeXz);
        // On a lattice point all interpolation fractions would be zero, so the corner value is
        // read straight from the input and the cache is skipped.
        if (offsetX == 0 && offsetY == 0 && offsetZ == 0) return input.sampleValue(context, x, y, z);

        int originX = x - offsetX;
        int originY = y - offsetY;
        int originZ = z - offsetZ;
        CornerCache cache = CORNERS.get();
        // Must run before contains, so entries stored for another sampler or context fail the
        // generation check.
        cache.select(this, context);
        int slot = cache.slot(originX, originY, originZ);
        // Two origins that hash to the same slot overwrite each other. contains compares the
        // stored coordinates, so a collision causes a resample and never a wrong value.
        if (!cache.contains(slot, originX, originY, originZ)) {
            // The volume's step equals the cell sizes, so its eight points are the origin and
            // origin + cellSize on each axis.
            DensityVolume lattice = new DensityVolume(2, 2, 2, originX, originY, originZ,
                    cellSizeXz, cellSizeY, cellSizeXz);
            try (ScopedDensityBuffer buffer = context.acquireBuffer(lattice)) {
                input.sampleVolume(context, buffer, lattice);
                cache.select(this, context); // sampleVolume may recurse into another sampler.
                int first = slot * 8;
                // The values are written before store marks the slot valid for this generation.
                for (int i = 0; i < 8; i++) cache.values[first + i] = buffer.get(i);
                cache.store(slot, originX, originY, originZ);
            }
        }

        int first = slot * 8;
        // The buffer order has x as the slowest index and z as the fastest (index = x*4 + y*2 +
        // z), so lerp3's corners x0y0z0, x1y0z0, x0y1z0, x1y1z0 are values 0, 4, 2 and 6 and the
        // z=1 corners are 1, 5, 3 and 7. For example, with a cell size of 4, x=5 gives 1/4.
        return Mth.lerp3((float) offsetX / cellSizeXz, (float) offsetY / cellSizeY, (float) offsetZ / cellSizeXz,
                cache.values[first], cache.values[first + 4],
                cache.values[first + 2], cache.values[first + 6],
                cache.values[first + 1], cache.values[first + 5],
                cache.values[first + 3], cache.values[first + 7]);
    }

    /**
     * Nothing is batched here: each position goes through sampleValue and so shares the corner
     * cache.
     */
    @Override
    public void sampleVolume(SamplerContext context, DensityBuffer buffer, DensityVolume volume) {
        DensitySampler.sampleVolumeNaive(context, buffer, volume, this);
    }

    /**
     * A direct-mapped cache held in parallel arrays indexed by slot. values holds the eight
     * corners of slot s at 8*s to 8*s+7. Weak references let the last sampler and context it
     * served be collected.
     */
    private static final class CornerCache {
        private WeakReference<ExactInterpolationSampler> sampler = new WeakReference<>(null);
        private WeakReference<SamplerContext> context = new WeakReference<>(null);
        private final int[] xs = new int[CACHE_SIZE];
        private final int[] ys = new int[CACHE_SIZE];
        private final int[] zs = new int[CACHE_SIZE];
        private final int[] generations = new int[CACHE_SIZE];
        private final float[] values = new float[CACHE_SIZE * 8];
        /**
         * An entry is valid only while its stored generation equals this one. Every path calls
         * select before contains, and the first select raises the counter to 1, so zero-filled
         * slots never count as filled.
         */
        private int generation;

        void select(ExactInterpolationSampler selected, SamplerContext selectedContext) {
            // The check is by identity, so entries survive repeated calls from the same sampler
            // and context.
            if (sampler.get() == selected && context.get() == selectedContext) return;
            sampler = new WeakReference<>(selected);
            context = new WeakReference<>(selectedContext);
            // When the counter wraps to zero, all slot generations are cleared and counting
            // restarts at 1, so no old entry can match again.
            if (++generation == 0) {
                Arrays.fill(generations, 0);
                generation = 1;
            }
        }

        /**
         * Mixes all three coordinates into one hash and keeps its low bits as the slot index.
         */
        int slot(int x, int y, int z) {
            int hash = x * 0x9e3779b9;
            hash ^= Integer.rotateLeft(y * 0x85ebca6b, 11);
            hash ^= Integer.rotateLeft(z * 0xc2b2ae35, 22);
            hash = (hash ^ (hash >>> 16)) * 0x7feb352d;
            return (hash ^ (hash >>> 15)) & (CACHE_SIZE - 1);
        }

        boolean contains(int slot, int x, int y, int z) {
            return generations[slot] == generation && xs[slot] == x && ys[slot] == y && zs[slot] == z;
        }

        /**
         * Call this only after the slot's eight values have been written.
         */
        void store(int slot, int x, int y, int z) {
            xs[slot] = x;
            ys[slot] = y;
            zs[slot] = z;
            generations[slot] = generation;
        }
    }
}
