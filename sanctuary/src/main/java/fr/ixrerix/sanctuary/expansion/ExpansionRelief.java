/*
 * Shapes the vertical profile of expansion islands. column turns noise and the island's relief
 * type into per-column uplift, canyon and crater weights that fade to zero between 0.70 and 1.0 of
 * the radius. sourceY then shifts the source height by the uplift, and sculpt cuts canyon and
 * crater hollows out of solid density. Coordinate helpers map world positions to the unscaled
 * source island, horizontally by the horizontal scale and vertically around reference height 170;
 * origin islands stay unscaled.
 */
package fr.ixrerix.sanctuary.expansion;

/** Vertical relief shaping for expansion islands. */
public final class ExpansionRelief {
    /** Reference height around which vertical scaling is applied. */
    public static final double VERTICAL_ANCHOR = 170.0;
    /**
     * Uplift starts at reference height 160 and reaches its full amount 144 blocks higher, at 304.
     */
    public static final double UPPER_START = 160.0;
    public static final double UPPER_TRANSITION = 144.0;
    /**
     * The crater cut begins at this reference height and reaches full strength 14 blocks above it.
     */
    public static final double CRATER_FLOOR = 188.0;

    public record Column(double uplift, double canyonWeight, double craterWeight) {}

    private ExpansionRelief() {}

    /** Origin islands keep scale 1. */
    public static double horizontalScale(ExpansionIsland island) {
        return island.origin() ? 1.0 : island.horizontalScale();
    }

    public static double verticalScale(ExpansionIsland island) {
        // Example: horizontal scale 4 gives vertical scale 2; scale 0.09 gives 0.3, which is
        // raised to the 0.4 floor.
        return island.origin() ? 1.0 : Math.max(0.4, Math.sqrt(island.horizontalScale()));
    }

    /** Maps a world coordinate to the source coordinate of the scaled island. */
    public static int sourceX(ExpansionIsland island, int x) {
        return (int) Math.round(((double) x - island.centerX()) / horizontalScale(island));
    }

    public static int sourceZ(ExpansionIsland island, int z) {
        return (int) Math.round(((double) z - island.centerZ()) / horizontalScale(island));
    }

    /** Converts a world Y to reference height; inverse of worldY. */
    public static double referenceY(ExpansionIsland island, double y) {
        // Example with vertical scale 2: world Y 210 maps to 170 + 40 / 2 = 190, and worldY(190)
        // returns 210.
        return VERTICAL_ANCHOR + (y - VERTICAL_ANCHOR) / verticalScale(island);
    }

    public static double worldY(ExpansionIsland island, double referenceY) {
        return VERTICAL_ANCHOR + (referenceY - VERTICAL_ANCHOR) * verticalScale(island);
    }

    /** Source height for a world Y, shifted by the column uplift above UPPER_START. */
    public static double sourceY(ExpansionIsland island, Column column, double y) {
        double r = referenceY(island, y);
        // Lowering the source height makes the world terrain appear raised. Example: uplift 20 at
        // reference 232 gives smoothstep(72 / 144) = 0.5, so the source height is 222.
        return r - column.uplift() * smoothstep((r - UPPER_START) / UPPER_TRANSITION);
    }

    /** Cuts canyon and crater hollows out of positive source density. */
    public static float sculpt(ExpansionIsland island, Column column, double y, float source) {
        // Air stays air, so sculpting only removes material and never adds it.
        if (source <= 0.0F) return source;
        double r = referenceY(island, y);
        // Generation 24 limits the canyon to a vertical band; other generations cut everything above Y120.
        double canyon = island.generation() == 24
            ? smoothstep((r - 126.0 - column.uplift() * 0.35) / 16.0)
                * smoothstep((226.0 + column.uplift() * 0.35 - r) / 18.0)
            : smoothstep((r - 120.0) / 34.0);
        // The 2.10 factor lets a full weight drive even density 1 below zero.
        canyon *= 2.10 * column.canyonWeight();
        double crater = 2.10 * column.craterWeight() * smoothstep((r - CRATER_FLOOR) / 14.0);
        // Only the stronger of the two cuts applies.
        return (float) Math.clamp(source - Math.max(canyon, crater), -1.0, 1.0);
    }

    /** True inside the crater of a volcano island. */
    public static boolean inCrater(ExpansionIsland island, int x, int z) {
        // The threshold is reached only within about 0.11 of the radius from the centre.
        return island.relief().equals("volcano") && column(island, x, z).craterWeight() >= 0.95;
    }

    public static int craterFloorY(ExpansionIsland island) {
        return (int) Math.floor(worldY(island, CRATER_FLOOR));
    }

    /** Relief weights of a single column, faded out toward the island edge. */
    public static Column column(ExpansionIsland island, int x, int z) {
        double dx = (double) x - island.centerX(), dz = (double) z - island.centerZ();
        double radius = island.radius(), d = Math.hypot(dx, dz) / radius;
        // Example: d 0.85 gives smoothstep(0.5) = 0.5, halving every weight.
        double mask = 1.0 - smoothstep((d - 0.70) / 0.30);
        if (mask <= 0.0) return new Column(0.0, 0.0, 0.0);
        long seed = island.seed();
        // Noise features span about 40% of the radius but never less than 16 blocks.
        double scale = Math.max(16.0, radius * 0.40);
        double base = noise(seed, dx / scale, dz / scale);
        double detail = noise(seed ^ 0x0A12DE7A1L, dx / (scale * 0.43), dz / (scale * 0.43));

        // canyon and crater stay zero except in the cases that set them.
        double canyon = 0.0, crater = 0.0, raw = switch (island.relief()) {
            case "natural", "ocean" -> {
                // Where base crosses zero the ridge term peaks, adding up to 5 blocks of chained
                // ridges.
                double chainedRidge = Math.pow(1.0 - Math.abs(base), 4.0);
                yield Math.clamp(12.0 * base + 5.0 * detail + 10.0 * Math.max(0.0, chainedRidge - 0.5),
                    -20.0, 20.0);
            }
            case "peaks" -> {
                double ridge = Math.pow(1.0 - Math.abs(base), 3.0);
                yield Math.clamp(10.0 * detail + 44.0 * ridge, -16.0, 48.0);
            }
            case "canyon" -> {
                double plateau = 8.0 * detail + 16.0 * Math.max(0.0, base);
                double yaw = unit(seed ^ 0xCA1201L) * Math.PI * 2.0;
                double across = dx * Math.cos(yaw) + dz * Math.sin(yaw);
                double along = -dx * Math.sin(yaw) + dz * Math.cos(yaw);
                double phase = unit(seed ^ 0xCA1202L) * Math.PI * 2.0;
                // The canyon line meanders with across; subtracting sin(phase) puts it through the
                // island centre.
                double centre = radius * 0.085 * (Math.sin(across / (radius * 0.36) + phase) - Math.sin(phase));
                double width = Math.clamp(radius * 0.035, 2.25, 12.0);
                // Weight is 1 where along is within width of centre, falls to 0 over a further
                // 0.75 * width, and fades out as |across| goes from 0.62 to 0.82 of the radius.
                canyon = (1.0 - smoothstep((Math.abs(along - centre) - width) / (0.75 * width)))
                    * (1.0 - smoothstep(((Math.abs(across) / radius) - 0.62) / 0.20));
                yield plateau;
            }
            case "volcano" -> {
                double warped = d + 0.018 * detail;
                double shield = Math.pow(Math.max(0.0, 1.0 - warped / 0.68), 1.35);
                double bowl = 1.0 - smoothstep((d - 0.08) / 0.15);
                // Crater weight is 1 up to 0.10 of the radius and 0 beyond 0.19.
                crater = 1.0 - smoothstep((d - 0.10) / 0.09);
                // Uplift is capped at 48 blocks.
                yield Math.clamp(48.0 * shield * (1.0 - 0.90 * bowl) + 3.0 * detail, -6.0, 48.0);
            }
            default -> throw new IllegalArgumentException("Unknown relief " + island.relief());
        };
        return new Column(raw * mask, canyon * mask, crater * mask);
    }

    private static double noise(long seed, double x, double z) {
        // Value noise: the four lattice corners in [-1, 1] are blended with smoothstep weights, so
        // the result stays in [-1, 1].
        long ix = (long) Math.floor(x), iz = (long) Math.floor(z);
        double fx = smoothstep(x - ix), fz = smoothstep(z - iz);
        double a = lattice(seed, ix, iz), b = lattice(seed, ix + 1, iz);
        double c = lattice(seed, ix, iz + 1), d = lattice(seed, ix + 1, iz + 1);
        return a + (b - a) * fx + ((c + (d - c) * fx) - (a + (b - a) * fx)) * fz;
    }

    private static double lattice(long seed, long x, long z) {
        return unit(seed ^ (x * -7046029254386353131L) ^ (z * 7146057691288625177L)) * 2.0 - 1.0;
    }

    private static double unit(long value) {
        // Two xor-shift-multiply rounds mix the bits; the top 53 bits then become a double in [0,
        // 1).
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return ((value ^ (value >>> 31)) >>> 11) * 0x1.0p-53;
    }

    private static double smoothstep(double value) {
        value = Math.clamp(value, 0.0, 1.0);
        return value * value * (3.0 - 2.0 * value);
    }
}
