/*
 * Forwards planning unchanged to TransitPlanner21, and exposes limits equal to its fixed values:
 * 12,000 columns, 16-block piers and 34-block weak spans.
 */
package fr.ixrerix.sanctuary.worldgen.transit;

/** Version-22 constants; route planning delegates to {@link TransitPlanner21}. */
public final class TransitPlanner22 {
    public static final int MAX_COLUMNS = 12_000;
    public static final int MAX_PIER = 16;
    public static final int MAX_WEAK_SPAN = 34;

    private TransitPlanner22() {}

    public static TransitPlan21 plan(long seed, int centerX, int centerZ,
            int diameter, TransitPlanner21.Terrain terrain) {
        return TransitPlanner21.plan(seed, centerX, centerZ, diameter, terrain);
    }
}
