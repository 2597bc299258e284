package fr.ixrerix.sanctuary.worldgen;

/** Pure coordinates, masks and density transforms of the cave relief. */
public final class CavesRelief28 {

    public static final int CAVE_OFFSET = 96;
    public static final int DEFORMATION_START = 180;

    public static final double MAX_HORIZONTAL_SHIFT = 16.0;
    public static final double MAX_VERTICAL_SHIFT = 40.0;

    private CavesRelief28() {}

    public record Warp(double x, double y, double z) {}

    /**
     * One 3D weight, never an x-weight multiplied by a z-weight.
     */
    public static double deformationWeight(int x, int y, int z, double elevatedReach) {
        // A radial distance keeps the weight round about the axis, rather than a square made by
        // separate x and z factors.
        double horizontal = Math.hypot(x, z);
        // The hub term is 0 within 48 blocks of the axis and reaches 1 at 96 blocks.
        double hub = smooth((horizontal - 48.0) / 48.0);
        // The coast term fades from 1 at 0.66 of elevatedReach to 0 at 0.92 of it.
        double coast = 1.0 - smooth((horizontal / elevatedReach - 0.66) / 0.26);
        // The altitude term rises from 0 at y 180 to 1 at y 228.
        double altitude = smooth((y - DEFORMATION_START) / 48.0);
        return altitude * hub * coast;
    }

    public static Warp warp(double weight, float h, float v, float z) {
        // tanh bounds each shift, so the offsets never exceed 16 blocks horizontally or 40
        // vertically, scaled by the weight.
        return new Warp(
                MAX_HORIZONTAL_SHIFT * Math.tanh(1.6 * h) * weight,
                MAX_VERTICAL_SHIFT * Math.tanh(1.6 * v) * weight,
                MAX_HORIZONTAL_SHIFT * Math.tanh(1.6 * z) * weight);
    }

    /**
     * Opens the native caves into the rock inside a vertical band that fades in above
     * y 40 and out above y 202; outside the band the rock is left unchanged.
     */
    public static float carve(float rock, float nativeCaveValue, int y) {
        // Air, with rock at or below zero, is returned unchanged; only solid rock can be opened.
        if (rock <= 0.0F) return rock;
        double low = smooth((y - 40) / 28.0);
        double high = 1.0 - smooth((y - 202) / 30.0);
        double weight = low * high;
        if (weight <= 0.0) return rock;
        // At partial weight the native value is raised by up to 2, so caves open only where the
        // native value is clearly negative. At weight 0.5 the shift is 1.0.
        double nativeSurface = nativeCaveValue + (1.0 - weight) * 2.0;
        // Taking the minimum means the result can only open rock, never fill it.
        return Math.min(rock, (float) Math.clamp(nativeSurface, -1.0, 1.0));
    }

    /**
     * Smoothstep on a value clamped to 0..1: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with flat ends.
     */
    private static double smooth(double value) {
        value = Math.clamp(value, 0.0, 1.0);
        return value * value * (3.0 - 2.0 * value);
    }
}
