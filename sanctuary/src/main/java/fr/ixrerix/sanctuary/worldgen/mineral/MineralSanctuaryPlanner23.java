/*
 * Searches for a place to dig one fixed-size chamber beneath an island's surface by querying a
 * caller-supplied Terrain. search tries candidate centres spread around the island centre. At each
 * centre it tries three depths and four facings, and it returns the first chamber that passes
 * openApproach, coarse and certify, run in that order. One Probe is shared by every candidate of a
 * search. It caches column surface heights, charges each terrain query against MAX_COLUMNS and
 * MAX_SAMPLES, and tallies rejection reasons; running out of budget ends the whole search with no
 * chamber. result wraps the chamber, or null, with these counters and logs them.
 */
package fr.ixrerix.sanctuary.worldgen.mineral;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Candidate search for the mineral chamber.  Architecture and terrain remain disjoint layers: this planner
 * certifies only one pure volumetric chamber.
 */
public final class MineralSanctuaryPlanner23 {
    /**
     * Caps how many distinct columns a Probe may cache; the first uncached owned column past this
     * throws BudgetExceeded with reason column-budget.
     */
    public static final int MAX_COLUMNS = 24_000;
    /**
     * Caps the total terrain queries charged through Probe.count across one search or one admits
     * call.
     */
    public static final int MAX_SAMPLES = 2_400_000;

    private MineralSanctuaryPlanner23() {
    }

    /**
     * Probe never asks surfaceY for a column that owns rejects, and it only passes y values from 1
     * to 382 to solid and protectedAt.
     */
    public interface Terrain {
        boolean owns(int x, int z);
        int surfaceY(int x, int z);
        boolean solid(int x, int y, int z);
        boolean protectedAt(int x, int y, int z);
    }

    /**
     * Runs only the 48 buried attempts, which use the strict thresholds.
     */
    public static MineralSanctuaryPlan23 plan(long seed, int islandX, int islandZ, int size,
            Terrain terrain) {
        return search(seed, islandX, islandZ, size, terrain, false);
    }

    /**
     * Runs 96 attempts; attempts 48 to 95 switch the Probe to exposed mode, which widens the
     * radius and loosens the cover, rock and anchor thresholds.
     */
    public static MineralSanctuaryPlan23 plan30(long seed, int islandX, int islandZ, int size,
            Terrain terrain) {
        return search(seed, islandX, islandZ, size, terrain, true);
    }

    private static MineralSanctuaryPlan23 search(long seed, int islandX, int islandZ, int size,
            Terrain terrain, boolean exposedFallback) {
        // Unsupported sizes throw before any terrain query.
        if (size != 512 && size != 724 && size != 1024) {
            throw new IllegalArgumentException("Unsupported mineral island size");
        }
        Probe probe = new Probe(terrain);
        try {
            for (int attempt = 0; attempt < (exposedFallback ? 96 : 48); attempt++) {
                // The base angle comes from the seed, and each attempt turns it by a further 2.4
                // radians (about 137.5 degrees), so successive candidates land on different sides
                // of the island.
                double angle = unit(mix(seed ^ 0x23ca7eL)) * Math.PI * 2 + attempt * 2.399963229728653;
                // The exposed flag is read later by coarse and coarseBearings and certify; it can
                // only become true in plan30.
                probe.exposed = attempt >= 48;
                // Buried radii cycle through 0.17, 0.215, 0.26 and 0.305 of size, for example
                // attempt 1 at size 512 gives 110.08. Exposed radii cycle from 0.27 to 0.43, for
                // example attempt 50 at size 1024 gives 0.27 × 1024 = 276.48.
                double radius = size * (probe.exposed ? 0.27 + 0.04 * (attempt % 5)
                        : 0.17 + 0.045 * (attempt % 4));
                int centreX = islandX + (int) Math.round(Math.cos(angle) * radius);
                int centreZ = islandZ + (int) Math.round(Math.sin(angle) * radius);
                // An unowned centre yields -1 and so fails the ground test.
                int ground = probe.surface(centreX, centreZ);
                if (ground < 80) {
                    probe.reject("candidate-surface");
                    continue;
                }
                // Each depth sets the chamber origin that far below the surface at the centre.
                for (int depth : new int[]{46, 78, 110}) {
                    for (int facing = 0; facing < 4; facing++) {
                        int width = 79;
                        int height = 27;
                        // Centres the 79-by-73 footprint: 79 / 2 = 39 and 73 / 2 = 36 in integer
                        // division.
                        int x = centreX - width / 2;
                        int z = centreZ - 73 / 2;
                        int top = ground - depth;
                        // Requires the origin at y 10 or above and the 27-block height to end more
                        // than 4 blocks under ground; for example ground 100 with depth 110 gives
                        // origin -10 and is rejected.
                        if (top < 10 || top + height >= ground - 4) {
                            probe.reject("depth-envelope");
                            continue;
                        }
                        MineralSanctuaryPlan23.Chamber chamber = new MineralSanctuaryPlan23.Chamber(
                                x, top, z, width, height, 73, facing,
                                mix(seed ^ ((long) centreX << 32) ^ centreZ ^ depth));
                        // Cheapest check first; the && stops at the first failing check, and the
                        // first chamber that passes all three ends the search.
                        if (openApproach(chamber, probe) && coarse(chamber, probe)
                                && certify(chamber, probe)) {
                            return result(chamber, probe);
                        }
                    }
                }
            }
        } catch (BudgetExceeded exhausted) {
            probe.reject(exhausted.reason);
        }
        return result(null, probe);
    }

    private static MineralSanctuaryPlan23 result(MineralSanctuaryPlan23.Chamber chamber,
            Probe probe) {
        MineralSanctuaryPlan23 plan = new MineralSanctuaryPlan23(
                chamber, probe.samples, probe.columns.size(), probe.rejections);
        // Logs at INFO on every search, whether a chamber was found or not.
        System.getLogger(MineralSanctuaryPlanner23.class.getName()).log(
                System.Logger.Level.INFO,
                "Mineral23 accepted=" + (chamber != null) + " columns=" + probe.columns.size()
                        + " samples=" + probe.samples + " exposed=" + probe.exposed
                        + " chamber=" + chamber + " rejected=" + probe.rejections);
        return plan;
    }

    private static boolean openApproach(MineralSanctuaryPlan23.Chamber chamber, Probe probe) {
        // Picks the middle of the wall on the facing side: 0 is the low-z wall, 1 the high-x wall,
        // 2 the high-z wall and 3 the low-x wall.
        int localX = chamber.facing() == 1 ? chamber.width() - 1
                : chamber.facing() == 3 ? 0 : chamber.width() / 2;
        int localZ = chamber.facing() == 2 ? chamber.depth() - 1
                : chamber.facing() == 0 ? 0 : chamber.depth() / 2;
        int lateral = chamber.facing() % 2 == 0 ? localZ : localX;
        // Shifts the doorway by -2 to 2 blocks along the wall; for a north or south wall lateral
        // is 0 or depth - 1, so the shift depends mainly on the low three seed bits.
        int meander = (int) Math.round(Math.sin(lateral * 0.13 + (chamber.seed() & 7)) * 2.0);
        if (chamber.facing() % 2 == 0) {
            localX += meander;
        } else {
            localZ += meander;
        }
        // Unit step pointing out of the chamber through the chosen wall.
        int forwardX = chamber.facing() == 1 ? 1 : chamber.facing() == 3 ? -1 : 0;
        int forwardZ = chamber.facing() == 2 ? 1 : chamber.facing() == 0 ? -1 : 0;
        // Feet level is one block above the chamber's local floor at the doorway.
        int feetY = chamber.minY() + chamber.floor(localX, localZ) + 1;
        for (int distance = 1; distance <= 2; distance++) {
            for (int across = -1; across <= 1; across++) {
                // Checks a strip 3 blocks wide and 2 blocks deep outside the wall, at feet and
                // head height; across moves perpendicular to forward.
                int x = chamber.minX() + localX + forwardX * distance + forwardZ * across;
                int z = chamber.minZ() + localZ + forwardZ * distance - forwardX * across;
                // clear also fails for unowned columns, y outside 1 to 382, and protected blocks.
                if (!probe.clear(x, feetY, z) || !probe.clear(x, feetY + 1, z)) {
                    return probe.reject("approach-blocked");
                }
            }
        }
        return true;
    }

    /** Re-runs the full acceptance checks for an already chosen chamber. */
    static boolean admits(MineralSanctuaryPlan23.Chamber chamber, Terrain terrain) {
        // A fresh Probe starts with exposed false, so the strict buried thresholds apply here, and
        // a spent budget counts as refusal.
        Probe probe = new Probe(terrain);
        try {
            return openApproach(chamber, probe) && coarse(chamber, probe)
                    && certify(chamber, probe);
        } catch (BudgetExceeded exhausted) {
            return false;
        }
    }

    private static boolean coarse(MineralSanctuaryPlan23.Chamber chamber, Probe probe) {
        int solid = 0;
        int samples = 0;
        int coveredColumns = 0;
        int columns = 0;
        int coveredQuadrants = 0;
        // Samples every 12 blocks from offset 5, which gives x values 5 to 77 and z values 5 to
        // 65, up to 42 columns, and only those inside the chamber footprint.
        for (int localZ = 5; localZ < chamber.depth(); localZ += 12) {
            for (int localX = 5; localX < chamber.width(); localX += 12) {
                if (!chamber.footprint(localX, localZ)) {
                    continue;
                }
                int x = chamber.minX() + localX;
                int z = chamber.minZ() + localZ;
                columns++;
                // A column counts as covered when its surface is at least 8 above the origin.
                if (probe.surface(x, z) >= chamber.minY() + 8) {
                    coveredColumns++;
                    // Sets one bit per quadrant; for example localX 17 and localZ 53 fall in the
                    // low-x, high-z quadrant and set bit 2, value 4.
                    coveredQuadrants |= 1 << ((localX < chamber.width() / 2 ? 0 : 1)
                            + (localZ < chamber.depth() / 2 ? 0 : 2));
                }
                // Three heights per column: 2 below the origin, 5 above it, and the top.
                for (int y : new int[]{chamber.minY() - 2, chamber.minY() + 5, chamber.maxY()}) {
                    if (probe.protectedAt(x, y, z)) {
                        return probe.reject("coarse-protected");
                    }
                    if (probe.solid(x, y, z)) {
                        solid++;
                    }
                    samples++;
                }
            }
        }
        // Buried candidates need at least 60% covered columns and all four quadrant bits (15);
        // exposed ones need 20% and any two quadrants.
        if (columns == 0 || coveredColumns * 5 < columns * (probe.exposed ? 1 : 3)
                || (probe.exposed ? Integer.bitCount(coveredQuadrants) < 2 : coveredQuadrants != 15)) {
            return probe.reject("coarse-cover-distribution");
        }
        // Requires at least 60% of samples to be solid, or 20% when exposed; reject always returns
        // false, so it supplies the failing result.
        return (samples > 0 && solid * 5 >= samples * (probe.exposed ? 1 : 3)) || probe.reject("coarse-rock");
    }

    /**
     * Checks floor anchors and protected layers on a 5-block lattice before the full per-column scan.
     */
    private static boolean coarseBearings(MineralSanctuaryPlan23.Chamber chamber, Probe probe) {
        ArrayList<int[]> anchors = new ArrayList<>();
        ArrayList<int[]> candidates = new ArrayList<>();
        ArrayList<int[]> grid = new ArrayList<>();
        for (int localZ : lattice(chamber.depth())) {
            for (int localX : lattice(chamber.width())) {
                // Unlike coarse, this also samples the access footprint.
                if (!chamber.footprint(localX, localZ) && !chamber.accessFootprint(localX, localZ)) {
                    continue;
                }
                int[] point = new int[]{localX, localZ};
                grid.add(point);
                int x = chamber.minX() + localX;
                int z = chamber.minZ() + localZ;
                // A column is an anchor when the two blocks under the origin are both solid.
                if (probe.solid(x, chamber.minY() - 1, z) && probe.solid(x, chamber.minY() - 2, z)) {
                    anchors.add(point);
                } else {
                    candidates.add(point);
                }
            }
        }
        // Buried chambers need at least as many anchors as non-anchors; exposed ones need anchors
        // at least half the non-anchors, for example 40 anchors with 50 others fails buried but
        // passes exposed.
        if (anchors.size() * (probe.exposed ? 2 : 1) < candidates.size()) {
            return probe.reject("coarse-anchor-majority");
        }
        for (int[] candidate : candidates) {
            boolean supported = false;
            for (int[] anchor : anchors) {
                int dx = candidate[0] - anchor[0];
                int dz = candidate[1] - anchor[1];
                // Squared distance in local blocks, compared with 10² (18² when exposed), avoiding
                // a square root.
                if (dx * dx + dz * dz <= (probe.exposed ? 18 * 18 : 10 * 10)) {
                    supported = true;
                    break;
                }
            }
            if (!supported) {
                return probe.reject("coarse-anchor-distance");
            }
        }
        for (int[] point : grid) {
            // With height 27 this tests y = -2, 2, 6 and so on up to 26, eight layers per lattice
            // point.
            for (int localY = -2; localY < chamber.height() + 2; localY += 4) {
                if (probe.protectedAt(chamber.minX() + point[0], chamber.minY() + localY,
                        chamber.minZ() + point[1])) {
                    return probe.reject("coarse-protected-layer");
                }
            }
        }
        return true;
    }

    private static List<Integer> lattice(int max) {
        ArrayList<Integer> values = new ArrayList<>();
        // Yields 0, 5, 10 and so on; if max is 0 or less the list stays empty and getLast throws
        // NoSuchElementException.
        for (int value = 0; value < max; value += 5) {
            values.add(value);
        }
        // Adds the far edge when the step misses it, for example 79 gives 0 to 75 plus 78.
        if (values.getLast() != max - 1) {
            values.add(max - 1);
        }
        return values;
    }

    private static boolean certify(MineralSanctuaryPlan23.Chamber chamber, Probe probe) {
        // The sparse lattice check runs first so a bad chamber is refused before the per-column
        // scan.
        if (!coarseBearings(chamber, probe)) {
            return false;
        }
        boolean[][] floor = new boolean[chamber.width()][chamber.depth()];
        boolean[][] anchored = new boolean[chamber.width()][chamber.depth()];
        int floorColumns = 0;
        int anchoredColumns = 0;
        int coveredColumns = 0;
        for (int z = 0; z < chamber.depth(); z++) {
            for (int x = 0; x < chamber.width(); x++) {
                if (!chamber.footprint(x, z) && !chamber.accessFootprint(x, z)) {
                    continue;
                }
                floor[x][z] = true;
                floorColumns++;
                int worldX = chamber.minX() + x;
                int worldZ = chamber.minZ() + z;
                // A single column outside the island refuses the whole chamber.
                if (!probe.terrain.owns(worldX, worldZ)) {
                    return probe.reject("outside-owner");
                }
                // The full scan counts cover at 6 above the origin, not the 8 used by coarse.
                if (probe.surface(worldX, worldZ) >= chamber.minY() + 6) {
                    coveredColumns++;
                }
                if (probe.solid(worldX, chamber.minY() - 1, worldZ)
                        && probe.solid(worldX, chamber.minY() - 2, worldZ)) {
                    anchored[x][z] = true;
                    anchoredColumns++;
                }
            }
        }
        // Anchored columns must be at least 60% of floor columns, or 40% when exposed.
        if (floorColumns == 0 || anchoredColumns * 5 < floorColumns * (probe.exposed ? 2 : 3)) {
            return probe.reject("floor-anchor-majority");
        }
        if (coveredColumns * 5 < floorColumns * (probe.exposed ? 1 : 3)) {
            return probe.reject("full-cover-distribution");
        }
        for (int z = 0; z < chamber.depth(); z++) {
            for (int x = 0; x < chamber.width(); x++) {
                if (!floor[x][z] || anchored[x][z]) {
                    continue;
                }
                boolean nearAnchor = false;
                // The outer condition and the inner break end the search at the first anchored
                // neighbour inside the radius and the chamber bounds.
                for (int dz = probe.exposed ? -18 : -10; dz <= (probe.exposed ? 18 : 10)
                        && !nearAnchor; dz++) {
                    for (int dx = probe.exposed ? -18 : -10; dx <= (probe.exposed ? 18 : 10); dx++) {
                        if (dx * dx + dz * dz <= (probe.exposed ? 18 * 18 : 10 * 10)
                                && x + dx >= 0 && x + dx < chamber.width()
                                && z + dz >= 0 && z + dz < chamber.depth()
                                && anchored[x + dx][z + dz]) {
                            nearAnchor = true;
                            break;
                        }
                    }
                }
                if (!nearAnchor) {
                    return probe.reject("floor-anchor-distance");
                }
            }
        }
        for (int z = 0; z < chamber.depth(); z++) {
            for (int x = 0; x < chamber.width(); x++) {
                if (!floor[x][z]) {
                    continue;
                }
                // Tests every y from 2 below the origin to 1 above the top: 31 queries per column
                // for height 27.
                for (int y = -2; y < chamber.height() + 2; y++) {
                    if (probe.protectedAt(chamber.minX() + x, chamber.minY() + y,
                            chamber.minZ() + z)) {
                        return probe.reject("protected-volume");
                    }
                }
            }
        }
        return true;
    }

    private static final class Probe {
        final Terrain terrain;
        /**
         * Maps a packed x,z key to the cached surface height; its size is what MAX_COLUMNS limits.
         */
        final Map<Long, Integer> columns = new HashMap<>();
        /**
         * Sorted by reason so the logged tallies have a stable order.
         */
        final Map<String, Integer> rejections = new TreeMap<>();
        int samples;
        boolean exposed;

        Probe(Terrain terrain) {
            this.terrain = Objects.requireNonNull(terrain);
        }

        int surface(int x, int z) {
            // Unowned columns return -1 without being cached or charged.
            if (!terrain.owns(x, z)) {
                return -1;
            }
            // Places x in the high 32 bits and z, unsigned, in the low 32 bits, so each column has
            // its own key.
            long key = ((long) x << 32) ^ (z & 0xffff_ffffL);
            Integer cached = columns.get(key);
            if (cached != null) {
                return cached;
            }
            // The column budget is checked only on a cache miss.
            if (columns.size() >= MAX_COLUMNS) {
                throw new BudgetExceeded("column-budget");
            }
            count();
            int surface = terrain.surfaceY(x, z);
            columns.put(key, surface);
            return surface;
        }

        boolean solid(int x, int y, int z) {
            // Out-of-range y or a negative surface reads as not solid; calling surface also
            // charges the column budget.
            if (y < 1 || y > 382 || surface(x, z) < 0) {
                return false;
            }
            count();
            return terrain.solid(x, y, z);
        }

        boolean protectedAt(int x, int y, int z) {
            // Out-of-range y or an unowned column counts as protected, so no chamber can reach
            // there.
            if (y < 1 || y > 382 || !terrain.owns(x, z)) {
                return true;
            }
            // Called only to cache the column and charge the column budget; its result is ignored.
            surface(x, z);
            count();
            return terrain.protectedAt(x, y, z);
        }

        boolean clear(int x, int y, int z) {
            if (y < 1 || y > 382 || !terrain.owns(x, z)) {
                return false;
            }
            surface(x, z);
            count();
            if (terrain.solid(x, y, z)) {
                return false;
            }
            // A second query is charged only when the block is not solid.
            count();
            return !terrain.protectedAt(x, y, z);
        }

        boolean reject(String reason) {
            // Always returns false so callers can write return probe.reject(reason).
            rejections.merge(reason, 1, Integer::sum);
            return false;
        }

        void count() {
            // Checked before incrementing, so samples never exceeds MAX_SAMPLES.
            if (samples >= MAX_SAMPLES) {
                throw new BudgetExceeded("sample-budget");
            }
            samples++;
        }
    }

    /**
     * Unchecked, so it can unwind from any nested check up to search or admits.
     */
    private static final class BudgetExceeded extends RuntimeException {
        final String reason;
        BudgetExceeded(String reason) {
            this.reason = reason;
        }
    }

    private static double unit(long value) {
        // Keeps the top 53 bits and scales them to a double in the range 0 inclusive to 1
        // exclusive.
        return (value >>> 11) * 0x1.0p-53;
    }

    /**
     * Scrambles a value with xor-shifts and multiplications so that nearby inputs give unrelated
     * outputs; equal inputs always give equal outputs.
     */
    private static long mix(long value) {
        value = (value ^ value >>> 30) * -4658895280553007687L;
        value = (value ^ value >>> 27) * -7723592293110705685L;
        return value ^ value >>> 31;
    }
}
