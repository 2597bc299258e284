package fr.ixrerix.sanctuary.worldgen;

/** Smoothstep falloff outside an ellipse offset along z; the seed is not used. */
public final class Relief30 {
    private Relief30() {
    }

    /**
     * Returns 0 inside the ellipse and 1 from 0.45 beyond its unit edge, with smoothstep between;
     * at radius 1000 the ellipse spans x = ±620 and z = -250 ± 80.
     */
    public static double influence(long seed, int x, int z, double radius) {
        double along = x / (radius * 0.62);
        // The cross half-width never drops below 20 blocks, so small radii still give a band of
        // usable width.
        double half = Math.max(20.0, radius * 0.08);
        double across = (z + radius * 0.25) / half;
        double ellipse = Math.hypot(along, across);
        double unit = Math.clamp((ellipse - 1.0) / 0.45, 0.0, 1.0);
        return unit * unit * (3.0 - 2.0 * unit);
    }
}
