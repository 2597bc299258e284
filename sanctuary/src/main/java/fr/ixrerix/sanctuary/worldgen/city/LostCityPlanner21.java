/*
 * Grows a city plan by planning up to two small satellite districts beside the first district of
 * an origin city and joining each to it with a graded three-wide street. `plan` runs the base
 * planner, tries up to eight offset positions, and for each candidate calls `connect`. `connect`
 * picks entry points, builds orthogonal centre paths and hands them to `profile`, which fixes a
 * floor height per step and turns the path into chunk-bounded street parcels. All terrain reads in
 * the extension go through one `Probe`, which caches columns, counts volume checks and aborts the
 * whole extension with `Exhausted` once either budget runs out. Rejection and progress counts
 * collected by the probe come back as the result's diagnostics.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Extends an origin city with up to two road-connected satellite districts under a bounded probe budget. */
public final class LostCityPlanner21 {
    /**
     * Budgets for the extension alone: `Probe` caps its own cached columns and checks with the
     * first two, and `Result` checks core plus extension totals against the last two.
     */
    public static final int MAX_EXTRA_COLUMNS = 4_000;
    public static final int MAX_EXTRA_CHECKS = 220_000;
    public static final int MAX_COLUMNS = 20_000;
    public static final int MAX_VOLUME_CHECKS = 1_120_000;

    /**
     * Unit steps per direction index: 0 is z-1, 1 is x+1, 2 is z+1, 3 is x-1.
     */
    private static final int[] DX = {0, 1, 0, -1}, DZ = {-1, 0, 1, 0};
    /**
     * Returned by `existingFloor` for a column no district claims; -1 instead marks a column taken
     * by a non-street parcel.
     */
    private static final int INVALID = Integer.MIN_VALUE;

    private LostCityPlanner21() {
    }

    public record Point(int x, int floorY, int z) {
    }

    /**
     * `districtIndex` is the satellite's index in the result's district list, and `path` holds the
     * centre line with its chosen floors.
     */
    public record Connection(int districtIndex, List<Point> path) {
        public Connection {
            path = List.copyOf(path);
        }
    }

    public record Result(LostCityPlanner16.Result core, LostCityPlan surface,
                         List<LostCityPlanner16.Support> supports, int columns, int volumeChecks,
                         List<Connection> connections, Map<String, Integer> diagnostics) {
        public Result {
            supports = List.copyOf(supports);
            connections = List.copyOf(connections);
            diagnostics = Map.copyOf(diagnostics);
            // Rejects any result whose combined totals or connection count go past the limits, so
            // callers never see an over-budget plan.
            if (columns > MAX_COLUMNS || volumeChecks > MAX_VOLUME_CHECKS || connections.size() > 2) {
                throw new IllegalArgumentException("Generation21 city exceeded its bounded extension");
            }
        }

        /**
         * Delegates to the base result, so the satellites never change the reservation.
         */
        public LostCityPlanner16.Fallback reservation() {
            return core.reservation();
        }
    }

    /**
     * The extension only runs for an origin city that already has a district; otherwise the base
     * plan is returned unchanged apart from the wrapper and empty diagnostics.
     */
    public static Result plan(long seed, int cx, int cz, int diameter, boolean origin,
                              LostCityPlanner16.Terrain terrain) {
        LostCityPlanner16.Result core = LostCityPlanner16.plan(seed, cx, cz, diameter, origin, terrain);
        ArrayList<LostCityPlan.District> districts = new ArrayList<>(core.surface().districts());
        ArrayList<LostCityPlanner16.Support> supports = new ArrayList<>(core.supports());
        ArrayList<Connection> connections = new ArrayList<>();
        Probe probe = new Probe(terrain);
        if (origin && !districts.isEmpty()) {
            LostCityPlan.District hub = districts.getFirst();
            int hx = (hub.minX() + hub.maxX()) / 2, hz = (hub.minZ() + hub.maxZ()) / 2;
            // Seeds the starting direction so that different seeds try the four sides in a
            // different order.
            int first = (int) Long.remainderUnsigned(mix(seed ^ 0x21C175L), 4);
            try {
                for (int attempt = 0; attempt < 8 && connections.size() < 2; attempt++) {
                    // `+` binds tighter than `&`, so this is `(first + attempt) mod 4`: every
                    // direction is tried once per round of four attempts.
                    int dir = first + attempt & 3;
                    // Offset is half the hub's larger extent plus 42, or plus 58 in the second
                    // round; for a hub 64 wide the first round centres satellites 32+42 = 74
                    // blocks from the hub centre.
                    int span = Math.max(hub.maxX() - hub.minX(), hub.maxZ() - hub.minZ()) / 2 + (attempt < 4 ? 42 : 58);
                    int mx = hx + DX[dir] * span, mz = hz + DZ[dir] * span;
                    probe.reject("cluster-attempt");
                    // The probe is passed as terrain, so the satellite's own planning reads are
                    // cached and counted against the extension budget.
                    LostCityPlanner16.Result mini = LostCityPlanner16.plan(mix(seed ^ attempt * 3191L ^ 0x2100L),
                            mx, mz, 96, false, probe);
                    if (mini.surface().isEmpty()) {
                        probe.reject("no-natural-block");
                        continue;
                    }
                    LostCityPlan.District district = mini.surface().districts().getFirst();
                    // Requires at least 14 blocks between the satellite's bounds and every
                    // accepted district, the hub included.
                    if (overlap(district, districts, 14)) {
                        probe.reject("insufficient-natural-gap");
                        continue;
                    }
                    // The candidate joins the list used by `connect`, so road cells inside it
                    // count as claimed and its streets can serve as endpoints.
                    ArrayList<LostCityPlan.District> trial = new ArrayList<>(districts);
                    trial.add(district);
                    Route route = connect(seed ^ attempt, hub, district, trial, probe);
                    if (route == null) {
                        probe.reject("no-complete-approach");
                        continue;
                    }
                    ArrayList<LostCityPlan.Parcel> parcels = new ArrayList<>(district.parcels());
                    parcels.addAll(route.roads());
                    LostCityPlan.District joined;
                    try {
                        // Rebuilding the district with the new road parcels may fail validation;
                        // that failure is treated as one more rejected attempt.
                        joined = new LostCityPlan.District(district.startChunkX(), district.startChunkZ(), district.seed(), parcels);
                    } catch (IllegalArgumentException crossesReference) {
                        probe.reject("native-reference-radius");
                        continue;
                    }
                    // `districts.size()` is read before the add, so it equals the index the joined
                    // district receives.
                    connections.add(new Connection(districts.size(), route.path()));
                    districts.add(joined);
                    supports.addAll(mini.supports());
                    probe.reject("connected-cluster");
                }
            } catch (Exhausted ignored) {
                probe.reject("extension-budget");
            }
        }
        // Extension cost is the number of columns the probe cached plus its counted checks, added
        // to the base plan's own totals.
        return new Result(core, new LostCityPlan(districts), supports,
                core.columns() + probe.columns.size(), core.volumeChecks() + probe.checks,
                connections, probe.reasons);
    }

    private record Entry(int x, int y, int z, int dir) {
    }

    private record XZ(int x, int z) {
        XZ move(int dir, int distance) {
            return new XZ(x + DX[dir] * distance, z + DZ[dir] * distance);
        }
    }

    private record Pair(Entry a, Entry b) {
    }

    private record Road(int x, int z, int floor, int foundation) {
    }

    private record Footprint(int x, int z, int width, int depth) {
    }

    private record Route(List<Point> path, List<LostCityPlan.Parcel> roads) {
    }

    /**
     * Returns the first route that `profile` accepts, or null when no candidate pair and path
     * shape works.
     */
    private static Route connect(long seed, LostCityPlan.District hub, LostCityPlan.District satellite,
                                 List<LostCityPlan.District> others, Probe probe) {
        ArrayList<Pair> pairs = new ArrayList<>();
        // Pairs every valid hub entry with every valid satellite entry, then keeps only the six
        // closest by Manhattan distance.
        for (Entry a : entries(hub, others)) for (Entry b : entries(satellite, others)) pairs.add(new Pair(a, b));
        pairs.sort(Comparator.comparingInt(p -> Math.abs(p.a.x - p.b.x) + Math.abs(p.a.z - p.b.z)));
        for (Pair pair : pairs.stream().limit(6).toList()) {
            Entry a = pair.a, b = pair.b;
            // Each path leaves and reaches its entries through a straight run of three cells
            // beyond the street edge, along the entry's direction.
            XZ outA = new XZ(a.x, a.z).move(a.dir, 3), outB = new XZ(b.x, b.z).move(b.dir, 3);
            for (int profile = 0; profile < 4; profile++) {
                ArrayList<XZ> ground = new ArrayList<>();
                ground.add(new XZ(a.x, a.z));
                line(ground, outA);
                // Profiles 0 and 1 are the two L-shapes (x leg first, or z leg first), and 2 and 3
                // are Z-shapes that cross over at the midpoint in x or in z.
                if (profile == 0) line(ground, new XZ(outB.x, outA.z));
                else if (profile == 1) line(ground, new XZ(outA.x, outB.z));
                else if (profile == 2) {
                    int crossX = (outA.x + outB.x) / 2;
                    line(ground, new XZ(crossX, outA.z));
                    line(ground, new XZ(crossX, outB.z));
                } else {
                    int crossZ = (outA.z + outB.z) / 2;
                    line(ground, new XZ(outA.x, crossZ));
                    line(ground, new XZ(outB.x, crossZ));
                }
                line(ground, outB);
                line(ground, new XZ(b.x, b.z));
                // Skips paths longer than 192 cells and paths that revisit a cell, since a
                // repeated centre would give the strip two neighbours in one spot.
                if (ground.size() > 192
                        || new HashSet<>(ground).size() != ground.size()) continue;
                Route route = profile(seed, ground, a, b, others, probe);
                if (route != null) return route;
            }
        }
        return null;
    }

    /**
     * An entry sits at an edge midpoint of a street parcel at least 3 by 3, facing outward, and is
     * kept only if the three cells across that edge share the entry floor and the three cells just
     * outside are unclaimed.
     */
    private static List<Entry> entries(LostCityPlan.District district, List<LostCityPlan.District> all) {
        ArrayList<Entry> out = new ArrayList<>();
        for (LostCityPlan.Parcel p : district.parcels()) {
            if (p.kind() != LostCityPlan.Kind.STREET || p.width() < 3 || p.depth() < 3) continue;
            for (int dir = 0; dir < 4; dir++) {
                // For dir 1 the column is the last x, for dir 3 the first x, otherwise the middle;
                // the next line does the same in z, so a 5-wide parcel facing north uses local (2,
                // 0).
                int lx = dir == 1 ? p.width() - 1 : dir == 3 ? 0 : p.width() / 2;
                int lz = dir == 2 ? p.depth() - 1 : dir == 0 ? 0 : p.depth() / 2;
                int x = p.minX() + lx, z = p.minZ() + lz, floor = p.surfaceY(lx, lz);
                boolean good = true;
                for (int side = -1; side <= 1; side++) {
                    // Swapping DZ and DX gives the axis perpendicular to `dir`, so `side` walks
                    // along the edge.
                    int sx = x + DZ[dir] * side, sz = z + DX[dir] * side;
                    if (existingFloor(sx, sz, all) != floor
                            || existingFloor(sx + DX[dir], sz + DZ[dir], all) != INVALID) {
                        good = false;
                        break;
                    }
                }
                if (good) out.add(new Entry(x, floor, z, dir));
            }
        }
        return out;
    }

    /**
     * Builds the road strip around `ground`, works out per-step floor bounds from terrain and
     * existing streets, picks floors, then checks foundations and clearances before producing
     * street parcels; any failed check returns null.
     */
    private static Route profile(long seed, List<XZ> ground, Entry a, Entry b,
                                 List<LostCityPlan.District> all, Probe probe) {
        int count = ground.size();
        int[] low = new int[count], high = new int[count], floor = new int[count];
        // Only unclaimed strip cells become new road; cells already on existing streets are reused
        // at their declared height.
        LinkedHashMap<Long, XZ> footprintCells = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            for (XZ cell : strip(ground, i)) {
                if (existingFloor(cell.x, cell.z, all) == INVALID) footprintCells.putIfAbsent(key(cell.x, cell.z), cell);
            }
        }
        // `owner` maps each new road cell to the index of its footprint rectangle.
        List<Footprint> footprints = footprints(footprintCells);
        HashMap<Long, Integer> owner = new HashMap<>();
        for (int index = 0; index < footprints.size(); index++) {
            Footprint fp = footprints.get(index);
            for (int z = fp.z; z < fp.z + fp.depth; z++) {
                for (int x = fp.x; x < fp.x + fp.width; x++) {
                    owner.put(key(x, z), index);
                }
            }
        }
        // `grade[i]` is the allowed floor change between steps i-1 and i; it drops to 0 when the
        // two strips share a cell or touch across different footprints, and `grade[0]` stays 0.
        int[] grade = new int[count];
        for (int i = 1; i < count; i++) {
            grade[i] = 1;
            for (XZ previous : strip(ground, i - 1)) {
                for (XZ next : strip(ground, i)) {
                    int distance = Math.abs(previous.x - next.x) + Math.abs(previous.z - next.z);
                    // Shared cells, or adjacent cells in different footprints, must stay level.
                    if (distance == 0 || distance == 1
                            && !Objects.equals(owner.get(key(previous.x, previous.z)), owner.get(key(next.x, next.z)))) {
                        grade[i] = 0;
                    }
                }
            }
        }

        // Each step starts with the range 176 to 350; an existing street pins it to its height,
        // and natural ground must be dry, unprotected and at least 3 deep, which narrows it to
        // between top-2 and top+3.
        for (int i = 0; i < count; i++) {
            low[i] = 176;
            high[i] = 350;
            for (XZ point : strip(ground, i)) {
                int declared = existingFloor(point.x, point.z, all);
                // The strip would cross a non-street parcel.
                if (declared == -1) return null;
                if (declared != INVALID) {
                    low[i] = Math.max(low[i], declared);
                    high[i] = Math.min(high[i], declared);
                } else {
                    LostCityPlanner.Ground g = probe.ground(point.x, point.z);
                    if (!g.dry() || g.protectedTerrain() || g.solidDepth() < 3) return null;
                    low[i] = Math.max(low[i], g.top() - 2);
                    high[i] = Math.min(high[i], g.top() + 3);
                }
            }
        }
        // The ends are fixed to the entry floors so the road meets both streets flush.
        low[0] = high[0] = a.y;
        high[count - 1] = low[count - 1] = b.y;
        // The forward then backward passes limit each step to what its neighbours can reach one
        // grade away; with `low[i-1]` = 200 and grade 1, `low[i]` becomes at least 199.
        for (int i = 1; i < count; i++) {
            low[i] = Math.max(low[i], low[i - 1] - grade[i]);
            high[i] = Math.min(high[i], high[i - 1] + grade[i]);
        }
        for (int i = count - 2; i >= 0; i--) {
            low[i] = Math.max(low[i], low[i + 1] - grade[i + 1]);
            high[i] = Math.min(high[i], high[i + 1] + grade[i + 1]);
        }

        LinkedHashMap<Long, Road> road = new LinkedHashMap<>();
        ArrayList<Point> path = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (low[i] > high[i]) return null;
            // Beyond the propagated bounds, the floor must also be within `grade[i]` of the floor
            // actually chosen for the previous step.
            int min = i == 0 ? low[i] : Math.max(low[i], floor[i - 1] - grade[i]);
            int max = i == 0 ? high[i] : Math.min(high[i], floor[i - 1] + grade[i]);
            if (min > max) return null;
            XZ centre = ground.get(i);
            // The floor follows the terrain at the centre cell, clamped into range: a top of 210
            // with range 198 to 203 gives 203.
            floor[i] = Math.clamp(probe.ground(centre.x, centre.z).top(), min, max);
            path.add(new Point(centre.x, floor[i], centre.z));
            for (XZ cell : strip(ground, i)) {
                int declared = existingFloor(cell.x, cell.z, all);
                if (declared != INVALID) {
                    if (declared != floor[i]) return null;
                    continue;
                }
                LostCityPlanner.Ground g = probe.ground(cell.x, cell.z);
                // Foundation reaches one block below the ground top and is at least 1: floor 205
                // over a top of 202 gives 4 and a foot at 201, while floor 200 over a top of 203
                // gives 1.
                int foundation = Math.max(1, floor[i] - g.top() + 1);
                int foot = floor[i] - foundation;
                // The foot and the block below it must be solid, and the span from there up to
                // eight blocks above the floor must hold nothing protected.
                if (!probe.solid(cell.x, foot, cell.z) || !probe.solid(cell.x, foot - 1, cell.z)) return null;
                for (int y = foot - 1; y <= floor[i] + 8; y++) {
                    if (probe.protectedAt(cell.x, y, cell.z)) return null;
                }
                // Overlapping strips from neighbouring steps meet in the same cell, and they must
                // agree on its floor.
                Road old = road.putIfAbsent(key(cell.x, cell.z), new Road(cell.x, cell.z, floor[i], foundation));
                if (old != null && old.floor != floor[i]) return null;
            }
        }
        // Adjacent road cells in different footprints must share a floor, and a road cell beside
        // an existing street must match that street's height; -1 and `INVALID` both fall below
        // zero and are ignored.
        for (Road cell : road.values()) {
            for (int dir = 0; dir < 4; dir++) {
                int nx = cell.x + DX[dir], nz = cell.z + DZ[dir];
                Road neighbour = road.get(key(nx, nz));
                if (neighbour != null && !owner.get(key(cell.x, cell.z)).equals(owner.get(key(nx, nz))) && neighbour.floor != cell.floor) {
                    return null;
                }
                int declared = existingFloor(nx, nz, all);
                if (declared >= 0 && declared != cell.floor) return null;
            }
        }
        ArrayList<LostCityPlan.Parcel> roads = new ArrayList<>();
        // Every footprint cell has a road entry by now, since each unclaimed strip cell was added
        // in the loop above or the method already returned.
        for (Footprint fp : footprints) {
            int foundation = 1;
            for (int z = fp.z; z < fp.z + fp.depth; z++) {
                for (int x = fp.x; x < fp.x + fp.width; x++) {
                    foundation = Math.max(foundation, road.get(key(x, z)).foundation);
                }
            }
            int[] columns = new int[fp.width * fp.depth];
            for (int z = fp.z; z < fp.z + fp.depth; z++) {
                for (int x = fp.x; x < fp.x + fp.width; x++) {
                    Road cell = road.get(key(x, z));
                    int foot = cell.floor - foundation;
                    if (!probe.solid(x, foot, z) || !probe.solid(x, foot - 1, z)) return null;
                    // The whole footprint takes its deepest foundation, so only the depth added
                    // below this cell's own foot is checked again here.
                    for (int y = foot - 1; y < cell.floor - cell.foundation - 1; y++) {
                        if (probe.protectedAt(x, y, z)) return null;
                    }
                    columns[(z - fp.z) * fp.width + x - fp.x] = cell.floor;
                }
            }
            roads.add(new LostCityPlan.Parcel(LostCityPlan.Kind.STREET, fp.x, fp.z, fp.width, fp.depth,
                    columns[0], 0, 0, mix(seed ^ key(fp.x, fp.z)), foundation, columns));
        }
        return new Route(List.copyOf(path), List.copyOf(roads));
    }

    /**
     * Greedily covers the cells with rectangles in z-then-x order, widening along x and then
     * deepening along z, each only while cells remain uncovered and within the same 16-block chunk
     * column or row.
     */
    private static List<Footprint> footprints(Map<Long, XZ> cells) {
        HashSet<Long> missing = new HashSet<>(cells.keySet());
        ArrayList<Footprint> out = new ArrayList<>();
        for (XZ cell : cells.values().stream().sorted(Comparator.comparingInt(XZ::z).thenComparingInt(XZ::x)).toList()) {
            if (!missing.contains(key(cell.x, cell.z))) continue;
            // A cell at x = 14 can grow to width 2 at most, because x = 16 lies in the next chunk.
            int width = 1, depth = 1;
            while (cell.x + width >> 4 == cell.x >> 4 && missing.contains(key(cell.x + width, cell.z))) width++;
            grow:
            while (cell.z + depth >> 4 == cell.z >> 4) {
                for (int x = cell.x; x < cell.x + width; x++) {
                    if (!missing.contains(key(x, cell.z + depth))) {
                        break grow;
                    }
                }
                depth++;
            }
            for (int z = cell.z; z < cell.z + depth; z++) {
                for (int x = cell.x; x < cell.x + width; x++) missing.remove(key(x, z));
            }
            out.add(new Footprint(cell.x, cell.z, width, depth));
        }
        return List.copyOf(out);
    }

    /**
     * Returns the centre plus the two cells perpendicular to each neighbour's direction, so a
     * straight step gives three cells and a turn gives up to five.
     */
    private static List<XZ> strip(List<XZ> path, int index) {
        XZ centre = path.get(index);
        LinkedHashSet<XZ> out = new LinkedHashSet<>();
        out.add(centre);
        for (int neighbour : new int[]{index - 1, index + 1}) {
            if (neighbour < 0 || neighbour >= path.size()) continue;
            XZ other = path.get(neighbour);
            int ux = Integer.signum(other.x - centre.x), uz = Integer.signum(other.z - centre.z);
            // For a neighbour to the east (ux 1, uz 0) this adds the cells at z+1 and z-1.
            out.add(new XZ(centre.x + uz, centre.z + ux));
            out.add(new XZ(centre.x - uz, centre.z - ux));
        }
        return List.copyOf(out);
    }

    private static void line(List<XZ> path, XZ end) {
        // Appends one cell per unit step, moving along x fully before z, so each appended cell
        // touches the previous one.
        XZ at = path.getLast();
        while (at.x != end.x) path.add(at = new XZ(at.x + Integer.signum(end.x - at.x), at.z));
        while (at.z != end.z) path.add(at = new XZ(at.x, at.z + Integer.signum(end.z - at.z)));
    }

    /**
     * Looks up the first parcel containing the column in any listed district: a street gives its
     * surface height, any other kind gives -1, and no parcel gives `INVALID`.
     */
    private static int existingFloor(int x, int z, List<LostCityPlan.District> all) {
        for (LostCityPlan.District district : all) {
            for (LostCityPlan.Parcel p : district.parcels()) {
                if (x >= p.minX() && x <= p.maxX() && z >= p.minZ() && z <= p.maxZ()) {
                    return p.kind() == LostCityPlan.Kind.STREET ? p.surfaceY(x - p.minX(), z - p.minZ()) : -1;
                }
            }
        }
        return INVALID;
    }

    /**
     * Bounds are compared inclusive, with each side of `other` pushed out by `gap`.
     */
    private static boolean overlap(LostCityPlan.District district, List<LostCityPlan.District> all, int gap) {
        for (LostCityPlan.District other : all) {
            if (district.minX() <= other.maxX() + gap && district.maxX() >= other.minX() - gap
                    && district.minZ() <= other.maxZ() + gap && district.maxZ() >= other.minZ() - gap) return true;
        }
        return false;
    }

    private static final class Exhausted extends RuntimeException {
    }

    /**
     * Read-through wrapper for the terrain that caches ground columns and counts block checks,
     * throwing `Exhausted` when a budget would be exceeded; `reasons` doubles as a tally of
     * attempts and rejections.
     */
    private static final class Probe implements LostCityPlanner16.Terrain {
        final LostCityPlanner16.Terrain source;
        final Map<Long, LostCityPlanner.Ground> columns = new HashMap<>();
        final Map<String, Integer> reasons = new LinkedHashMap<>();
        int checks;

        Probe(LostCityPlanner16.Terrain source) {
            this.source = source;
        }

        public boolean owns(int x, int z) {
            return source.owns(x, z);
        }

        /**
         * Unowned columns get a fixed Ground built here, never cached or counted; owned columns
         * are fetched once and reused.
         */
        public LostCityPlanner.Ground ground(int x, int z) {
            if (!owns(x, z)) return new LostCityPlanner.Ground(0, 0, false, true);
            long k = key(x, z);
            LostCityPlanner.Ground cached = columns.get(k);
            if (cached != null) return cached;
            // The cap is tested only on a miss, so cached columns stay readable after the limit is
            // reached.
            if (columns.size() >= MAX_EXTRA_COLUMNS) throw new Exhausted();
            LostCityPlanner.Ground ground = source.ground(x, z);
            columns.put(k, ground);
            return ground;
        }

        /**
         * Each check is counted and registers its column, so block probes use up both budgets.
         */
        public boolean solid(int x, int y, int z) {
            count();
            ground(x, z);
            return owns(x, z) && source.solid(x, y, z);
        }

        public boolean protectedAt(int x, int y, int z) {
            count();
            ground(x, z);
            return !owns(x, z) || source.protectedAt(x, y, z);
        }

        /**
         * Throws before incrementing, so `checks` never goes past `MAX_EXTRA_CHECKS`.
         */
        void count() {
            if (checks >= MAX_EXTRA_CHECKS) throw new Exhausted();
            checks++;
        }

        void reject(String reason) {
            reasons.merge(reason, 1, Integer::sum);
        }
    }

    /**
     * Packs x into the high 32 bits and z's low 32 bits below it; `&` binds tighter than `^`, so z
     * is masked first and negative z cannot flip the x bits.
     */
    private static long key(int x, int z) {
        return ((long) x << 32) ^ z & 4294967295L;
    }

    /**
     * Scrambles all 64 bits with xor-shifts and odd multipliers, so nearby inputs such as `seed ^
     * attempt` give unrelated outputs.
     */
    private static long mix(long value) {
        value = (value ^ value >>> 30) * -4658895280553007687L;
        value = (value ^ value >>> 27) * -7723592293110705685L;
        return value ^ value >>> 31;
    }
}
