/*
 * Adds floating island bodies to a ground density by taking, at each point, the larger of the
 * ground value and each island's shaped density. The island list is built lazily on the first
 * in-band sample from a Random seeded by this instance's seed. Candidates are tested against
 * existing islands and against the ground density, and the result is published through a volatile
 * field with double-checked locking. sampleValue deforms each island's ellipsoid with three
 * coarse-noise samples taken at fixed coordinate offsets.
 */
package fr.ixrerix.sanctuary.worldgen;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/** Detached floating islands, sampler-only and independent from generation RNG. */
public final class FloatingTerrain306 implements DensitySampler {
    /**
     * Center x, y and z; rx and rz are horizontal half-extents, depth is the extent below the
     * center and rise the extent above it.
     */
    public record Mass(int x, int y, int z, int rx, int rz, int depth, int rise) {}

    private final DensitySampler ground;
    private final DensitySampler coarse;
    private final double radius;
    private final long seed;
    /**
     * Volatile so that a list built under the lock is fully visible to threads that read it
     * without locking.
     */
    private volatile List<Mass> masses;

    public FloatingTerrain306(DensitySampler ground, DensitySampler coarse, double radius, long seed) {
        this.ground = ground;
        this.coarse = coarse;
        this.radius = radius;
        this.seed = seed;
    }

    /**
     * Only the first caller's context is used to probe the ground; later calls return the cached
     * list whatever context they pass.
     */
    public List<Mass> masses(SamplerContext sample) {
        if (this.masses != null) return this.masses;
        synchronized (this) {
            if (this.masses != null) return this.masses;
            Random random = new Random(this.seed ^ 0x306a1b0d1eL);
            ArrayList<Mass> chosen = new ArrayList<>();
            // For example, radius 512 gives 3 islands and radius 256 gives 2.
            int count = this.radius >= 500.0 ? 3 : 2;
            double phase = random.nextDouble() * Math.PI * 2.0;
            for (int i = 0; i < count; i++) {
                for (int attempt = 0; attempt < 24; attempt++) {
                    // Islands are spaced evenly around a circle from a random starting angle, each
                    // jittered by up to ±0.3 rad; with 3 islands they sit about 120° apart.
                    double angle = phase + i * Math.PI * 2.0 / count + (random.nextDouble() - 0.5) * 0.6;
                    // Places each center between 0.40 and 0.62 of the radius from the origin.
                    double distance = this.radius * (0.4 + random.nextDouble() * 0.22);
                    // Center y is 352 to 371, rx 25 to 36, rz 22 to 33, depth 25 to 34 and rise 9
                    // to 17.
                    Mass m = new Mass((int) (Math.cos(angle) * distance), 352 + random.nextInt(20), (int) (Math.sin(angle) * distance),
                            25 + random.nextInt(12), 22 + random.nextInt(12), 25 + random.nextInt(10), 9 + random.nextInt(9));
                    boolean clear = true;
                    for (Mass other : chosen) {
                        // Rejects a candidate whose center lies closer to an accepted one than the
                        // sum of their rx plus 36 blocks.
                        if (Math.hypot(m.x - other.x, m.z - other.z) < m.rx + other.rx + 36) {
                            clear = false;
                            break;
                        }
                    }
                    // Probes twice the island's extent, plus 18 blocks lower, on a 6-block
                    // horizontal and 4-block vertical grid. Any solid ground rejects the
                    // candidate. break leaves only the y loop, and the clear test on the outer
                    // loops stops the rest.
                    for (int z = m.z - m.rz * 2; clear && z <= m.z + m.rz * 2; z += 6) {
                        for (int x = m.x - m.rx * 2; clear && x <= m.x + m.rx * 2; x += 6) {
                            for (int y = m.y - m.depth * 2 - 18; y <= m.y + m.rise * 2; y += 4) {
                                if (this.ground.sampleValue(sample, x, y, z) > 0.0F) {
                                    clear = false;
                                    break;
                                }
                            }
                        }
                    }
                    // After 24 failed attempts the island is dropped, so fewer than count islands
                    // can exist; the log line reports both numbers.
                    if (clear) {
                        chosen.add(m);
                        break;
                    }
                }
            }
            this.masses = List.copyOf(chosen);
            SanctuaryMod.LOGGER.info("Floating terrain306 radius {}: {} / {} coherent bodies", this.radius, this.masses.size(), count);
            return this.masses;
        }
    }

    @Override
    public float sampleValue(SamplerContext sample, int x, int y, int z) {
        float result = this.ground.sampleValue(sample, x, y, z);
        // Outside y 300 to 399 or beyond 0.85 of the radius the ground passes through unchanged,
        // and masses() is not called.
        if (y < 300 || y >= 400 || Math.hypot(x, z) > this.radius * 0.85) return result;
        for (Mass m : masses(sample)) {
            double dx = (double) (x - m.x) / m.rx;
            double dz = (double) (z - m.z) / m.rz;
            // Skips the coarse-noise samples outside a box of 1.8 horizontal radii and 1.5 times
            // depth or rise vertically.
            if (Math.abs(dx) > 1.8 || Math.abs(dz) > 1.8 || y < m.y - m.depth * 1.5 || y > m.y + m.rise * 1.5) continue;
            // Each sample is doubled and clamped to [-1, 1].
            double noise = Math.clamp(2.0F * this.coarse.sampleValue(sample, x + 457, y - 231, z - 619), -1.0F, 1.0F);
            dx += 0.24 * Math.clamp(2.0F * this.coarse.sampleValue(sample, x - 331, y + 179, z + 223), -1.0F, 1.0F);
            dz += 0.24 * Math.clamp(2.0F * this.coarse.sampleValue(sample, x + 613, y - 71, z - 337), -1.0F, 1.0F);
            // Worked example: at the island center with zero noise, body is 1 and the result is
            // 0.30. Straight below the center at y = m.y - depth, vertical is 1 and body is 0,
            // which marks the underside surface.
            double edge = 1.0 - dx * dx - dz * dz + 0.72 * noise;
            double vertical = y < m.y ? (double) (m.y - y) / m.depth : (double) (y - m.y) / m.rise;
            double body = edge - vertical * vertical;
            // Taking the maximum joins the island with the ground.
            result = Math.max(result, (float) Math.clamp(body * 0.30, -1.0, 1.0));
        }
        return result;
    }

    @Override public void sampleVolume(SamplerContext sample, DensityBuffer buffer, DensityVolume volume) {
        DensitySampler.sampleVolumeNaive(sample, buffer, volume, this);
    }
}
