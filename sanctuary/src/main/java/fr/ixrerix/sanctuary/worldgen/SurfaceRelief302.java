/*
 * Shapes terrain into terrace-like steps: weight fades the effect in by height and horizontal
 * distance, and sourceY shifts the sampled y toward ledge positions in proportion to that weight.
 */
package fr.ixrerix.sanctuary.worldgen;

public final class SurfaceRelief302 {
    private SurfaceRelief302() {}

    public static double weight(int x, int y, int z, double radius) {
        double xzDistance = Math.hypot(x, z);
        // Ramps in over y 140 to 188 and out over y 316 to 352; focus and horizon fade it in past
        // 48 to 80 blocks out and away near 0.86 to 0.98 of the radius.
        double vertical = smooth((y - 140) / 48.0) * (1.0 - smooth((y - 316) / 36.0));
        double focus = smooth((xzDistance - 48.0) / 32.0);
        double horizon = 1.0 - smooth((xzDistance / radius - 0.86) / 0.12);
        return vertical * focus * horizon;
    }

    public static double sourceY(double originalY, double weight, float noise) {
        if (weight <= 0.0) return originalY;
        double period = 6.5 + 1.5 * Math.tanh(noise * 1.5);
        double phase = 11.0 * Math.tanh(noise);
        double band = (originalY + phase) / period;
        double fraction = band - Math.floor(band);
        // Within each band of 5 to 8 blocks set by the noise, the smoothstep pulls heights toward
        // flat steps, and the offset is capped at 2.25 blocks before weighting.
        double ledge = smooth((fraction - 0.30) / 0.40);
        double offset = Math.clamp((ledge - fraction) * period, -2.25, 2.25);
        return originalY + offset * weight;
    }

    private static double smooth(double value) {
        double t = Math.clamp(value, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }
}
