/*
 * Plans an underground route between two natural surface entrances near a feature center, using a
 * bounded search. It collects entrance pairs laid out along either axis and tries candidate floor
 * heights under them. For each floor it builds a chain of an access shaft, galleries and a second
 * access shaft, certifies each module against the terrain, and branches a side hall off the middle
 * module. Every terrain read goes through one Probe, which counts samples and distinct columns and
 * throws Budget at its limits. The Probe also caches entrance heights and records whether each
 * certified module is anchored.
 */
package fr.ixrerix.sanctuary.worldgen.transit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Transit29 bounded search: two natural access anchors, candidate floors, a gallery chain, and a side hall off the middle module. */
public final class TransitPlanner29 {
    /**
     * Limit on distinct (x, z) columns a Probe may touch before visit throws Budget. The
     * 3,000-column check in plan only ends the entrance search and is separate from this limit.
     */
    public static final int MAX_COLUMNS = 12_000;

    private TransitPlanner29() {}

    /**
     * Runs plan twice and merges the two routes. The second run reads terrain through a wrapper
     * that treats space around the first route as protected. If the first plan is empty it is
     * returned unchanged.
     */
    public static TransitPlan21 plan307(long worldSeed, int featureCenterX, int featureCenterZ,
                                     int goalDiameter, TransitPlanner21.Terrain terrain) {
        final TransitPlan21 first = plan(worldSeed, featureCenterX, featureCenterZ, goalDiameter, terrain);
        if (first.isEmpty()) {
            return first;
        }
        // Delegates every query unchanged except protectedAt. That method reports true at any
        // height for columns within 24 blocks horizontally of a first-plan module, which keeps the
        // second route clear of the first.
        final TransitPlanner21.Terrain blocked = new TransitPlanner21.Terrain() {
            @Override
            public boolean owns(int x, int z) {
                return terrain.owns(x, z);
            }

            @Override
            public boolean solid(int x, int y, int z) {
                return terrain.solid(x, y, z);
            }

            @Override
            public int surfaceY(int x, int z) {
                return terrain.surfaceY(x, z);
            }

            @Override
            public boolean protectedAt(int x, int y, int z) {
                for (TransitPlan21.Module m : first.modules()) {
                    if (x >= m.minX() - 24 && x <= m.maxX() + 24
                            && z >= m.minZ() - 24 && z <= m.maxZ() + 24) {
                        return true;
                    }
                }
                return terrain.protectedAt(x, y, z);
            }
        };
        // Candidate positions in plan do not depend on the seed, so the seed change only alters
        // module seeds. The second route differs mainly because of the blocked terrain.
        final TransitPlan21 second = plan(worldSeed ^ 0x3077a115L, featureCenterX, featureCenterZ,
                goalDiameter, blocked);
        // On refusal the first plan is kept alone, and the second plan's diagnostic is appended.
        // Refusal happens when the second plan is empty, the merged plan would exceed 64 modules,
        // or the combined samples exceed 3,000,000.
        if (second.isEmpty() || first.modules().size() + second.modules().size() > 64
                || first.samples() + second.samples() > 3_000_000) {
            return new TransitPlan21(first.modules(), first.samples(),
                    first.diagnostic() + "; second-refused=" + second.diagnostic());
        }
        final ArrayList<TransitPlan21.Module> modules = new ArrayList<>(first.modules());
        modules.addAll(second.modules());
        return new TransitPlan21(modules, first.samples() + second.samples(),
                "two-traversals; " + first.diagnostic() + "; " + second.diagnostic());
    }

    /**
     * Throws for any diameter other than 512, 724 or 1024. Any other failure, including an
     * exhausted budget, returns an empty plan whose diagnostic carries the last reason and the
     * search counters.
     */
    public static TransitPlan21 plan(long worldSeed, int featureCenterX, int featureCenterZ,
                                     int goalDiameter, TransitPlanner21.Terrain terrain) {
        if (!List.of(512, 724, 1024).contains(goalDiameter)) {
            throw new IllegalArgumentException("Unsupported transit diameter");
        }
        final Probe probe = new Probe(terrain);
        int layouts = 0;
        String reason = "no natural entrance pair";
        final ArrayList<Alignment> entries = new ArrayList<>();
        // The half-span is rounded to a multiple of 17, the module grid, with a floor of 68. For
        // example, 724 * 0.19 / 17 ≈ 8.09, which rounds to 8 and gives 136; 512 gives 102 and 1024
        // gives 187.
        final int mainRadius = Math.max(68, (int) Math.round(goalDiameter * 0.19 / 17.0) * 17);
        final LinkedHashSet<Integer> radii = new LinkedHashSet<>();
        for (int radius : new int[]{mainRadius, mainRadius - 17, mainRadius - 34, mainRadius + 17}) {
            // Keeps only spans of at least a quarter of the diameter. The LinkedHashSet preserves
            // try order and drops duplicates; for 512, radii 102, 85, 68 and 119 all pass, since
            // 68 * 2 = 136 ≥ 128.
            if (radius * 2 >= goalDiameter / 4) {
                radii.add(radius);
            }
        }
        try {
            search:
            for (int advance : new int[]{0, -17, 17, -34, 34, -51, 51}) {
                for (int radius : radii) {
                    for (boolean alongX : new boolean[]{true, false}) {
                        for (int shift : new int[]{-goalDiameter / 8, goalDiameter / 8,
                                -goalDiameter / 16, goalDiameter / 16, 0,
                                -3 * goalDiameter / 16, 3 * goalDiameter / 16}) {
                            // Layouts are counted before they are tested. The search stops after
                            // 320 layouts, once 3,000 columns have been touched, or once 48
                            // entries are collected.
                            if (++layouts > 320 || probe.columns.size() >= 3_000) {
                                break search;
                            }
                            // A and B lie radius blocks either side of the shifted midpoint. For
                            // example, along X with advance 0, radius 102 and shift -64, A is
                            // (cx-102, cz-64) and B is (cx+102, cz-64).
                            final int ax = featureCenterX + (alongX ? advance - radius : shift);
                            final int az = featureCenterZ + (alongX ? shift : advance - radius);
                            final int bx = featureCenterX + (alongX ? advance + radius : shift);
                            final int bz = featureCenterZ + (alongX ? shift : advance + radius);
                            final int a = entrance(ax, az, probe);
                            final int b = entrance(bx, bz, probe);
                            // Rejects the pair when either entrance is invalid (-1) or when their
                            // surface heights differ by more than 95.
                            if (a < 0 || b < 0 || Math.abs(a - b) > 95) {
                                continue;
                            }
                            entries.add(new Alignment(ax, az, bx, bz, a, b, alongX));
                            if (entries.size() >= 48) {
                                break search;
                            }
                        }
                    }
                }
            }
            // The first pass rejects a module when any footing column has a protected block in its
            // range. The second pass skips such columns instead, which may leave the module less
            // anchored. Entries are retried in collection order, and the first fully certified
            // route wins.
            for (boolean selectiveFootings : new boolean[]{false, true}) {
                probe.selectiveFootings = selectiveFootings;
                for (Alignment alignment : entries) {
                    final LinkedHashSet<Integer> floors = new LinkedHashSet<>();
                    final int low = Math.min(alignment.topA, alignment.topB);
                    final int high = Math.max(alignment.topA, alignment.topB);
                    // Keeps floors from 40 upward that sit at least 18 below the lower entrance
                    // and no more than 140 below the higher one. For example, low 100 and high 120
                    // keep 74, 58 and 42; 26 is below 40, and 200, 184 and 160 are above 82.
                    for (int floor : new int[]{low - 26, low - 42, low - 58, low - 74, 200, 184, 160}) {
                        if (floor >= 40 && floor <= low - 18 && floor >= high - 140) {
                            floors.add(floor);
                        }
                    }
                    for (int floor : floors) {
                        // route certifies at every fourth block for speed. Each module is then
                        // certified again below at full resolution, which also rebuilds its
                        // supports.
                        final List<TransitPlan21.Module> modules = route(worldSeed, alignment, floor,
                                probe, false);
                        if (modules == null) {
                            reason = probe.reason;
                            continue;
                        }
                        final ArrayList<TransitPlan21.Module> complete = new ArrayList<>();
                        for (TransitPlan21.Module module : modules) {
                            final TransitPlan21.Module certified = certify(module, probe, true);
                            if (certified == null) {
                                reason = probe.reason;
                                break;
                            }
                            complete.add(certified);
                        }
                        // A full-size list means every module passed. addHall may then replace the
                        // middle module and append two more in place.
                        if (complete.size() == modules.size()) {
                            addHall(complete, floor, alignment.alongX, worldSeed, probe);
                            return new TransitPlan21(complete, probe.samples,
                                    "accepted29 axis=" + (alignment.alongX ? "east-west" : "north-south")
                                            + " floor=" + floor
                                            + " span=" + Math.max(Math.abs(alignment.bx - alignment.ax),
                                            Math.abs(alignment.bz - alignment.az))
                                            + " entries=" + entries.size() + " layouts=" + layouts
                                            + " columns=" + probe.columns.size()
                                            + (selectiveFootings ? " selective-footings" : ""));
                        }
                    }
                }
            }
        } catch (Budget ignored) {
            // Budget comes from the Probe's sample or column limits and abandons every remaining
            // entry and floor at once.
            reason = "bounded29 search exhausted: " + probe.reason;
        }
        return new TransitPlan21(List.of(), probe.samples,
                reason + "; entries=" + entries.size() + "; layouts=" + layouts
                        + "; columns=" + probe.columns.size());
    }

    /**
     * Samples the surface at x-1..x+1 on row z-9 and returns the highest value, or -1. The result
     * is valid only if the lowest is at least 65, the highest is at most 360, the spread is at
     * most one block, and no protected block lies at the surface or two blocks above the highest.
     * Results, including -1, are cached per (x, z).
     */
    private static int entrance(int x, int z, Probe probe) {
        final long key = key(x, z);
        final Integer known = probe.entrances.get(key);
        if (known != null) {
            return known;
        }
        int low = 384;
        int high = -1;
        for (int sample = x - 1; sample <= x + 1; sample++) {
            int surface = probe.surface(sample, z - 9);
            low = Math.min(low, surface);
            high = Math.max(high, surface);
        }
        boolean valid = low >= 65 && high <= 360 && high - low <= 1;
        if (valid) {
            for (int sample = x - 1; sample <= x + 1; sample++) {
                int surface = probe.surface(sample, z - 9);
                if (probe.protectedAt(sample, surface, z - 9)
                        || probe.protectedAt(sample, high + 1, z - 9)
                        || probe.protectedAt(sample, high + 2, z - 9)) {
                    valid = false;
                }
            }
        }
        probe.entrances.put(key, valid ? high : -1);
        return valid ? high : -1;
    }

    /**
     * Entrance pair endpoints, their surface heights, and whether the pair runs along X.
     */
    private record Alignment(int ax, int az, int bx, int bz, int topA, int topB, boolean alongX) {}

    /**
     * Picks the middle interior module at index 1 + (size - 2) / 2; for 9 modules that is index 4.
     * Routes always hold galleries, since spans are at least 136 blocks. It tries side -1 and then
     * side 1. A side succeeds only if an anchored passage, a hall and a recertified junction with
     * the extra opening all certify. A Budget ends the attempt and leaves the route as it was.
     */
    private static void addHall(List<TransitPlan21.Module> route, int floor, boolean alongX,
                                long worldSeed, Probe probe) {
        final int index = 1 + (route.size() - 2) / 2;
        final TransitPlan21.Module junction = route.get(index);
        for (int side : new int[]{-1, 1}) {
            try {
                final int x = alongX ? junction.centerX() - 4
                        : side < 0 ? junction.minX() - 17 : junction.maxX() + 1;
                final int z = alongX ? side < 0 ? junction.minZ() - 17 : junction.maxZ() + 1
                        : junction.centerZ() - 4;
                final TransitPlan21.Module passage = certify(new TransitPlan21.Module(
                        TransitPlan21.Kind.GALLERY, x, floor - 1, z,
                        alongX ? 9 : 17, 10, alongX ? 17 : 9, alongX ? 0 : 1,
                        alongX ? 5 : 10, worldSeed ^ 0x29b1L ^ side, List.of()), probe, true);
                // Galleries can certify without anchoring, so the passage must also be checked
                // against the anchored map.
                if (passage == null || !probe.anchored.getOrDefault(passage, false)) {
                    continue;
                }
                final int hx = alongX ? junction.centerX() - 8
                        : side < 0 ? passage.minX() - 21 : passage.maxX() + 1;
                final int hz = alongX ? side < 0 ? passage.minZ() - 21 : passage.maxZ() + 1
                        : junction.centerZ() - 8;
                // Opening bits follow certify's wall checks: 1 is the min-Z face, 2 max-X, 4 max-Z
                // and 8 min-X. The hall's opening faces back toward the passage; for example,
                // along X on side -1 the hall lies toward smaller Z and opens on its max-Z face.
                final int opening = alongX ? (side < 0 ? 4 : 1) : (side < 0 ? 2 : 8);
                final TransitPlan21.Module hall = certify(new TransitPlan21.Module(
                        TransitPlan21.Kind.HALL, hx, floor - 1, hz,
                        alongX ? 17 : 21, 10, alongX ? 21 : 17, alongX ? 0 : 1, opening,
                        worldSeed ^ 0x29a1L ^ side, List.of()), probe, true);
                if (hall == null) {
                    continue;
                }
                // The junction gains an opening on the face where the passage attaches. Along X,
                // side -1 adds 1 (min-Z) and side 1 adds 4 (max-Z).
                final int branch = alongX ? side < 0 ? 1 : 4 : side < 0 ? 8 : 2;
                // Rebuilt as a JUNCTION of height 10. certify recomputes supports, so passing the
                // old ones has no effect on the result.
                final TransitPlan21.Module joined = certify(new TransitPlan21.Module(
                        TransitPlan21.Kind.JUNCTION, junction.minX(), junction.minY(), junction.minZ(),
                        junction.width(), 10, junction.depth(), junction.facing(),
                        junction.openings() | branch, junction.seed(), junction.supports()), probe, true);
                if (joined == null) {
                    continue;
                }
                // The passage and hall are appended at the end of the list, not next to the
                // junction.
                route.set(index, joined);
                route.add(passage);
                route.add(hall);
                return;
            } catch (Budget exhausted) {
                return;
            }
        }
    }

    /**
     * Certifies both access shafts first, centred 17 wide on A and B and reaching from floor-1 up
     * to about five blocks above each entrance height. It then adds a gallery every 17 blocks from
     * A while d stays under the span; a span of 204 yields 11 galleries. Returns null, with
     * probe.reason set, on the first failure.
     */
    private static List<TransitPlan21.Module> route(long worldSeed, Alignment a, int floor,
                                                    Probe probe, boolean full) {
        final ArrayList<TransitPlan21.Module> result = new ArrayList<>();
        final TransitPlan21.Module first = certify(new TransitPlan21.Module(
                TransitPlan21.Kind.ACCESS, a.ax - 8, floor - 1, a.az - 8,
                17, a.topA - floor + 6, 17, 0, a.alongX ? 2 : 4, worldSeed ^ 0x2901L, List.of()), probe, full);
        if (first == null) {
            return null;
        }
        final TransitPlan21.Module last = certify(new TransitPlan21.Module(
                TransitPlan21.Kind.ACCESS, a.bx - 8, floor - 1, a.bz - 8,
                17, a.topB - floor + 6, 17, 0, a.alongX ? 8 : 1, worldSeed ^ 0x2902L, List.of()), probe, full);
        if (last == null) {
            return null;
        }
        result.add(first);
        final int length = Math.max(Math.abs(a.bx - a.ax), Math.abs(a.bz - a.az));
        // Counts consecutive unanchored galleries. A third one in a row rejects the route.
        int weak = 0;
        for (int d = 17; d < length; d += 17) {
            final int x = a.ax + (a.alongX ? d : 0);
            final int z = a.az + (a.alongX ? 0 : d);
            final TransitPlan21.Module m = certify(new TransitPlan21.Module(
                    TransitPlan21.Kind.GALLERY, x - (a.alongX ? 8 : 4), floor - 1,
                    z - (a.alongX ? 4 : 8), a.alongX ? 17 : 9, 10, a.alongX ? 9 : 17,
                    a.alongX ? 1 : 0, a.alongX ? 10 : 5, worldSeed ^ d * -7046029254386353131L, List.of()),
                    probe, full);
            if (m == null) {
                return null;
            }
            weak = probe.anchored.getOrDefault(m, false) ? 0 : weak + 1;
            if (weak > 2) {
                probe.reason = "unsupported span exceeds34 blocks";
                return null;
            }
            result.add(m);
        }
        result.add(last);
        return result;
    }

    /**
     * Returns a copy of the module with footing supports, or null with probe.reason set. Footing
     * is sought under a 3 × 3 grid of inset columns. Wall checks run at three heights on each
     * unopened face, and roof checks run above four inset corners. The module is anchored if
     * footings reach all four quadrants, all four roof corners are solid, or both X walls or both
     * Z walls are solid. Only galleries may be unanchored. The whole volume is then checked for
     * ownership and protection.
     */
    private static TransitPlan21.Module certify(TransitPlan21.Module m, Probe probe, boolean full) {
        final ArrayList<TransitPlan21.Support> supports = new ArrayList<>();
        int quadrants = 0;
        for (int x : new int[]{m.minX() + 1, m.centerX(), m.maxX() - 1}) {
            for (int z : new int[]{m.minZ() + 1, m.centerZ(), m.maxZ() - 1}) {
                if (!probe.owns(x, z)) {
                    probe.reason = "outside island";
                    return null;
                }
                int anchor = m.minY() - 1;
                // Descends up to 17 blocks below the floor until it finds two stacked solid
                // blocks. A column without one adds no footing and no quadrant bit.
                while (anchor >= m.minY() - 17 && (!probe.solid(x, anchor, z) || !probe.solid(x, anchor - 1, z))) {
                    anchor--;
                }
                if (anchor < m.minY() - 17) {
                    continue;
                }
                boolean compatible = true;
                for (int y = anchor - 1; y < m.minY(); y++) {
                    if (probe.protectedAt(x, y, z)) {
                        if (!probe.selectiveFootings) {
                            probe.reason = "protected footing";
                            return null;
                        }
                        compatible = false;
                        break;
                    }
                }
                if (!compatible) {
                    continue;
                }
                // A pillar is recorded only when the anchor lies below the block directly under
                // the floor.
                if (anchor < m.minY() - 1) {
                    supports.add(new TransitPlan21.Support(x, anchor + 1, z, m.minY() - 1));
                }
                // Columns left of centerX set bit 0 and the others bit 1; columns behind centerZ
                // add 0 and the others 2. The centre column therefore lands in quadrant 3, and
                // quadrants == 15 needs footing in each group.
                quadrants |= 1 << ((x < m.centerX() ? 0 : 1) + (z < m.centerZ() ? 0 : 2));
            }
        }
        int wallMask = 0;
        int roofMask = 0;
        for (int y : new int[]{m.minY() + 3, m.minY() + 6,
                m.kind() == TransitPlan21.Kind.ACCESS ? Math.min(m.maxY() - 5, m.minY() + 18) : m.maxY()}) {
            if ((m.openings() & 8) == 0 && probe.solid(m.minX() - 1, y, m.centerZ()) && probe.solid(m.minX() - 1, y + 1, m.centerZ())) {
                wallMask |= 1;
            }
            if ((m.openings() & 2) == 0 && probe.solid(m.maxX() + 1, y, m.centerZ()) && probe.solid(m.maxX() + 1, y + 1, m.centerZ())) {
                wallMask |= 2;
            }
            if ((m.openings() & 1) == 0 && probe.solid(m.centerX(), y, m.minZ() - 1) && probe.solid(m.centerX(), y + 1, m.minZ() - 1)) {
                wallMask |= 4;
            }
            if ((m.openings() & 4) == 0 && probe.solid(m.centerX(), y, m.maxZ() + 1) && probe.solid(m.centerX(), y + 1, m.maxZ() + 1)) {
                wallMask |= 8;
            }
        }
        if (m.kind() != TransitPlan21.Kind.ACCESS) {
            for (int x : new int[]{m.minX() + 1, m.maxX() - 1}) {
                for (int z : new int[]{m.minZ() + 1, m.maxZ() - 1}) {
                    if (probe.solid(x, m.maxY() + 1, z) && probe.solid(x, m.maxY() + 2, z)) {
                        roofMask |= 1 << ((x < m.centerX() ? 0 : 1) + (z < m.centerZ() ? 0 : 2));
                    }
                }
            }
        }
        final boolean anchored = quadrants == 15 || roofMask == 15
                || (wallMask & 3) == 3 || (wallMask & 12) == 12;
        if (!anchored && m.kind() != TransitPlan21.Kind.GALLERY) {
            probe.reason = "no civil-engineering bearing for " + m.kind();
            return null;
        }
        // Coarse mode samples every fourth block on all three axes. The final pass in plan uses
        // every block.
        final int step = full ? 1 : 4;
        for (int x = m.minX(); x <= m.maxX(); x += step) {
            for (int z = m.minZ(); z <= m.maxZ(); z += step) {
                if (!probe.owns(x, z)) {
                    probe.reason = "outside island";
                    return null;
                }
                for (int y = m.minY(); y <= m.maxY(); y += step) {
                    if (probe.protectedAt(x, y, z)) {
                        probe.reason = "protected " + m.kind() + " at " + x + "," + y + "," + z;
                        return null;
                    }
                }
            }
        }
        TransitPlan21.Module result = new TransitPlan21.Module(m.kind(), m.minX(), m.minY(), m.minZ(),
                m.width(), m.height(), m.depth(), m.facing(), m.openings(), m.seed(), supports);
        // route and addHall look up the anchored flag for the instance returned here.
        probe.anchored.put(result, anchored);
        return result;
    }

    private static long key(int x, int z) {
        // Puts x in the high 32 bits and z in the low 32 bits. Masking stops a negative z from
        // sign-extending over x, so each pair gets a distinct key.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    /**
     * Unchecked exception used only to unwind the search when the Probe hits its limits. It is
     * caught in plan and addHall.
     */
    private static final class Budget extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Per-search state shared by all helpers of one plan call: sample and column counters, the
     * entrance cache, anchoring flags, the footing mode and the last failure reason.
     */
    private static final class Probe {
        final TransitPlanner21.Terrain terrain;
        final Set<Long> columns = new HashSet<>();
        final Map<Long, Integer> entrances = new HashMap<>();
        final Map<TransitPlan21.Module, Boolean> anchored = new HashMap<>();
        int samples;
        boolean selectiveFootings;
        String reason = "budget";

        Probe(TransitPlanner21.Terrain terrain) {
            this.terrain = terrain;
        }

        /**
         * Every query counts as one sample, but a repeated column does not grow the set. Throws
         * once 3,000,000 samples are reached, or when a new column would pass MAX_COLUMNS.
         */
        void visit(int x, int z) {
            if (samples >= 3_000_000) {
                throw new Budget();
            }
            samples++;
            long key = key(x, z);
            if (!columns.contains(key) && columns.size() >= MAX_COLUMNS) {
                throw new Budget();
            }
            columns.add(key);
        }

        boolean owns(int x, int z) { visit(x, z); return terrain.owns(x, z); }
        boolean solid(int x, int y, int z) { visit(x, z); return terrain.solid(x, y, z); }
        boolean protectedAt(int x, int y, int z) { visit(x, z); return terrain.protectedAt(x, y, z); }
        int surface(int x, int z) { visit(x, z); return terrain.surfaceY(x, z); }
    }
}
