/*
 * Searches for a bent tunnel route of access rooms, galleries and junctions through a terrain
 * view, and returns the cheapest route that passes exact certification. plan generates U- and
 * L-shaped alignments of points 17 blocks apart around translated centers. It screens each
 * alignment's end porticos with approachTop and picks floor levels with floors. candidate, access
 * and certify turn each survivor into modules under a reduced budget, and the shortlist is then
 * sorted by cost and re-certified block by block. Every terrain query goes through one Probe,
 * which counts samples and distinct columns across both phases and aborts with BudgetExceeded when
 * a cap is hit.
 */
package fr.ixrerix.sanctuary.worldgen.transit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bounded search for a transit detour around protected volumes.  Each route has an access room
 * at either end, and every module is certified against the terrain before the plan is returned.
 */
public final class TransitRoute22 {
    /**
     * Column cap for the exact phase; the prescreen runs under a lower one. A column is one
     * distinct x,z pair, however often it is queried.
     */
    public static final int MAX_COLUMNS = 12_000;

    private TransitRoute22() {}

    /**
     * Returns the first shortlisted route whose modules all pass exact certification, or an empty
     * plan whose message carries the last rejection reason and the search counters. The seed is
     * only mixed into module seeds and does not steer the search.
     */
    public static TransitPlan21 plan(long seed, int cx, int cz, int diameter, TransitPlanner21.Terrain terrain) {
        if (!List.of(512, 724, 1024).contains(diameter)) {
            throw new IllegalArgumentException("Unsupported transit detour diameter");
        }

        Probe probe = new Probe(terrain);
        List<Choice> choices = new ArrayList<>();
        String last = "no supported protected-volume detour";
        // Radii are rounded up to multiples of 17 so that line reaches every corner in whole
        // 17-block steps. For 512: farRadius = ceil(107.52 / 17) * 17 = 119 and minimumRadius =
        // ceil(64 / 17) * 17 = 68, giving the order 85, 68, 119.
        int farRadius = Math.toIntExact((long) Math.ceil(diameter * 0.21D / 17D) * 17L);
        int minimumRadius = Math.toIntExact((long) Math.ceil(diameter / 8D / 17D) * 17L);
        LinkedHashSet<Integer> radii = new LinkedHashSet<>(List.of(
                Math.max(minimumRadius, farRadius - 34),
                minimumRadius,
                farRadius));
        // Translations of the detour center, nearest first; each is combined with every radius,
        // shape and axis.
        int[][] offsets = {
                {0, 0}, {-17, 0}, {17, 0}, {0, -17}, {0, 17},
                {-8, -8}, {8, 8}, {-8, 8}, {8, -8},
                {-34, 0}, {34, 0}, {0, -34}, {0, 34},
                {-34, -34}, {34, 34}, {-34, 34}, {34, -34}
        };

        // First collect a small number of individually safe alignments under a reduced budget.
        // Exact volume/support certification follows for that shortlist.
        probe.columnLimit = 5_500;
        // Samples and columns spent here are not reset, so the exact phase continues from these
        // counts under raised caps.
        probe.sampleLimit = 1_200_000;
        int alignments = 0;

        try {
            outer:
            for (int[] offset : offsets) {
                for (int radius : radii) {
                    for (int shape = 0; shape < 8; shape++) {
                        for (boolean alongX : new boolean[]{true, false}) {
                            List<Point> line = alignment(cx + offset[0], cz + offset[1], radius, 0, shape, alongX);
                            alignments++;
                            // Both ends need a natural portico before any floor is tried;
                            // approachTop caches per point, so an end shared by several geometries
                            // is probed once.
                            int firstTop = approachTop(line.getFirst(), probe);
                            int lastTop = approachTop(line.getLast(), probe);
                            String geometry = "shape=" + shape + " axis=" + (alongX ? "east-west" : "north-south")
                                    + " radius=" + radius + " translation=" + offset[0] + "," + offset[1];
                            if (firstTop < 0 || lastTop < 0) {
                                last = "no suitable pair of natural porticos";
                                diagnostic("portico reject " + geometry);
                                continue;
                            }

                            // At most two floors are kept per geometry, and the whole prescreen
                            // stops at eight choices.
                            int selectedAtGeometry = 0;
                            for (int floor : floors(firstTop, lastTop)) {
                                List<TransitPlan21.Module> route = candidate(seed, line, floor, probe);
                                String label = geometry + " floor=" + floor;
                                if (route == null) {
                                    last = probe.reason;
                                    diagnostic("reject " + label + " " + probe.reason + " columns=" + probe.columns.size());
                                    continue;
                                }
                                // Cost sums the height of every support column plus, for access
                                // rooms, the drop from surface to floor, then adds 4 per alignment
                                // point, so shorter routes with less shoring sort first.
                                int cost = route.stream()
                                        .mapToInt(m -> m.supports().stream().mapToInt(p -> p.maxY() - p.minY() + 1).sum()
                                                + (m.kind() == TransitPlan21.Kind.ACCESS ? m.surfaceY() - m.floorY() : 0))
                                        .sum();
                                choices.add(new Choice(route, cost + line.size() * 4, label));
                                diagnostic("preselected " + label + " modules=" + route.size());
                                if (choices.size() >= 8) {
                                    break outer;
                                }
                                if (++selectedAtGeometry >= 2) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (BudgetExceeded exhausted) {
            // A budget overrun only ends the prescreen; the choices already found still go to
            // exact certification.
            diagnostic("prescreen budget; retain " + choices.size());
        }

        probe.columnLimit = MAX_COLUMNS;
        probe.sampleLimit = 3_000_000;
        choices.sort(Comparator.comparingInt(Choice::cost));
        try {
            for (Choice choice : choices) {
                List<TransitPlan21.Module> modules = new ArrayList<>();
                for (TransitPlan21.Module rough : choice.modules()) {
                    // Exact mode re-derives supports and checks every block of each module; the
                    // first failing module discards the whole choice and leaves its reason in
                    // last.
                    TransitPlan21.Module complete = certify(rough, probe, true);
                    if (complete == null) {
                        last = probe.reason;
                        break;
                    }
                    modules.add(complete);
                }
                if (modules.size() == choice.modules().size()) {
                    int span = Math.max(
                            Math.abs(modules.getFirst().centerX() - modules.getLast().centerX()),
                            Math.abs(modules.getFirst().centerZ() - modules.getLast().centerZ()));
                    return new TransitPlan21(modules, probe.samples,
                            "accepted detour " + choice.label() + " span=" + span
                                    + " columns=" + probe.columns.size()
                                    + " bends=" + modules.stream().filter(m -> m.kind() == TransitPlan21.Kind.JUNCTION).count());
                }
                diagnostic("exact reject " + choice.label() + " " + last);
            }
        } catch (BudgetExceeded exhausted) {
            // Abandons the remaining choices and falls through to the empty plan.
            last = "bounded detour search exhausted: " + probe.reason;
        }
        return new TransitPlan21(List.of(), probe.samples,
                last + "; candidates=" + choices.size() + "; alignments=" + alignments
                        + "; columns=" + probe.columns.size());
    }

    /**
     * Candidate floors for a tunnel whose ends surface at heights a and b: four depths below the
     * lower end, then fixed levels, keeping those at least 32, within 145 below the higher end and
     * at least 18 below the lower end, as access requires. Tops 100 and 110 give 78, 62, 46; 30
     * and every fixed level fail.
     */
    private static List<Integer> floors(int a, int b) {
        int lowerTop = Math.min(a, b), upperTop = Math.max(a, b);
        LinkedHashSet<Integer> result = new LinkedHashSet<>();
        for (int y : new int[]{lowerTop - 22, lowerTop - 38, lowerTop - 54, lowerTop - 70, 216, 200, 184, 160}) {
            if (y >= 32 && y >= upperTop - 145 && y <= lowerTop - 18) result.add(y);
        }
        return List.copyOf(result);
    }

    /**
     * Returns the surface height of the 5 by 3 portico patch at z-11 to z-9 beside an alignment
     * end, or -1, memoising either answer. The patch may vary by one block, must top out at or
     * below 378, and must leave its surface and two blocks above clear of protected volume; nine
     * points 8 apart around the end must lie from 24 below to 16 above that top.
     */
    private static int approachTop(Point point, Probe probe) {
        Integer old = probe.approaches.get(point);
        if (old != null) return old;
        int top = -1, low = 384;
        for (int x = point.x - 2; x <= point.x + 2; x++) {
            for (int z = point.z - 11; z <= point.z - 9; z++) {
                int y = probe.surface(x, z);
                low = Math.min(low, y);
                top = Math.max(top, y);
            }
        }
        boolean valid = low >= 0 && top <= 378 && top - low <= 1;
        if (valid) {
            for (int x = point.x - 2; x <= point.x + 2; x++) {
                for (int z = point.z - 11; z <= point.z - 9; z++) {
                    int y = probe.surface(x, z);
                    if (probe.protectedAt(x, y, z) || probe.protectedAt(x, top + 1, z)
                            || probe.protectedAt(x, top + 2, z)) valid = false;
                }
            }
        }
        if (valid) {
            for (int x : new int[]{point.x - 8, point.x, point.x + 8}) {
                for (int z : new int[]{point.z - 8, point.z, point.z + 8}) {
                    int y = probe.surface(x, z);
                    if (y < top - 24 || y > top + 16) valid = false;
                }
            }
        }
        probe.approaches.put(point, valid ? top : -1);
        return valid ? top : -1;
    }

    private record Point(int x, int z) {}
    private record Choice(List<TransitPlan21.Module> modules, int cost, String label) {}

    /**
     * Builds the route in local coordinates, then translates by the center and, when alongX is
     * false, swaps axes. Shapes 0 to 5 form a U from (-radius,0) out to a side offset of -34, 34,
     * -68, 68, -102 or 102 and back to (radius,0). Shapes 6 and 7 form an L from (-radius,-68) to
     * (radius,68), turning at (radius,-68) or (-radius,68). shift moves points across the run
     * axis.
     */
    private static List<Point> alignment(int cx, int cz, int radius, int shift, int shape, boolean alongX) {
        ArrayList<Point> points = new ArrayList<>();
        if (shape < 6) {
            int offset = (shape / 2 + 1) * 34 * ((shape & 1) == 0 ? -1 : 1);
            points.add(new Point(-radius, 0));
            line(points, -radius, offset);
            line(points, radius, offset);
            line(points, radius, 0);
        } else {
            int offset = 68;
            points.add(new Point(-radius, -offset));
            if (shape == 6) line(points, radius, -offset);
            else line(points, -radius, offset);
            line(points, radius, offset);
        }
        return points.stream()
                .map(p -> new Point(cx + (alongX ? p.x : p.z + shift), cz + (alongX ? p.z + shift : p.x)))
                .toList();
    }

    /**
     * Appends points 17 blocks apart from the current last point until (x,z) is reached; the
     * target must be a whole number of 17-block steps away along one axis, which the multiples of
     * 17 and 34 in alignment ensure.
     */
    private static void line(List<Point> points, int x, int z) {
        Point p = points.getLast();
        int dx = Integer.signum(x - p.x) * 17, dz = Integer.signum(z - p.z) * 17;
        while (p.x != x || p.z != z) {
            p = new Point(p.x + dx, p.z + dz);
            points.add(p);
        }
    }

    /**
     * Codes for axis-aligned neighbours: 0 toward lower z, 1 toward higher x, 2 toward higher z, 3
     * toward lower x; 1 << code is the module opening bit.
     */
    private static int direction(Point from, Point to) {
        return from.x == to.x ? (to.z > from.z ? 2 : 0) : (to.x > from.x ? 1 : 3);
    }

    /**
     * Turns an alignment at one floor into entrance, middle and exit modules, or returns null with
     * probe.reason set. The first pass tests a 3 by 3 grid 4 blocks apart around every point at
     * four heights before any module is built.
     */
    private static List<TransitPlan21.Module> candidate(long seed, List<Point> points, int floor, Probe probe) {
        for (Point p : points) {
            for (int dx : new int[]{-4, 0, 4}) {
                for (int dz : new int[]{-4, 0, 4}) {
                    for (int y : new int[]{floor - 2, floor, floor + 4, floor + 8}) {
                        if (probe.protectedAt(p.x + dx, y, p.z + dz)) {
                            probe.reason = "protected alignment [" + p.x + "," + y + "," + p.z + "]";
                            return null;
                        }
                    }
                }
            }
        }

        Point first = points.getFirst(), last = points.getLast();
        // Each access room opens toward its neighbouring point; xor-ing the seed separates the two
        // rooms.
        TransitPlan21.Module entrance = access(first.x, first.z, floor, 1 << direction(first, points.get(1)),
                seed ^ 0x2201L, probe, false);
        if (entrance == null) return null;
        TransitPlan21.Module exit = access(last.x, last.z, floor,
                1 << direction(last, points.get(points.size() - 2)), seed ^ 0x2202L, probe, false);
        if (exit == null) return null;

        ArrayList<TransitPlan21.Module> result = new ArrayList<>();
        result.add(entrance);
        // Counts consecutive modules lacking footing in some quadrant; certify already requires
        // all four for junctions, so only galleries raise it, and a third in a row rejects the
        // route.
        int unanchored = 0;
        for (int i = 1; i < points.size() - 1; i++) {
            Point p = points.get(i);
            int a = direction(p, points.get(i - 1)), b = direction(p, points.get(i + 1));
            // A straight piece has its neighbours on opposite sides; (a + 2) & 3 is the opposite
            // code, so a = 1 pairs with 3.
            boolean bend = (a + 2 & 3) != b;
            boolean alongX = a == 1 || a == 3;
            // Galleries are 17 long along the run and 9 across; junctions are 17 by 17. Halving
            // centers them: 17 / 2 = 8 and 9 / 2 = 4 blocks before p.
            int width = bend || alongX ? 17 : 9;
            int depth = bend || !alongX ? 17 : 9;
            TransitPlan21.Module module = certify(new TransitPlan21.Module(
                    bend ? TransitPlan21.Kind.JUNCTION : TransitPlan21.Kind.GALLERY,
                    p.x - width / 2, floor - 1, p.z - depth / 2, width, 10, depth,
                    alongX ? 1 : 0, 1 << a | 1 << b, seed ^ i * -7046029254386353131L, List.of()), probe, false);
            if (module == null) return null;
            unanchored = probe.bearings.get(module) == 15 ? 0 : unanchored + 1;
            if (unanchored > 2) {
                probe.reason = "unsupported detour span exceeds 34 blocks";
                return null;
            }
            result.add(module);
        }
        result.add(exit);
        return List.copyOf(result);
    }

    /**
     * Builds the access room for one end, repeating the portico test with floor limits: the
     * surface must be 18 to 145 above the floor, and hillside samples at least 8 above it. The 17
     * by 17 room starts at floor-1 with height top-(floor-1)+5, so top 100 and floor 78 give 28.
     */
    private static TransitPlan21.Module access(int cx, int cz, int floor, int opening, long seed, Probe probe,
                                               boolean full) {
        int top = -1, low = 384;
        for (int x = cx - 2; x <= cx + 2; x++) {
            for (int z = cz - 11; z <= cz - 9; z++) {
                int surface = probe.surface(x, z);
                top = Math.max(top, surface);
                low = Math.min(low, surface);
            }
        }
        if (low < 0 || top - low > 1) {
            probe.reason = "access approach relief [" + cx + "," + cz + "] " + low + ".." + top;
            return null;
        }
        if (top < floor + 18 || top > floor + 145) {
            probe.reason = "surface access height";
            return null;
        }
        for (int x = cx - 2; x <= cx + 2; x++) {
            for (int z = cz - 11; z <= cz - 9; z++) {
                int y = probe.surface(x, z);
                if (y < top - 1 || y > top || probe.protectedAt(x, y, z) || probe.protectedAt(x, top + 1, z)
                        || probe.protectedAt(x, top + 2, z)) {
                    probe.reason = "access approach [" + x + "," + top + "," + z + "] terrain=" + y;
                    return null;
                }
            }
        }
        for (int x : new int[]{cx - 8, cx, cx + 8}) {
            for (int z : new int[]{cz - 8, cz, cz + 8}) {
                int y = probe.surface(x, z);
                if (y < Math.max(floor + 8, top - 24) || y > top + 16) {
                    probe.reason = "access hillside [" + x + "," + top + "," + z + "] terrain=" + y;
                    return null;
                }
            }
        }
        return certify(new TransitPlan21.Module(TransitPlan21.Kind.ACCESS, cx - 8, floor - 1, cz - 8,
                17, top - (floor - 1) + 5, 17, 0, opening, seed, List.of()), probe, full);
    }

    /**
     * Checks a module against the island and protected volumes and rebuilds it with support
     * columns, or returns null with probe.reason set. Under each sampled column it looks up to 17
     * blocks below minY for two stacked solid blocks; the gap above becomes a Support and the
     * column sets its quadrant bit: 1 low x and low z, 2 high x, 4 high z, 8 both. Every kind but
     * GALLERY needs mask 15.
     */
    private static TransitPlan21.Module certify(TransitPlan21.Module module, Probe probe, boolean full) {
        ArrayList<TransitPlan21.Support> supports = new ArrayList<>();
        int bearingQuadrants = 0;
        // Footings are sampled on a 4-block grid that always includes the far edges.
        for (int z = module.minZ(); ; z = Math.min(z + 4, module.maxZ())) {
            // With minX 0 and maxX 10 the columns are 0, 4, 8, 10; breaking on maxX ends the row
            // after the clamped edge.
            for (int x = module.minX(); ; x = Math.min(x + 4, module.maxX())) {
                if (!probe.owns(x, z)) {
                    probe.reason = "outside island";
                    return null;
                }
                if (!full) {
                    for (int y = module.minY(); y <= module.maxY(); y += 4) {
                        if (probe.protectedAt(x, y, z)) {
                            probe.reason = "coarse " + module.kind() + " [" + x + "," + y + "," + z + "] "
                                    + probe.terrain.obstruction(x, y, z);
                            return null;
                        }
                    }
                }
                int anchor = module.minY() - 1;
                // If no solid pair is found down to minY-17, the column adds neither a support nor
                // a quadrant bit.
                while (anchor >= module.minY() - 17 && !(probe.solid(x, anchor, z) && probe.solid(x, anchor - 1, z))) {
                    anchor--;
                }
                if (anchor >= module.minY() - 17) {
                    // The anchor pair and the gap above it up to minY-1 must be free of protected
                    // volume.
                    for (int y = anchor - 1; y < module.minY(); y++) {
                        if (probe.protectedAt(x, y, z)) {
                            probe.reason = "protected footing";
                            return null;
                        }
                    }
                    // A module resting directly on ground, with anchor at minY-1, needs no support
                    // column.
                    if (anchor < module.minY() - 1) {
                        supports.add(new TransitPlan21.Support(x, anchor + 1, z, module.minY() - 1));
                    }
                    bearingQuadrants |= 1 << ((x < module.centerX() ? 0 : 1) + (z < module.centerZ() ? 0 : 2));
                }
                if (x == module.maxX()) break;
            }
            if (z == module.maxZ()) break;
        }
        if (bearingQuadrants != 15 && module.kind() != TransitPlan21.Kind.GALLERY) {
            probe.reason = "unsupported quarters " + module.kind() + " [" + module.minX() + ","
                    + module.minY() + "," + module.minZ() + "] mask=" + bearingQuadrants;
            return null;
        }

        // Exact mode checks every footprint column, from two blocks below minY up to maxY, not
        // just the sampled grid.
        if (full) {
            for (int z = module.minZ(); z <= module.maxZ(); z++) {
                for (int x = module.minX(); x <= module.maxX(); x++) {
                    if (!probe.owns(x, z)) {
                        probe.reason = "outside island";
                        return null;
                    }
                    for (int y = module.minY() - 2; y <= module.maxY(); y++) {
                        if (probe.protectedAt(x, y, z)) {
                            probe.reason = "volume " + module.kind() + " [" + x + "," + y + "," + z
                                    + "] " + probe.terrain.obstruction(x, y, z);
                            return null;
                        }
                    }
                }
            }
        }
        TransitPlan21.Module certified = new TransitPlan21.Module(module.kind(), module.minX(), module.minY(), module.minZ(),
                module.width(), module.height(), module.depth(), module.facing(), module.openings(), module.seed(),
                supports);
        probe.bearings.put(certified, bearingQuadrants);
        return certified;
    }

    private static void diagnostic(String message) {
        if (Boolean.getBoolean("sanctuary.test.transit22")
                || Boolean.getBoolean("sanctuary.transit.plannerDiagnostics")) {
            System.getLogger(TransitRoute22.class.getName()).log(System.Logger.Level.INFO, "TransitRoute22 " + message);
        }
    }

    /**
     * Wraps the terrain so every query is counted: each call costs one sample and may add its
     * column. Only approach tops and bearing masks are remembered.
     */
    private static final class Probe {
        final TransitPlanner21.Terrain terrain;
        final Set<Long> columns = new HashSet<>();
        int samples, sampleLimit = 3_000_000, columnLimit = MAX_COLUMNS;
        /**
         * Last rejection reason, overwritten by each failing check and read by plan for
         * diagnostics and the failure message.
         */
        String reason = "budget";
        final Map<TransitPlan21.Module, Integer> bearings = new HashMap<>();
        final Map<Point, Integer> approaches = new HashMap<>();
        Probe(TransitPlanner21.Terrain terrain) { this.terrain = terrain; }
        void visit(int x, int z) {
            if (samples >= sampleLimit) throw new BudgetExceeded();
            samples++;
            // Puts x in the high 32 bits and z, masked to unsigned, in the low 32, so a negative z
            // cannot clobber x.
            long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
            // Revisiting a known column is allowed at the cap; only a new column beyond it aborts.
            if (!columns.contains(key) && columns.size() >= columnLimit) throw new BudgetExceeded();
            columns.add(key);
        }
        boolean owns(int x, int z) { visit(x, z); return terrain.owns(x, z); }
        boolean solid(int x, int y, int z) { visit(x, z); return terrain.solid(x, y, z); }
        boolean protectedAt(int x, int y, int z) { visit(x, z); return terrain.protectedAt(x, y, z); }
        int surface(int x, int z) { visit(x, z); return terrain.surfaceY(x, z); }
    }

    /**
     * Unchecked, so it unwinds through the nested search loops straight to plan's handlers.
     */
    private static final class BudgetExceeded extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }
}
