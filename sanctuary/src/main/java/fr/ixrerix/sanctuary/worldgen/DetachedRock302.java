/*
 * Wraps a density sampler so that, inside an affected region, small solid bodies read slightly
 * below zero. For a solid sample it runs a breadth-first search over the six face neighbours of
 * positive cells. Finding 33 cells, a cell already known to be attached, or a solid cell outside
 * the region keeps the body. Otherwise every visited cell is marked detached. Input samples and
 * these results sit in a per-thread hashed cache tied to the sampler and context, so the other
 * cells of a classified body are answered without a new search.
 */
package fr.ixrerix.sanctuary.worldgen;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * Removes connected stone bodies of fewer than 33 blocks that lie wholly inside the affected
 * region. A body that reaches 33 blocks or touches unaffected stone stays intact.
 */
public final class DetachedRock302 implements DensitySampler {
    /**
     * Also sizes the search queue: the search stops as soon as it holds this many cells.
     */
    private static final int MIN_BODY = 33;
    /**
     * Each thread gets its own cache, so concurrent sampling never shares slots.
     */
    private static final ThreadLocal<Cache> CACHE = ThreadLocal.withInitial(Cache::new);
    /**
     * Face neighbours only; stone touching by an edge or corner does not connect two bodies.
     */
    private static final int[][] SIDES = new int[][] {
            {1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};

    private final DensitySampler input;
    public DensitySampler input() { return input; }
    private final double radius;
    private final long seed;
    private final boolean broad;
    private final int ceiling;

    public DetachedRock302(DensitySampler input, double radius, long seed) {
        this(input, radius, seed, false);
    }

    public DetachedRock302(DensitySampler input, double radius, long seed, boolean broad) {
        // The default ceiling only matters in broad mode.
        this(input, radius, seed, broad, 376);
    }

    public DetachedRock302(DensitySampler input, double radius, long seed, boolean broad, int ceiling) {
        this.input = input;
        this.radius = radius;
        this.seed = seed;
        this.broad = broad;
        this.ceiling = ceiling;
    }

    private boolean affected(int x, int y, int z) {
        // Broad mode uses a fixed shell: 170 < y < ceiling and a horizontal distance from the
        // origin between 48 and radius + 32, e.g. out to 232 for radius 200.
        if (broad) return y > 170 && y < ceiling
                && Math.hypot(x, z) > 48.0
                && Math.hypot(x, z) < radius + 32.0;
        return SurfaceRelief302.weight(x, y, z, radius)
                * Relief30.influence(seed, x, z, radius) > 0.0;
    }

    @Override
    public float sampleValue(SamplerContext context, int x, int y, int z) {
        // Outside the region the input is returned directly, without using the cache.
        if (!affected(x, y, z)) return input.sampleValue(context, x, y, z);
        Cache cache = CACHE.get();
        // A different sampler or context invalidates every slot, so values from another density
        // never leak in.
        cache.select(this, context);
        int start = cache.get(this, context, x, y, z);
        float value = cache.values[start];
        // Status 2 marks stone known to be attached, 3 stone known to be detached.
        if (value <= 0F || cache.status[start] == 2) return value;
        if (cache.status[start] == 3) return -1.0E-6F;

        int[] qx = new int[MIN_BODY], qy = new int[MIN_BODY], qz = new int[MIN_BODY];
        qx[0] = x; qy[0] = y; qz[0] = z;
        int count = 1;
        boolean accepted = false;
        search:
        for (int head = 0; head < count; head++) for (int[] side : SIDES) {
            int nx = qx[head]+side[0], ny = qy[head]+side[1], nz = qz[head]+side[2];
            boolean duplicate = false;
            for (int i = 0; i < count; i++) if (qx[i]==nx&&qy[i]==ny&&qz[i]==nz)
                { duplicate = true; break; }
            if (duplicate) continue;
            int neighbor = cache.get(this, context, nx, ny, nz);
            // Air and known-detached cells are not expanded; status 1 cells are queued and
            // searched.
            if (cache.values[neighbor] <= 0F || cache.status[neighbor] == 3) continue;
            // Touching an attached cell or solid stone outside the region ties this body to kept
            // stone.
            if (cache.status[neighbor] == 2 || !affected(nx, ny, nz)) {
                accepted = true;
                break search;
            }
            qx[count]=nx; qy[count]=ny; qz[count]=nz;
            if (++count == MIN_BODY) {
                accepted = true;
                break search;
            }
        }
        byte status = accepted ? (byte) 2 : (byte) 3;
        // cache.get re-samples any visited cell whose slot was overwritten during the search, so
        // the status lands in that cell's current slot.
        for (int i = 0; i < count; i++) cache.status[cache.get(this, context, qx[i], qy[i], qz[i])] = status;
        // A detached cell gets a tiny negative value instead of its input value, so it reads as
        // empty.
        return accepted ? value : -1.0E-6F;
    }

    @Override
    public void sampleVolume(SamplerContext context, DensityBuffer output, DensityVolume bounds) {
        // Volume sampling goes point by point through sampleValue so the body search applies to
        // every cell.
        DensitySampler.sampleVolumeNaive(context, output, bounds, this);
    }

    /** Per-thread hashed cache of input samples; each slot keeps the latest position stored in it. */
    private static final class Cache {
        /**
         * A power of two, so the mask in get yields an index from 0 to 65535.
         */
        private static final int SIZE = 65536;
        /**
         * Weak references let the sampler and context be collected while this per-thread cache
         * lives on.
         */
        private WeakReference<DetachedRock302> owner = new WeakReference<>(null);
        private WeakReference<SamplerContext> context = new WeakReference<>(null);
        private final int[] xs = new int[SIZE], ys = new int[SIZE], zs = new int[SIZE];
        private final int[] stamps = new int[SIZE];
        private final float[] values = new float[SIZE];
        private final byte[] status = new byte[SIZE];
        /**
         * A slot is valid only when its stamp equals generation, so raising generation drops all
         * slots at once; on wrap to zero the stamps are cleared and counting restarts at 1.
         */
        private int generation;

        void select(DetachedRock302 source, SamplerContext requested) {
            if (owner.get() == source && context.get() == requested) return;
            owner = new WeakReference<>(source);
            context = new WeakReference<>(requested);
            if (++generation == 0) { Arrays.fill(stamps, 0); generation = 1; }
        }

        int get(DetachedRock302 source, SamplerContext requested, int x, int y, int z) {
            int h = x * 0x9E3779B9 ^ Integer.rotateLeft(y * 0x85EBCA6B, 11)
                    ^ Integer.rotateLeft(z * 0xC2B2AE35, 22);
            // Colliding positions share a slot; the newer sample overwrites the older one and
            // resets its status to 1, meaning sampled but not yet classified.
            int index = (h ^ (h >>> 16)) & (SIZE - 1);
            if (stamps[index] != generation || xs[index] != x || ys[index] != y || zs[index] != z) {
                float value = source.input.sampleValue(requested, x, y, z);
                xs[index]=x; ys[index]=y; zs[index]=z; values[index]=value;
                status[index]=1; stamps[index]=generation;
            }
            return index;
        }
    }
}
