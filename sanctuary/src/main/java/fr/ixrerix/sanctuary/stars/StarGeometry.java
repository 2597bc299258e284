/*
 * Places one to five points on a sphere of radius 100, and the same seed always gives the same
 * layout. Each point after the first tries up to 32 uniform positions. It keeps the first position
 * that lies far enough from every earlier point, or else the farthest one it tried.
 */
package fr.ixrerix.sanctuary.stars;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

public final class StarGeometry {
    public record Point(float x, float y, float z, float size) {}

    /**
     * This is the squared chord between two points 30 degrees apart on a sphere of radius 100,
     * from 2r²(1 − cos θ): 20000 × (1 − 0.8660) ≈ 2679.5, which is a straight-line gap of about
     * 51.8.
     */
    private static final double MIN_DISTANCE_SQUARED = 20_000.0 * (1.0 - Math.cos(Math.toRadians(30.0)));

    private StarGeometry() {}

    public static List<Point> points(long seed, int count) {
        if (count < 1 || count > 5) throw new IllegalArgumentException("Star group size");
        SplittableRandom r = new SplittableRandom(seed);
        ArrayList<Point> points = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // The size is drawn before the attempts, so reordering these draws changes every
            // layout for a given seed.
            float size = i == 0 ? 0.30F : (float) (0.16 + r.nextDouble() * 0.06);
            Point best = null;
            double bestDistance = -1.0;
            for (int attempt = 0; attempt < 32; attempt++) {
                // A uniform y in [-1, 1) and a uniform angle give points spread evenly over the
                // sphere's surface, with radial as the ring radius at that height.
                double y = r.nextDouble() * 2.0 - 1.0;
                double theta = r.nextDouble() * Math.PI * 2.0;
                double radial = Math.sqrt(1.0 - y * y);
                Point candidate = new Point(
                        (float) (100.0 * radial * Math.cos(theta)),
                        (float) (100.0 * y),
                        (float) (100.0 * radial * Math.sin(theta)),
                        size);
                // For the first point the list is empty, so nearest stays infinite, beats -1 and
                // passes the break after a single attempt.
                double nearest = Double.POSITIVE_INFINITY;
                for (Point other : points) {
                    double dx = candidate.x - other.x;
                    double dy = candidate.y - other.y;
                    double dz = candidate.z - other.z;
                    nearest = Math.min(nearest, dx * dx + dy * dy + dz * dz);
                }
                if (nearest > bestDistance) {
                    best = candidate;
                    bestDistance = nearest;
                }
                if (nearest >= MIN_DISTANCE_SQUARED) break;
            }
            points.add(best);
        }
        return List.copyOf(points);
    }
}
