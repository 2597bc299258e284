/*
 * Builds a fixed set of one to three curved rifts with branches around the origin, using only the
 * world seed, and lowers terrain density near them so generation cuts trenches into solid ground.
 * layout is computed from a seed, and the resulting Layout is passed to density or density28 for
 * each sample. Both density methods first run a cheap column test, mayAffect or mayAffect28. All
 * randomness comes from mix and unit, so a given seed always yields the same layout and the same
 * cut. density carves slots that ignore height, while density28 carves a tilted slab around a
 * per-rift ridge height and leaves a rock bridge uncut.
 */
package fr.ixrerix.sanctuary.worldgen;

import java.util.ArrayList;
import java.util.List;

/** Rift layout and density erosion that leaves the spawn circle and the distant horizon untouched. */
public final class RiftShape {
    /**
     * Columns at or within this horizontal distance of the origin are never changed; the cut fades
     * in over the next 16 blocks and reaches full strength at 36.
     */
    public static final int INNER_UNTOUCHED_RADIUS = 20;
    /**
     * Columns at or beyond this distance are never changed; the cut starts fading at 204 blocks
     * and reaches zero here.
     */
    public static final int OUTER_UNTOUCHED_RADIUS = 224;
    private static final double TWO_PI = Math.PI * 2.0;

    private RiftShape() {
    }

    public record Point(double x, double z) {
    }

    /**
     * A curved stretch centered on (x, z) that runs along (dx, dz), a unit vector in every segment
     * layout builds, for halfLength each way; bend scales the sideways offset from curve, and
     * phase shifts it.
     */
    public record Segment(double x, double z, double dx, double dz,
                          double halfLength, double halfWidth, double bend, double phase) {
    }

    /**
     * id is the rift's own seed; density28 derives ridge height, thickness, tilt and bridge offset
     * from it, so a rift's branches share these with its main segment.
     */
    public record Rift(long id, Segment main, List<Segment> branches) {
        public Rift {
            branches = List.copyOf(branches);
        }
    }

    public record Layout(List<Rift> rifts) {
        public Layout {
            rifts = List.copyOf(rifts);
        }
    }

    public static Layout layout(long worldSeed) {
        List<Rift> result = new ArrayList<>();
        // floorMod keeps the remainder in 0..2 even for negative mixed values, so there are one to
        // three rifts.
        int count = 1 + Math.floorMod(mix(worldSeed + 1), 3);
        double centerAngle = unit(worldSeed + 2) * TWO_PI;

        for (int index = 0; index < count; index++) {
            // Each rift gets its own seed from the world seed and its index, and every per-rift
            // value below reads unit at a different offset of that seed.
            long riftSeed = mix(worldSeed + 0x51F71L + index * 0x9E3779B97F4A7C15L);
            // Rifts are spread evenly around the circle and then jittered by up to ±0.21 radians;
            // with three rifts the nominal angles are 120 degrees apart.
            double angle = centerAngle + TWO_PI * (double) index / count
                    + (unit(riftSeed) - 0.5) * 0.42;
            // Rift centers lie 76 to 136 blocks out and are rounded to whole blocks.
            double distance = 76.0 + unit(riftSeed + 1) * 60.0;
            double startX = Math.rint(Math.cos(angle) * distance);
            double startZ = Math.rint(Math.sin(angle) * distance);
            // The main segment runs roughly tangent to the circle: a quarter turn from the radial
            // angle, plus up to ±0.36 radians.
            double direction = angle + Math.PI / 2.0
                    + (unit(riftSeed + 2) - 0.5) * 0.72;
            // Main length is 84 to 160 blocks, so halfLength is 42 to 80, with half-width 2.8 to
            // 4.5 and bend 6 to 13.
            double length = 84.0 + unit(riftSeed + 3) * 76.0;
            double directionX = Math.cos(direction);
            double directionZ = Math.sin(direction);

            Segment main = new Segment(startX, startZ, directionX, directionZ,
                    length / 2.0, 2.8 + unit(riftSeed + 4) * 1.7,
                    6.0 + unit(riftSeed + 5) * 7.0, unit(riftSeed + 6) * TWO_PI);

            List<Segment> branches = new ArrayList<>();
            int branchCount = 1 + Math.floorMod(mix(riftSeed + 7), 2);
            for (int child = 0; child < branchCount; child++) {
                // The first branch forks a quarter of the length behind the center and turns
                // negatively; the second forks 27 percent ahead and turns positively, each by 0.40
                // to 0.75 radians.
                double fork = child == 0 ? -length * 0.25 : length * 0.27;
                Point forkPoint = centerline(main, fork);
                double branchDirection = direction
                        + (child == 0 ? -1.0 : 1.0) * (0.40 + unit(riftSeed + 8 + child) * 0.35);
                double branchHalf = 12.0 + unit(riftSeed + 12 + child) * 13.0;
                double branchX = Math.cos(branchDirection);
                double branchZ = Math.sin(branchDirection);
                // A provisional branch is centered one branch halfLength (12 to 25) from the fork
                // along its own direction, so its straight start would sit on the fork.
                Segment moved = new Segment(
                        forkPoint.x() + branchX * branchHalf,
                        forkPoint.z() + branchZ * branchHalf,
                        branchX, branchZ, branchHalf,
                        2.2 + unit(riftSeed + 16 + child) * 0.7,
                        2.0 + unit(riftSeed + 20 + child) * 3.0,
                        unit(riftSeed + 24 + child) * TWO_PI);
                /* Shift the branch so that its curved start lies exactly on the fork point. */
                Point oldEnd = centerline(moved, -branchHalf);
                // curve is not zero at the far end: at along = -halfLength it gives
                // -bend·sin(phase), so the provisional start sits sideways off the fork. For
                // example, bend 4 and phase π/2 put it 4 blocks off. The translation below removes
                // that offset without changing the shape.
                Segment branch = new Segment(
                        moved.x() + forkPoint.x() - oldEnd.x(),
                        moved.z() + forkPoint.z() - oldEnd.z(),
                        moved.dx(), moved.dz(), moved.halfLength(),
                        moved.halfWidth(), moved.bend(), moved.phase());
                branches.add(branch);
            }
            result.add(new Rift(riftSeed, main, branches));
        }
        return new Layout(result);
    }

    /**
     * The curve offset uses along clamped to ±halfLength, but the forward term uses along itself,
     * so past either end the point continues straight with the end's sideways offset. At along = 0
     * curve is zero, so (x, z) lies on the line.
     */
    public static Point centerline(Segment segment, double along) {
        double clamped = Math.clamp(along, -segment.halfLength(), segment.halfLength());
        double sideways = curve(segment, clamped);
        return new Point(
                segment.x() + segment.dx() * along - segment.dz() * sideways,
                segment.z() + segment.dz() * along + segment.dx() * sideways);
    }

    /**
     * erosion returns zero wherever near fails, so a false result here means density leaves the
     * column unchanged.
     */
    public static boolean mayAffect(Layout layout, int x, int z) {
        double distance = Math.hypot(x, z);
        if (distance <= INNER_UNTOUCHED_RADIUS || distance >= OUTER_UNTOUCHED_RADIUS) {
            return false;
        }
        for (Rift rift : layout.rifts()) {
            if (near(rift.main(), x, z)) {
                return true;
            }
            for (Segment branch : rift.branches()) {
                if (near(branch, x, z)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static float density(Layout layout, int x, int y, int z,
                                float baselineDensity, float regionalNoise, float detailNoise) {
        // Non-positive density is returned as is, so the carve only lowers solid density.
        if (baselineDensity <= 0.0F || !mayAffect(layout, x, z)) {
            return baselineDensity;
        }
        double regional = Math.clamp(regionalNoise, -1.0F, 1.0F);
        double detail = Math.clamp(detailNoise, -1.0F, 1.0F);
        double carve = 0.0;
        // Overlapping segments take the strongest cut instead of summing, so crossings are no
        // deeper than a single rift.
        for (Rift rift : layout.rifts()) {
            carve = Math.max(carve, erosion(rift.main(), x, z, regional, detail));
            for (Segment branch : rift.branches()) {
                carve = Math.max(carve, erosion(branch, x, z, regional, detail));
            }
        }

        double distance = Math.hypot(x, z);
        // The cut fades from 0 at radius 20 to full at 36, and from full at 204 to 0 at 224; for
        // example, radius 28 gives smoothstep(0.5) = 0.5 and halves the cut.
        double inside = smoothstep((distance - INNER_UNTOUCHED_RADIUS) / 16.0);
        double beforeBorder = smoothstep((OUTER_UNTOUCHED_RADIUS - distance) / 20.0);
        carve *= inside * beforeBorder;
        // The cut is at most 2.1, and the result is floored at -1: baseline 0.5 with a full cut
        // gives -1.6, which is returned as -1.
        return (float) Math.max(-1.0, baselineDensity - carve);
    }

    public static boolean mayAffect28(Layout layout, int x, int z) {
        double distance = Math.hypot(x, z);
        if (distance <= INNER_UNTOUCHED_RADIUS || distance >= OUTER_UNTOUCHED_RADIUS) {
            return false;
        }
        for (Rift rift : layout.rifts()) {
            if (near28(rift.main(), x, z)) {
                return true;
            }
            for (Segment branch : rift.branches()) {
                if (near28(branch, x, z)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static float density28(Layout layout, int x, int y, int z,
                                  float baselineDensity, float regionalNoise, float detailNoise) {
        // For segments from layout, the ridge lies between 133.4 and 198.6 and the slab reaches
        // under 36 blocks from it, so no cut can fall outside y 88..244.
        if (baselineDensity <= 0.0F || y < 88 || y > 244 || !mayAffect28(layout, x, z)) {
            return baselineDensity;
        }
        double regional = Math.clamp(regionalNoise, -1.0F, 1.0F);
        double detail = Math.clamp(detailNoise, -1.0F, 1.0F);
        double carve = 0.0;
        for (Rift rift : layout.rifts()) {
            carve = Math.max(carve, erosion28(rift.main(), rift.id(), x, y, z, regional, detail));
            for (Segment branch : rift.branches()) {
                carve = Math.max(carve, erosion28(branch, rift.id(), x, y, z, regional, detail));
            }
        }

        double distance = Math.hypot(x, z);
        carve *= smoothstep((distance - INNER_UNTOUCHED_RADIUS) / 16.0)
                * smoothstep((OUTER_UNTOUCHED_RADIUS - distance) / 20.0);
        return (float) Math.max(-1.0, baselineDensity - carve);
    }

    /**
     * The across bound covers erosion28's widest reach: curve up to 1.23·bend, tilt up to 0.20 ×
     * 36 = 7.2, regional shift 1.05 and edge 7.3, which totals about 1.23·bend + 15.6.
     */
    private static boolean near28(Segment segment, int x, int z) {
        double relativeX = x - segment.x();
        double relativeZ = z - segment.z();
        double along = relativeX * segment.dx() + relativeZ * segment.dz();
        double across = -relativeX * segment.dz() + relativeZ * segment.dx();
        return Math.abs(along) <= segment.halfLength() + 16.0
                && Math.abs(across) <= segment.bend() * 1.3 + 20.0;
    }

    private static double erosion28(Segment segment, long riftId,
                                    int x, int y, int z,
                                    double regionalNoise, double detailNoise) {
        if (!near28(segment, x, z)) {
            return 0.0;
        }
        double relativeX = x - segment.x();
        double relativeZ = z - segment.z();
        double along = relativeX * segment.dx() + relativeZ * segment.dz();
        double clamped = Math.clamp(along, -segment.halfLength(), segment.halfLength());
        // Ridge height per rift is 150 to 182, rising 0.12 per block along the segment and waving
        // ±7 with a period of about 182 blocks.
        double ridge = 150.0 + unit(riftId + 41) * 32.0 + clamped * 0.12
                + Math.sin(clamped / 29.0 + segment.phase()) * 7.0;
        double thickness = 22.0 + unit(riftId + 42) * 14.0;
        // Full strength within thickness - 10 of the ridge and zero at thickness; for example,
        // thickness 30 with y 25 off the ridge gives 0.5.
        double vertical = smoothstep((thickness - Math.abs((double) y - ridge)) / 10.0);
        if (vertical <= 0.0) {
            return 0.0;
        }

        /* The cut leans sideways with height above or below the ridge. */
        double tilt = 0.13 + unit(riftId + 43) * 0.07;
        // With tilt 0.15, a point 20 blocks above the ridge shifts the cut 3 blocks sideways.
        double equatorZ = -relativeX * segment.dz() + relativeZ * segment.dx()
                - curve(segment, clamped) - (y - ridge) * tilt;
        equatorZ -= regionalNoise * 1.05;
        double meanWidth = segment.halfWidth() + detailNoise * 0.50 + regionalNoise * 0.45;
        meanWidth = Math.clamp(meanWidth, 2.2, 5.7);
        // along - clamped is zero on the segment and grows past its ends, which gives rounded
        // caps.
        double lateral = Math.hypot(equatorZ, along - clamped);
        /* Leave a rock bridge around bridgeCenter. */
        double bridgeCenter = (unit(riftId + 44) - 0.5) * segment.halfLength();
        // bridgeCenter lies in the middle half of the segment; continuous is zero within 3 blocks
        // of it and full beyond 8.
        double continuous = smoothstep((Math.abs(clamped - bridgeCenter) - 3.0) / 5.0);
        // The cut is full where lateral ≤ meanWidth - 1.0 and zero at meanWidth + 1.6.
        return 2.1 * smoothstep((meanWidth + 1.6 - lateral) / 2.6)
                * vertical * continuous;
    }

    /**
     * Padding of 10 along and 1.3·bend + 10 across exceeds erosion's reach: curve ≤ 1.23·bend,
     * noise shift ≤ 1.35 and edge ≤ 7.3.
     */
    private static boolean near(Segment segment, int x, int z) {
        double relativeX = x - segment.x();
        double relativeZ = z - segment.z();
        double along = relativeX * segment.dx() + relativeZ * segment.dz();
        double across = -relativeX * segment.dz() + relativeZ * segment.dx();
        return Math.abs(along) <= segment.halfLength() + 10.0
                && Math.abs(across) <= segment.bend() * 1.3 + 10.0;
    }

    private static double erosion(Segment segment, int x, int z,
                                  double regionalNoise, double detailNoise) {
        if (!near(segment, x, z)) {
            return 0.0;
        }
        double relativeX = x - segment.x();
        double relativeZ = z - segment.z();
        double along = relativeX * segment.dx() + relativeZ * segment.dz();
        double clamped = Math.clamp(along, -segment.halfLength(), segment.halfLength());
        double equatorZ = -relativeX * segment.dz() + relativeZ * segment.dx() - curve(segment, clamped);
        /* Noise shifts the centerline sideways. */
        equatorZ -= regionalNoise * 1.05 + detailNoise * 0.30;
        // Two sine terms with periods of about 82 and 36 blocks make the width wobble along the
        // segment.
        double averageWidth = segment.halfWidth()
                + Math.sin(clamped / 13.0 + segment.phase()) * 0.65
                + Math.sin(clamped / 5.7 + segment.phase() * 1.3) * 0.35
                + regionalNoise * 0.65 + detailNoise * 0.20;
        averageWidth = Math.clamp(averageWidth, 2.3, 5.7);

        double lateral = Math.hypot(equatorZ, along - clamped);
        // core is the fully cut half-width and edge is where the cut ends; edge - core is 1.6 to
        // 2.6, never zero. For example, width 4 and lateral 4.3 give smoothstep(1.3 / 2.6) = 0.5,
        // a cut of 1.05.
        double core = Math.max(2.3, averageWidth - 1.0);
        double edge = averageWidth + 1.6;
        double side = smoothstep((edge - lateral) / (edge - core));
        return 2.1 * side;
    }

    /**
     * One sine wave over the segment length, shifted to be zero at along = 0, plus a
     * third-harmonic wiggle of 0.23·bend; its magnitude never exceeds 1.23·bend.
     */
    private static double curve(Segment segment, double along) {
        double normalized = along / (segment.halfLength() * 2.0);
        return segment.bend()
                * (Math.sin(normalized * Math.PI * 2.0 + segment.phase())
                - Math.sin(segment.phase())) * 0.5
                + segment.bend() * 0.23 * Math.sin(normalized * Math.PI * 6.0);
    }

    /**
     * Clamps to 0..1 and then applies 3v² - 2v³: 0 stays 0, 0.5 gives 0.5 and 1 stays 1, with flat
     * ends.
     */
    private static double smoothstep(double value) {
        double v = Math.clamp(value, 0.0, 1.0);
        return v * v * (3.0 - 2.0 * v);
    }

    /**
     * The top 53 bits of the mixed seed are scaled by 2^-53, giving a double in [0, 1).
     */
    private static double unit(long seed) {
        return (mix(seed) >>> 11) * 0x1.0p-53;
    }

    /**
     * Three xor-shift and multiply rounds scramble the input, so nearby seeds such as seed + 1 and
     * seed + 2 yield scattered outputs.
     */
    private static long mix(long value) {
        long result = value;
        result = (result ^ (result >>> 30)) * 0xBF58476D1CE4E5B9L;
        result = (result ^ (result >>> 27)) * 0x94D049BB133111EBL;
        return result ^ (result >>> 31);
    }
}
