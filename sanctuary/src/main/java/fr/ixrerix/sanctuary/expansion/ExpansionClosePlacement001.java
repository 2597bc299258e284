/*
 * Builds candidate centres for a new island placed beside its parent along one of eight compass
 * directions. The offset grows outward in 16-block steps and keeps only centres whose distance to
 * every existing island is at least their combined radii plus a guard. minimumSeparation sets both
 * the conflict test and the first step, so the nearest candidate comes first.
 */
package fr.ixrerix.sanctuary.expansion;

import java.util.ArrayList;
import java.util.List;

/** Close placement of a new island beside its parent, along the requested direction. */
public final class ExpansionClosePlacement001 {
    private static final int CORNER_GUARD = 24;
    /**
     * DX and DZ are read at the index of the direction in ExpansionIsland.DIRECTIONS, so their
     * order must match that list.
     */
    private static final int[] DX = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] DZ = {-1, -1, 0, 1, 1, 1, 0, -1};

    private ExpansionClosePlacement001() {
    }

    public static int minimumSeparation(ExpansionIsland first, ExpansionIsland second) {
        // Uses radii from ExpansionSpatialPlacement14 plus CORNER_GUARD; two islands of radius 100
        // need 224 blocks between centres.
        return ExpansionSpatialPlacement14.writeRadius(first)
                + ExpansionSpatialPlacement14.writeRadius(second)
                + CORNER_GUARD;
    }

    public static boolean conflicts(ExpansionIsland first, ExpansionIsland second) {
        return Math.hypot((double) first.centerX() - second.centerX(),
                (double) first.centerZ() - second.centerZ()) < minimumSeparation(first, second);
    }

    /** Same-direction candidates on a 16-block grid, nearest first, up to 32 steps out. */
    public static List<ExpansionIsland> candidates(
            List<ExpansionIsland> existing,
            ExpansionIsland parent,
            ExpansionIsland request,
            int requestedDistance
    ) {
        if (parent.generation() != 24
                || request.generation() != 24
                || request.origin()) {
            throw new IllegalArgumentException("Close placement requires the beta generation24 contract");
        }
        if (!parent.status().equals("ready")) throw new IllegalArgumentException("parent_not_ready");
        if (!request.parent().equals(parent.id())) throw new IllegalArgumentException("unknown_island");
        ExpansionPlacement.validateDistance(requestedDistance);
        // A direction missing from DIRECTIONS gives index -1, and the array reads below then throw
        // ArrayIndexOutOfBoundsException.
        int index = ExpansionIsland.DIRECTIONS.indexOf(request.direction());
        // unit is 1 for axis directions and about 1.414 for diagonals, turning the per-axis offset
        // into Euclidean distance.
        double unit = Math.hypot(DX[index], DZ[index]);
        // Divides by unit so the true distance reaches the required value, then rounds up to a
        // multiple of 16; for a required 300 on a diagonal, 300 / 1.414 / 16 ≈ 13.3 gives 14 × 16
        // = 224 per axis, about 317 blocks.
        int first = (int) Math.ceil(Math.max(minimumSeparation(parent, request), requestedDistance)
                / unit / 16.0) * 16;
        ArrayList<ExpansionIsland> valid = new ArrayList<>();
        for (int step = 0; step < 32; step++) {
            long magnitude = first + step * 16L;
            long x = parent.centerX() + DX[index] * magnitude;
            long z = parent.centerZ() + DZ[index] * magnitude;
            // The offset only grows with step, so the first centre beyond ±100000 ends the search;
            // this bound also keeps the int casts below in range.
            if (Math.abs(x) > 100_000L || Math.abs(z) > 100_000L) break;
            ExpansionIsland candidate = new ExpansionIsland(request.id(), request.parent(),
                    request.direction(), request.climate(), request.diameter(), (int) x, (int) z,
                    request.seed(), request.relief(), "reserved",
                    24);
            // Checked against every saved island, the parent included; the candidate is marked
            // "reserved".
            if (existing.stream().noneMatch(saved -> conflicts(candidate, saved))) valid.add(candidate);
        }
        return List.copyOf(valid);
    }
}
