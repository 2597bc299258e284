/*
 * Holds the building rank tables: reach by rank, the side and area of the placed square, and the
 * cap on a requested rank. Every method clamps its rank to 0 to MAX_RANK first.
 */
package fr.ixrerix.sanctuary.building;

public final class BuildingLimits {
    public static final int MAX_RANK = 7;

    // Build reach per rank; rank 3 matches the vanilla 4.5 block interaction range.
    private static final double[] REACH = {3.0, 3.5, 4.0, 4.5, 4.75, 5.0, 5.5, 6.0};

    private BuildingLimits() {
    }

    public static double reach(int rank) {
        return REACH[Math.clamp(rank, 0, MAX_RANK)];
    }

    /**
     * Rank 3 gives a side of 7 and an area of 49, and rank 7 gives 15 and 225.
     */
    public static int diameter(int rank) {
        return 1 + 2 * Math.clamp(rank, 0, MAX_RANK);
    }

    public static int area(int rank) {
        int diameter = diameter(rank);
        return diameter * diameter;
    }

    /**
     * Caps the request at the earned rank. A request of 5 with 3 earned gives 3, and a negative
     * earned rank gives 0.
     */
    public static int requested(int requested, int earned) {
        return Math.clamp(requested, 0, Math.clamp(earned, 0, MAX_RANK));
    }
}
