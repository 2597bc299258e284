package fr.ixrerix.sanctuary.mining;

/** Mining dimensions and rank curves shared by selection and cost. */
public final class MiningLimits {
    /** Highest mining rank. */
    public static final int MAX_RANK = 7;
    /** Maximum distance from the origin in each axis during selection. */
    public static final int SEARCH_RADIUS = 7;
    /**
     * Indexed by rank 0 to MAX_RANK, so each table needs MAX_RANK + 1 entries.
     */
    private static final int[] BLOCKS = {1, 4, 8, 16, 32, 64, 128, 256};
    private static final double[] SPEED = {0.75, 0.85, 0.95, 1.00, 1.075, 1.15, 1.225, 1.30};
    private static final double[] REACH = {3.0, 3.5, 4.0, 4.5, 4.75, 5.0, 5.25, 5.5};

    private MiningLimits() {}

    public static double reach(int rank) {
        return REACH[Math.clamp(rank, 0, MAX_RANK)];
    }

    /** @return selected block ceiling */
    public static int blocks(int rank) {
        return BLOCKS[Math.clamp(rank, 0, MAX_RANK)];
    }

    /** @return linear time divisor where 1 is identical to vanilla */
    public static double speed(int rank) {
        return SPEED[Math.clamp(rank, 0, MAX_RANK)];
    }

    public static int requested(int wanted, int earned) {
        // A player with no earned rank gets 0. Otherwise the request is clamped to 1..min(earned,
        // 7), so wanted 9 with earned 3 gives 3.
        return earned <= 0 ? 0 : Math.clamp(wanted, 1, Math.min(earned, MAX_RANK));
    }
}
