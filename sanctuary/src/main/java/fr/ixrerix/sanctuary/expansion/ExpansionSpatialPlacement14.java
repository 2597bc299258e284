/*
 * Proposes positions for a new spatial-generation island beside a ready parent. Up to 32 seeded
 * draws are scattered within ±π/10 of the requested direction, starting past the required
 * separation and moving one annulus further out every 8 attempts, each snapped to a 16-block grid.
 * Draws beyond ±100000, outside the direction's 45° sector, nearer than the minimum distance or
 * overlapping a saved island are dropped. The same seeds always give the same list. Separation
 * combines both write radii, a corner guard and a size-based gap.
 */
package fr.ixrerix.sanctuary.expansion;

import java.util.ArrayList;
import java.util.List;

public final class ExpansionSpatialPlacement14 {
    public static final int MAX_ATTEMPTS = 32;

    private static final int CHUNK_CORNER_GUARD = 24;
    /**
     * Unit steps indexed like ExpansionIsland.DIRECTIONS; index 0 points toward negative z, and
     * diagonal steps have length √2.
     */
    private static final int[] DX = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] DZ = {-1, -1, 0, 1, 1, 1, 0, -1};
    /**
     * tan(22.5°), half the width of a 45° direction sector.
     */
    private static final double HALF_SECTOR_TANGENT = Math.tan(Math.PI / 8.0D);

    private ExpansionSpatialPlacement14() {}

    public static List<ExpansionIsland> candidates(
            List<ExpansionIsland> islands,
            ExpansionIsland parent,
            ExpansionIsland prototype,
            int minimumDistance
    ) {
        if (!ExpansionIsland.spatialGeneration(parent.generation())
                || prototype.generation() != parent.generation()
                || prototype.origin()) {
            throw new IllegalArgumentException("Spatial placement requires matching generation 14 or 15 expansions");
        }
        if (!parent.status().equals("ready")) {
            throw new IllegalArgumentException("parent_not_ready");
        }
        if (!prototype.parent().equals(parent.id())) {
            throw new IllegalArgumentException("unknown_island");
        }
        ExpansionPlacement.validateDistance(minimumDistance);
        int direction = ExpansionIsland.DIRECTIONS.indexOf(prototype.direction());
        if (direction < 0) {
            throw new IllegalArgumentException("invalid_direction");
        }

        double angle = Math.atan2(DZ[direction], DX[direction]);
        // Draws start at whichever is larger, the required separation or the caller's minimum
        // distance.
        double start = Math.max(minimumSeparation(parent, prototype), minimumDistance);
        double annulus = Math.max(64.0D, writeRadius(prototype) * 0.70D);
        // Mixing both island seeds makes the draws depend only on parent and prototype.
        long drawSeed = mix(prototype.seed() ^ parent.seed() ^ 0x0a14d15c5eedL);
        List<ExpansionIsland> result = new ArrayList<>();
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            long draw = mix(drawSeed + (long) attempt * 0x9e3779b97f4a7c15L);
            // The ±18° jitter fits inside the 22.5° half sector, but snapping to the grid can push
            // a point out, hence the followsDirection check below.
            double candidateAngle = angle + ((unit(draw) * 2.0D - 1.0D) * Math.PI / 10.0D);
            // attempt / 8 adds one annulus every 8 attempts; for example, start 300, annulus 100
            // and attempt 9 give a distance between 424 and 524.
            double distance = start + CHUNK_CORNER_GUARD
                    + (((attempt / 8) + unit(mix(draw ^ 0x00d15c14L))) * annulus);
            long x = Math.round((parent.centerX() + Math.cos(candidateAngle) * distance) / 16.0D) * 16L;
            long z = Math.round((parent.centerZ() + Math.sin(candidateAngle) * distance) / 16.0D) * 16L;
            if (Math.abs(x) > 100_000L
                    || Math.abs(z) > 100_000L
                    || !followsDirection(prototype.direction(), x - parent.centerX(), z - parent.centerZ())
                    || Math.hypot(x - parent.centerX(), z - parent.centerZ()) < minimumDistance) {
                continue;
            }
            ExpansionIsland candidate = new ExpansionIsland(
                    prototype.id(),
                    prototype.parent(),
                    prototype.direction(),
                    prototype.climate(),
                    prototype.diameter(),
                    (int) x,
                    (int) z,
                    prototype.seed(),
                    prototype.relief(),
                    "reserved",
                    prototype.generation()
            );
            // Grid snapping can repeat a position, so repeated candidates are added only once.
            if (islands.stream().noneMatch(saved -> conflicts(candidate, saved)) && !result.contains(candidate)) {
                result.add(candidate);
            }
        }
        return List.copyOf(result);
    }

    public static int writeRadius(ExpansionIsland island) {
        return island.terrainRadius() + 32;
    }

    public static int readRadius(ExpansionIsland island) {
        return writeRadius(island) + 176;
    }

    /**
     * When one side is an origin, the gap is sized by the other island alone. For example, two
     * non-origin islands with terrainRadius 100 and diameter 200 need 132 + 132 + 24 + 48 = 336
     * blocks.
     */
    public static int minimumSeparation(ExpansionIsland a, ExpansionIsland b) {
        int relevantSize = a.origin()
                ? b.diameter()
                : b.origin() ? a.diameter() : Math.max(a.diameter(), b.diameter());
        return writeRadius(a) + writeRadius(b) + CHUNK_CORNER_GUARD + extraGap(relevantSize);
    }

    /**
     * Compares squared distances in doubles, which avoids int overflow and a square root.
     */
    public static boolean conflicts(ExpansionIsland a, ExpansionIsland b) {
        double dx = (double) a.centerX() - b.centerX();
        double dz = (double) a.centerZ() - b.centerZ();
        return dx * dx + dz * dz < Math.pow(minimumSeparation(a, b), 2.0D);
    }

    /**
     * Accepts a point whose projection on the direction is positive and whose sideways offset is
     * within tan(22.5°) of it. The √2 length of diagonal steps scales both sides equally, and the
     * small epsilon keeps exact sector edges inside.
     */
    public static boolean followsDirection(String direction, long dx, long dz) {
        int ordinal = ExpansionIsland.DIRECTIONS.indexOf(direction);
        if (ordinal < 0) {
            return false;
        }
        double projection = dx * (double) DX[ordinal] + dz * (double) DZ[ordinal];
        double cross = dx * (double) DZ[ordinal] - dz * (double) DX[ordinal];
        return projection > 0.0D && Math.abs(cross) <= projection * HALF_SECTOR_TANGENT + 1.0e-9D;
    }

    /**
     * Gap tiers by diameter: up to 64 gives 0, then 16, 48 and 96 up to 512, and 160 above that.
     */
    private static int extraGap(int diameter) {
        if (diameter <= 64) {
            return 0;
        }
        if (diameter <= 128) {
            return 16;
        }
        if (diameter <= 256) {
            return 48;
        }
        if (diameter <= 512) {
            return 96;
        }
        return 160;
    }

    // Maps the top 53 bits to a double in [0, 1).
    private static double unit(long value) {
        return (value >>> 11) * 0x1.0p-53D;
    }

    // SplitMix64 finalizer.
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }
}
