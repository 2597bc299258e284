/*
 * Searches an island for a straight line of gallery modules between two stair-shaft accesses, then
 * tries to attach one side branch. plan runs two stages over one shared Probe. The first is a
 * preselection that tries fixed combinations of axis, lateral shift, advance and floor height with
 * coarse checks, keeping up to eight admitted routes. The second re-certifies those routes in rank
 * order with full volume checks and returns the first that passes. candidate and access build
 * modules; certify samples ownership, footing and protection, and records each module's bearing
 * quarters, which candidate and addBranch then read. Every owns, solid, protectedAt and surfaceY
 * query goes through the Probe, which counts samples and distinct columns and throws
 * BudgetExceeded at its limits.
 */
package fr.ixrerix.sanctuary.worldgen.transit;

import fr.ixrerix.sanctuary.worldgen.transit.TransitPlan21.Kind;
import fr.ixrerix.sanctuary.worldgen.transit.TransitPlan21.Module;
import fr.ixrerix.sanctuary.worldgen.transit.TransitPlan21.Support;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Plans a supported gallery route through an island between two surface accesses. */
public final class TransitPlanner21 {
    /**
     * Distinct-column budget for the exact stage; preselection runs with a lower limit.
     */
    public static final int MAX_COLUMNS = 12_000;

    private TransitPlanner21() {}

    /**
     * owns, solid, protectedAt and surfaceY are called only through Probe, so each call counts
     * toward the budget. obstruction is called directly and only builds rejection text.
     */
    public interface Terrain {
        boolean owns(int x, int z);
        boolean solid(int x, int y, int z);
        boolean protectedAt(int x, int y, int z);
        int surfaceY(int x, int z);

        default String obstruction(int x, int y, int z) {
            return "protected terrain";
        }
    }

    public static TransitPlan21 plan(long seed, int centerX, int centerZ,
            int diameter, Terrain terrain) {
        // A diameter outside 512..1024 is rejected before any sampling.
        if (diameter < 512 || diameter > 1024)
            throw new IllegalArgumentException(
                    "Unsupported transit island diameter");
        Probe probe = new Probe(terrain);
        // The gallery count scales with diameter and is forced odd, so a middle gallery exists for
        // addBranch. Examples: 512 gives 12.65, ceil 13, which stays 13; 700 gives 17.29, ceil 18,
        // then 18|1 = 19.
        int count = (int) Math.ceil(diameter * 0.42 / 17.0);
        count |= 1;
        String last = "no dry supported through-route";
        ArrayList<Choice> choices = new ArrayList<>();
        // These limits are lower than the exact stage's. Sample and column counts are not reset
        // between stages, so whatever preselection spends comes out of the exact budget.
        probe.sampleLimit = 1_800_000;
        probe.columnLimit = 7_500;
        try {
            // Loop nesting fixes the order of discovery: advance, then axis, then shift, then
            // floor. Because the later sort is stable, routes with equal cost keep this order.
            CANDIDATES:
            for (int advance : new int[] {0, -34, 34}) {
                for (boolean alongX : new boolean[] {true, false}) {
                    for (int shift : new int[] {
                            -diameter / 8, diameter / 8,
                            -diameter / 16, diameter / 16, 0,
                            -3 * diameter / 16, 3 * diameter / 16
                    }) {
                        // shift moves the route across its axis and advance moves it along it. For
                        // diameter 512 with alongX, shift -64 and advance 34 give the centre
                        // (centerX+34, centerZ-64).
                        int cx = centerX + (alongX ? advance : shift);
                        int cz = centerZ + (alongX ? shift : advance);
                        for (int floor : new int[] {
                                216, 200, 224, 208, 184, 232, 160
                        }) {
                            // With full=false, modules get only the coarse protection sampling in
                            // certify.
                            List<Module> route = candidate(seed, cx, cz, count,
                                    floor, alongX, probe, false);
                            String label = "axis="
                                    + (alongX ? "east-west" : "north-south")
                                    + " offset=" + shift
                                    + " advance=" + advance
                                    + " floor=" + floor;
                            if (route == null) {
                                last = probe.reason;
                                diagnostic("preselection reject " + label
                                        + " " + last + " columns="
                                        + probe.columns.size());
                            } else {
                                // Rank by preferred floor height first, then
                                // by pier and stair cost.
                                int cost = route.stream().mapToInt(m ->
                                        m.supports().stream()
                                                .mapToInt(pier -> pier.maxY()
                                                - pier.minY() + 1).sum()
                                                + (m.kind() == Kind.ACCESS
                                                ? m.surfaceY() - m.floorY()
                                                : 0)).sum();
                                // Cost adds each pier's length and each access's stair rise
                                // (surfaceY-floorY, at most 145). A route has at most 29 modules
                                // with at most 64 piers of at most 16 blocks each, so cost stays
                                // below 100,000. The floor order therefore always ranks first, and
                                // cost only breaks ties within one floor.
                                int heightOrder = switch (floor) {
                                    case 216 -> 0;
                                    case 200 -> 1;
                                    case 224 -> 2;
                                    case 208 -> 3;
                                    case 184 -> 4;
                                    case 232 -> 5;
                                    default -> 6;
                                };
                                choices.add(new Choice(route, floor,
                                        alongX, heightOrder * 100_000 + cost,
                                        label));
                                diagnostic("preselection admitted " + label
                                        + " bearing_cost=" + cost);
                                // Ends the whole search as soon as eight routes are admitted.
                                if (choices.size() >= 8) break CANDIDATES;
                            }
                        }
                    }
                }
            }
        } catch (BudgetExceeded exhausted) {
            // Exhausting the budget ends preselection early but keeps the routes already admitted.
            diagnostic("prescreen budget reached; retain "
                    + choices.size() + " candidates");
        }

        // Only full structural certification decides whether a transit exists.
        probe.sampleLimit = TransitPlan21.MAX_SAMPLES;
        probe.columnLimit = MAX_COLUMNS;
        // Sorts by floor preference, then support cost; List.sort is stable.
        choices.sort(Comparator.comparingInt(Choice::cost));
        try {
            for (Choice choice : choices) {
                ArrayList<Module> finalRoute = new ArrayList<>();
                for (Module rough : choice.route()) {
                    // certify recomputes piers and bearings from scratch with full=true, so the
                    // rough preselection piers are discarded. The first module that fails abandons
                    // this choice.
                    Module complete = certify(rough, probe, true);
                    if (complete == null) {
                        last = probe.reason;
                        break;
                    }
                    finalRoute.add(complete);
                }
                // Every module passed. addBranch may append two more modules, and span reports
                // (count+1)*17, which is 238 for 13 galleries.
                if (finalRoute.size() == choice.route().size()) {
                    addBranch(finalRoute, choice.floor(), choice.alongX(),
                            seed, probe);
                    return new TransitPlan21(finalRoute, probe.samples,
                            "accepted " + choice.label()
                            + " span=" + (count + 1) * 17
                            + " columns=" + probe.columns.size()
                            + " candidates=" + choices.size()
                            + " hall=" + finalRoute.stream().anyMatch(m ->
                            m.kind() == Kind.HALL));
                }
                diagnostic("exact reject " + choice.label() + " " + last);
            }
        } catch (BudgetExceeded exhausted) {
            last = "bounded exact search exhausted: " + probe.reason;
        }
        // No route certified: the plan is empty, and its diagnostic keeps the last rejection
        // reason and the columns spent.
        return new TransitPlan21(List.of(), probe.samples, last
                + "; candidates=" + choices.size() + "; columns="
                + probe.columns.size());
    }

    /**
     * Admitted preselection route with its floor, axis, ranking cost and label.
     */
    private record Choice(List<Module> route, int floor,
            boolean alongX, int cost, String label) {}


    private static List<Module> candidate(long seed, int cx, int cz,
            int count, int floor, boolean alongX, Probe probe,
            boolean full) {
        // first is the left access's offset from the centre. For count 13 it is -119, placing the
        // shafts at ±119 and tiling the galleries between them. With alongX, the left shaft covers
        // cx-127..cx-111, the galleries cx-110..cx+110 and the right shaft cx+111..cx+127; they
        // touch but never overlap.
        int first = -((count + 1) * 17) / 2;
        int ax = cx + (alongX ? first : 0), az = cz + (alongX ? 0 : first);
        int bx = cx - (alongX ? first : 0), bz = cz - (alongX ? 0 : first);
        // Cheap coarse check along the route axis before probing the accesses.
        for (int d = first + 17; d <= -first - 17; d += 8) {
            // Samples every 8 blocks between the shafts (from -102 up to 98 for 13 galleries), at
            // three lateral offsets and four heights from floor-2 to floor+8. Any protected sample
            // rejects the route before the costlier access probes.
            for (int side : new int[] {-4, 0, 4}) {
                for (int y : new int[] {floor - 2, floor, floor + 4, floor + 8}) {
                    int x = cx + (alongX ? d : side), z = cz + (alongX ? side : d);
                    if (probe.protectedAt(x, y, z)) {
                        probe.reason = "coarse route [" + x + "," + y + "," + z
                                + "] " + probe.terrain.obstruction(x, y, z);
                        return null;
                    }
                }
            }
        }
        // The two accesses get different opening bits and seeds. If either fails, the route is
        // rejected with probe.reason already set.
        Module left = access(ax, az, floor, alongX ? 2 : 4, seed ^ 0x2101L,
                probe, full);
        if (left == null) return null;
        Module right = access(bx, bz, floor, alongX ? 8 : 1, seed ^ 0x2102L,
                probe, full);
        if (right == null) return null;
        ArrayList<Module> result = new ArrayList<>();
        result.add(left);
        // At most two consecutive galleries may lack bearing in all four quarters.
        int unanchoredRun = 0;
        for (int n = 0; n < count; n++) {
            // Gallery n is centred at d: with alongX it spans d-8..d+8 along the axis and
            // cz-4..cz+4 across it. minY at floor-1 makes floorY equal to floor.
            int d = first + 17 * (n + 1);
            int x = cx + (alongX ? d - 8 : -4);
            int z = cz + (alongX ? -4 : d - 8);
            Module module = new Module(Kind.GALLERY, x, floor - 1, z,
                    alongX ? 17 : 9, 10, alongX ? 9 : 17,
                    alongX ? 1 : 0, alongX ? 10 : 5,
                    seed ^ ((long) n * 0x9e3779b97f4a7c15L), List.of());
            module = certify(module, probe, full);
            if (module == null) return null;
            // Counts consecutive galleries whose bearing mask misses a quarter; a fully bearing
            // gallery resets the count. A third weak gallery in a row (more than 2 × 17 = 34
            // blocks) rejects the route.
            unanchoredRun = probe.bearings.get(module) == 0b1111
                    ? 0 : unanchoredRun + 1;
            if (unanchoredRun > 2) {
                probe.reason = "unsupported span exceeds 34 blocks";
                return null;
            }
            result.add(module);
        }
        result.add(right);
        return result;
    }

    /**
     * Builds the 17×17 shaft centred at (cx, cz). Its top must match the surface in the strip x
     * cx-2..cx+2, z cz-11..cz-9, which is the minZ-3..minZ-1 approach zone that Module.protects
     * guards.
     */
    private static Module access(int cx, int cz, int floor, int opening,
            long seed, Probe probe, boolean full) {
        // The approach strip in front of the shaft must be nearly flat.
        int top = -1, low = 384;
        for (int x = cx - 2; x <= cx + 2; x++) {
            for (int z = cz - 11; z <= cz - 9; z++) {
                int surface = probe.surface(x, z);
                top = Math.max(top, surface);
                low = Math.min(low, surface);
            }
        }
        // Any negative surface reading rejects the access, as does relief over one block; surfaces
        // of 240 and 242 give top-low = 2.
        if (low < 0 || top - low > 1) {
            probe.reason = "access approach relief [" + cx + "," + cz
                    + "] " + low + ".." + top;
            return null;
        }
        // Keeps the shaft within Module's limits. top ≥ floor+18 gives height top-floor+6 ≥ 24,
        // and top ≤ floor+145 gives height ≤ 151; with floors up to 232, maxY = top+4 stays at 381
        // or below.
        if (top < floor + 18 || top > floor + 145) {
            probe.reason = "surface access height";
            return null;
        }
        for (int x = cx - 2; x <= cx + 2; x++) {
            for (int z = cz - 11; z <= cz - 9; z++) {
                int y = probe.surface(x, z);
                // Each strip column must sit at top or one block below it. Its surface block and
                // the two blocks above top must be unprotected.
                if (y < top - 1 || y > top || probe.protectedAt(x, y, z)
                        || probe.protectedAt(x, top + 1, z)
                        || probe.protectedAt(x, top + 2, z)) {
                    probe.reason = "access approach [" + x + "," + top
                            + "," + z + "] terrain=" + y;
                    return null;
                }
            }
        }
        // A usable hillside rather than an arbitrary rock face.
        for (int x : new int[] {cx - 8, cx, cx + 8}) {
            for (int z : new int[] {cz - 8, cz, cz + 8}) {
                int y = probe.surface(x, z);
                // Nine samples at the shaft's corners, edge midpoints and centre must lie within
                // max(floor+8, top-24)..top+16. For floor 216 and top 240 that range is 224..256.
                if (y < Math.max(floor + 8, top - 24) || y > top + 16) {
                    probe.reason = "access hillside [" + x + "," + top
                            + "," + z + "] terrain=" + y;
                    return null;
                }
            }
        }
        // The shaft spans floor-1 to top+4, and certify receives the same full flag as the rest of
        // the route.
        return certify(new Module(Kind.ACCESS, cx - 8, floor - 1, cz - 8, 17,
                top - (floor - 1) + 5, 17, 0, opening, seed, List.of()),
                probe, full);
    }

    /**
     * Tries side -1 first, then side +1. On each side it attaches a perpendicular passage and a
     * hall beyond it to the middle gallery. The first side where both pieces certify wins, so at
     * most one branch is added.
     */
    private static void addBranch(List<Module> route, int floor,
            boolean alongX, long seed, Probe probe) {
        // The route holds count+2 modules with count odd, so this picks the middle gallery; 15
        // modules give index 7, the 7th of 13 galleries.
        int index = 1 + (route.size() - 2) / 2;
        Module junction = route.get(index);
        // Only a junction bearing in all four quarters may branch.
        if (probe.bearings.getOrDefault(junction, 0) != 0b1111) return;
        for (int side : new int[] {-1, 1}) {
            // A BudgetExceeded on either side ends the attempt and leaves the route without a
            // branch.
            try {
                // With alongX, the 9-wide passage is centred on the junction's centreX and placed
                // flush against its minZ or maxZ edge, 17 deep. The 17-wide, 21-deep hall sits
                // flush against the passage's far edge. Without alongX, x and z swap roles.
                int x = alongX ? junction.centerX() - 4
                        : side < 0 ? junction.minX() - 17 : junction.maxX() + 1;
                int z = alongX ? (side < 0 ? junction.minZ() - 17
                        : junction.maxZ() + 1) : junction.centerZ() - 4;
                int width = alongX ? 9 : 17, depth = alongX ? 17 : 9;
                Module passage = certify(new Module(Kind.GALLERY, x, floor - 1,
                        z, width, 10, depth, alongX ? 0 : 1,
                        alongX ? 5 : 10, seed ^ 0x21b1L ^ side, List.of()),
                        probe, true);
                if (passage == null) continue;
                int hx = alongX ? junction.centerX() - 8
                        : side < 0 ? passage.minX() - 21 : passage.maxX() + 1;
                int hz = alongX ? (side < 0 ? passage.minZ() - 21
                        : passage.maxZ() + 1) : junction.centerZ() - 8;
                // The hall's bit is the one opposite the bit the junction gains; with alongX and
                // side -1, the junction gets 0b0001 and the hall 0b0100. The junction bits fill
                // the bits the gallery mask lacks (10 or 5).
                int opening = alongX ? (side < 0 ? 4 : 1)
                        : (side < 0 ? 2 : 8);
                Module hall = certify(new Module(Kind.HALL, hx, floor - 1, hz,
                        alongX ? 17 : 21, 10, alongX ? 21 : 17,
                        alongX ? 0 : 1, opening, seed ^ 0x21a1L ^ side,
                        List.of()), probe, true);
                if (hall == null) continue;
                // Populate the junction bit only once both strict corridors exist.
                int branch = alongX ? (side < 0 ? 0b0001 : 0b0100)
                        : (side < 0 ? 0b1000 : 0b0010);
                // Replaces the middle gallery with a JUNCTION of the same box and piers. Its
                // bearing entry stays under the old gallery's key.
                route.set(index, new Module(Kind.JUNCTION, junction.minX(),
                        junction.minY(), junction.minZ(), junction.width(), 10,
                        junction.depth(), junction.facing(),
                        junction.openings() | branch, junction.seed(),
                        junction.supports()));
                route.add(passage); route.add(hall); return;
            } catch (BudgetExceeded exhausted) { return; }
        }
    }

    /**
     * Returns a copy of the module with freshly computed piers, or null with probe.reason set.
     */
    private static Module certify(Module module, Probe probe, boolean full) {
        ArrayList<Support> supports = new ArrayList<>();
        int bearingQuadrants = 0;
        // Sample every fourth column (plus the far edges) for ownership and footing.
        for (int z = module.minZ(); ; z = Math.min(z + 4, module.maxZ())) {
            // The grid clamps to the far edge and stops there: width 17 samples offsets
            // 0,4,8,12,16 and width 11 samples 0,4,8,10. Any allowed width gives at most 7 samples
            // per axis, so there are at most 49 piers (within the 64 limit), each on a column of
            // its own.
            for (int x = module.minX(); ; x = Math.min(x + 4, module.maxX())) {
                if (!probe.owns(x, z)) {
                    probe.reason = "outside island";
                    return null;
                }
                if (!full) {
                    // Coarse mode only: one protection sample every 4 blocks up the module's
                    // height.
                    for (int y = module.minY(); y <= module.maxY(); y += 4) {
                        if (probe.protectedAt(x, y, z)) {
                            probe.reason = "coarse " + module.kind()
                                    + " [" + x + "," + y + "," + z + "] "
                                    + probe.terrain.obstruction(x, y, z);
                            return null;
                        }
                    }
                }
                int anchor = module.minY() - 1;
                // Searches down from minY-1 to minY-17 for the first y where that block and the
                // one below it are both solid. If none is found, the column gives no bearing and
                // no pier.
                while (anchor >= module.minY() - 17
                        && (!probe.solid(x, anchor, z)
                        || !probe.solid(x, anchor - 1, z))) anchor--;
                if (anchor < module.minY() - 17) {
                    if (x == module.maxX()) break;
                    continue;
                }
                // The found solid column itself needs clearance for its pier.
                for (int y = anchor - 1; y < module.minY(); y++) {
                    if (probe.protectedAt(x, y, z)) {
                        probe.reason = "protected footing";
                        return null;
                    }
                }
                // The pier fills the gap above the anchor; minY 215 with anchor 205 gives a pier
                // from 206 to 214. An anchor directly under the floor bears without any pier.
                if (anchor < module.minY() - 1) {
                    supports.add(new Support(x, anchor + 1, z,
                            module.minY() - 1));
                }
                // Quarter bits are 1 for low x and low z, 2 for high x and low z, 4 for low x and
                // high z, and 8 for both high. The centre column counts on the high side.
                bearingQuadrants |= 1 << ((x < module.centerX() ? 0 : 1)
                        + (z < module.centerZ() ? 0 : 2));
                if (x == module.maxX()) break;
            }
            if (z == module.maxZ()) break;
        }
        // A gallery may pass with missing quarters, since candidate limits runs of them; every
        // other kind needs all four.
        if (bearingQuadrants != 0b1111 && module.kind() != Kind.GALLERY) {
            probe.reason = "unsupported quarters " + module.kind()
                    + " [" + module.minX() + "," + module.minY()
                    + "," + module.minZ() + "] mask="
                    + bearingQuadrants;
            return null;
        }
        // Full certification checks every column of the volume and the two
        // layers below its floor.
        if (full) {
            for (int z = module.minZ(); z <= module.maxZ(); z++) {
                for (int x = module.minX(); x <= module.maxX(); x++) {
                    if (!probe.owns(x, z)) {
                        probe.reason = "outside island"; return null;
                    }
                    // Starts two layers below the floor, matching the two protected layers under
                    // the footprint in Module.protects.
                    for (int y = module.minY() - 2; y <= module.maxY();
                            y++) {
                        if (probe.protectedAt(x, y, z)) {
                            probe.reason = "volume " + module.kind() + " ["
                                    + x + "," + y + "," + z + "] "
                                    + probe.terrain.obstruction(x, y, z);
                            return null;
                        }
                    }
                }
            }
        }
        Module certified = new Module(module.kind(), module.minX(),
                module.minY(), module.minZ(), module.width(), module.height(),
                module.depth(), module.facing(), module.openings(),
                module.seed(), supports);
        // Stored under the certified module, which is the key candidate and addBranch look up.
        // Record equality means an identical module maps to the same entry.
        probe.bearings.put(certified, bearingQuadrants);
        return certified;
    }

    private static void diagnostic(String message) {
        // Logs at INFO only when either system property is set to true; otherwise the message is
        // dropped.
        if (Boolean.getBoolean("sanctuary.test.transit21")
                || Boolean.getBoolean("sanctuary.transit.plannerDiagnostics")) {
            System.getLogger(TransitPlanner21.class.getName()).log(
                    System.Logger.Level.INFO, "Transit21 " + message);
        }
    }

    private static final class Probe {
        final Terrain terrain;
        final Set<Long> columns = new HashSet<>();
        int samples;
        int sampleLimit = TransitPlan21.MAX_SAMPLES;
        int columnLimit = MAX_COLUMNS;
        /**
         * Text of the last rejection, read by plan after a null result.
         */
        String reason = "budget";
        final Map<Module, Integer> bearings =
                new HashMap<>();

        Probe(Terrain terrain) { this.terrain = terrain; }

        /**
         * Every query costs one sample. A new column also needs room under columnLimit, while
         * revisiting a known column costs no column. The check comes before the increment, so
         * samples never exceeds sampleLimit; a limit of 1,800,000 makes the 1,800,001st query
         * throw.
         */
        void visit(int x, int z) {
            if (samples >= sampleLimit) throw new BudgetExceeded();
            samples++;
            long key = ((long) x << 32) ^ (z & 0xffff_ffffL);
            if (!columns.contains(key)) {
                if (columns.size() >= columnLimit) throw new BudgetExceeded();
                columns.add(key);
            }
        }

        boolean owns(int x, int z) {
            visit(x, z); return terrain.owns(x, z);
        }

        boolean solid(int x, int y, int z) {
            visit(x, z); return terrain.solid(x, y, z);
        }

        boolean protectedAt(int x, int y, int z) {
            visit(x, z); return terrain.protectedAt(x, y, z);
        }

        int surface(int x, int z) {
            visit(x, z); return terrain.surfaceY(x, z);
        }
    }

    /**
     * Unchecked signal for an exhausted budget, caught in plan and addBranch.
     */
    private static final class BudgetExceeded extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }
}
