/*
 * Precomputes a 65x65 grid of BalancedRelief303 province values covering -radius to +radius on
 * each axis. Grid values of 0.90 or more spread outward with a smooth falloff to build foothills.
 * province bilinearly samples that grid and multiplies the result by two smooth masks. sourceY
 * delegates to BalancedRelief303. roofErosion is a separate height ramp.
 */
package fr.ixrerix.sanctuary.worldgen;

import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

/** Broad plateau body over BalancedRelief303. */
public final class HighPlateaus304 {
    /**
     * An odd size puts index 32 on the origin, so the grid spans -32 to +32 steps.
     */
    private static final int SIZE = 65;
    private final float[] foothills = new float[SIZE * SIZE];
    private final double radius;

    public HighPlateaus304(DensitySampler noise, double radius, long seed) {
        this.radius = radius;
        BalancedRelief303 original = new BalancedRelief303(noise, radius, seed);
        float[] provinces = new float[SIZE * SIZE];
        // For example, radius 256 gives an 8-block step and a width of 64, so reach is 8 cells.
        double step = radius / 32.0;
        double width = Math.clamp(radius * 0.25, 64.0, 96.0);
        for (int z = 0; z < SIZE; z++) for (int x = 0; x < SIZE; x++) {
            provinces[z * SIZE + x] = (float) original.province((int) Math.round((x - 32) * step), (int) Math.round((z - 32) * step));
        }
        int reach = (int) Math.ceil(width / step);
        for (int z = 0; z < SIZE; z++) for (int x = 0; x < SIZE; x++) {
            double value = provinces[z * SIZE + x];
            for (int dz = -reach; dz <= reach; dz++) for (int dx = -reach; dx <= reach; dx++) {
                int nx = x + dx, nz = z + dz;
                if (nx < 0 || nz < 0 || nx >= SIZE || nz >= SIZE) continue;
                double peak = provinces[nz * SIZE + nx];
                // Each cell keeps the larger of its own value and nearby peaks scaled by falloff,
                // so spreading never lowers a cell.
                if (peak < 0.90) continue;
                value = Math.max(value, peak * smooth(1.0 - Math.hypot(dx, dz) * step / width));
            }
            this.foothills[z * SIZE + x] = (float) value;
        }
    }

    public double province(int x, int z) {
        // Maps -radius..radius to 0..64. The clamp below 64 keeps ix + 1 inside the array; x = 0
        // maps to 32.
        double gx = Math.clamp((x / this.radius + 1.0) * 32.0, 0.0, 63.999999);
        double gz = Math.clamp((z / this.radius + 1.0) * 32.0, 0.0, 63.999999);
        int ix = (int) gx, iz = (int) gz; double fx = gx - ix, fz = gz - iz;
        double value = lerp(fz, lerp(fx, this.foothills[iz * SIZE + ix], this.foothills[iz * SIZE + ix + 1]),
                lerp(fx, this.foothills[(iz + 1) * SIZE + ix], this.foothills[(iz + 1) * SIZE + ix + 1]));
        // Flattens the relief near the center and inside an off-center ellipse.
        double minor = Math.max(20.0, this.radius * 0.08);
        double ellipse = Math.hypot(x / (this.radius * 0.62), (z + this.radius * 0.25) / minor);
        // The first mask is 0 within 48 blocks of the center and 1 beyond 112. The second is 0
        // inside the ellipse centered at z = -0.25 radius and reaches 1 about 32 blocks outside it
        // along the minor axis.
        return value * smooth((Math.hypot(x, z) - 48.0) / 64.0) * smooth((ellipse - 1.0) * minor / 32.0);
    }

    public static double sourceY(int y, double province) {
        return BalancedRelief303.sourceY(y, province);
    }
    public static double roofErosion(int y, double regionalNoise) {
        // The roof sits at 357 ± 2. With noise 0 the result ramps from 0 at y 354 to 2 at y 360.
        double roof = 357.0 + 2.0 * Math.tanh(regionalNoise * 2.0);
        return 2.0 * smooth((y - (roof - 3.0)) / 6.0);
    }
    private static double lerp(double t, double a, double b) { return a + t * (b - a); }
    /**
     * Clamped smoothstep: 0 gives 0, 0.5 gives 0.5, and 1 gives 1.
     */
    public static double smooth(double t) { t = Math.clamp(t, 0.0, 1.0); return t * t * (3.0 - 2.0 * t); }
}
