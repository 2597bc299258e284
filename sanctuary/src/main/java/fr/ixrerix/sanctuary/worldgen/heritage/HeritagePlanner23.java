/*
 * Plans a heritage layout around a centre for one of three starter diameters. It runs in order:
 * natural rail ends, then catalogue sites, then straight rail fragments or branching rail lines,
 * then a graph of path and freight routes between sites and landmarks. Last, it groups every
 * claimed ground column into per-request, per-chunk segments. All terrain reads go through one
 * Probe, whose column cache and sample counter every phase shares; each phase sets its own limits
 * and catches the BudgetExceeded thrown from a read. Routes are axis-aligned block paths that
 * profile grades into floors changing at most one block per step, stored in one map of owned cells
 * keyed by packed x and z, so later routes must meet already claimed floors. Random choices come
 * from the seed through mix and unit.
 */
package fr.ixrerix.sanctuary.worldgen.heritage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;

/**
 * Static-only planner; the private constructor below blocks instances, and every entry point
 * passes its state through the Probe and the collections built in plan.
 */
public final class HeritagePlanner23 {
    /**
     * Budgets for the rail and route phases. The probe counts distinct columns read and total
     * terrain samples, and both limits are totals across the whole plan, not per call.
     */
    public static final int MAX_COLUMNS = 16_000;
    public static final int MAX_SAMPLES = 800_000;
    /**
     * A site floor may lie at most MAX_SITE_CUT below its highest column and MAX_SITE_FILL above
     * its lowest; with 2 and 2, a relief of 4 still leaves exactly one legal floor, matching
     * MAX_SITE_RELIEF.
     */
    public static final int MAX_SITE_CUT = 2;
    public static final int MAX_SITE_FILL = 2;
    public static final int MAX_SITE_RELIEF = 4;
    /**
     * Each route strip column may sit at most one block above or below terrain, and profile also
     * keeps neighbouring grade groups within one block of each other.
     */
    public static final int MAX_ROUTE_CUT = 1;
    public static final int MAX_ROUTE_FILL = 1;

    /**
     * Tighter budgets while choosing sites, leaving room in the shared column cache for the rail
     * and route phases that follow.
     */
    private static final int SITE_COLUMNS = 11_000;
    private static final int SITE_SAMPLES = 540_000;
    /**
     * Marker for unusable columns: surface returns it outside the ring and coarseRoute caches it.
     * Being the smallest int, it fails every lower-bound floor test such as floor < 14.
     */
    private static final int INVALID = Integer.MIN_VALUE;
    /**
     * Facing index to unit step: 0 is -z, 1 is +x, 2 is +z, 3 is -x, so (f + 2) & 3 reverses a
     * facing and (f + 1) & 3 turns it a quarter.
     */
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DZ = {-1, 0, 1, 0};

    private HeritagePlanner23() {
    }

    /**
     * Plans with straight rail fragments growing from two opposite natural rail ends.
     */
    public static HeritagePlan19 plan(long seed, int cx, int cz, int diameter, HeritagePlanner19.Terrain terrain) {
        return plan(seed, cx, cz, diameter, terrain, false);
    }

    /**
     * Same pipeline with branching on: four natural rail ends a quarter turn apart, and growing
     * branch lines instead of single fragments.
     */
    public static HeritagePlan19 plan306(long seed, int cx, int cz, int diameter, HeritagePlanner19.Terrain terrain) {
        return plan(seed, cx, cz, diameter, terrain, true);
    }

    /**
     * Phases run in a fixed order because each feeds the next. Natural ends become landmarks,
     * sites are placed clear of those landmarks, and rails claim cells that later routes must
     * respect. The route graph is then built from whatever sites and landmarks exist by that
     * point.
     */
    private static HeritagePlan19 plan(long seed, int cx, int cz, int diameter, HeritagePlanner19.Terrain terrain,
                                       boolean branching) {
        // Any diameter other than these three throws before a single terrain column is read.
        if (!List.of(512, 724, 1024).contains(diameter)) {
            throw new IllegalArgumentException("Heritage23 requires a starter size");
        }
        Probe probe = new Probe(terrain, cx, cz, diameter);
        probe.branching = branching;
        probe.columnLimit = SITE_COLUMNS;
        probe.sampleLimit = SITE_SAMPLES;
        // Keeps at most the first twelve terrain landmarks in a mutable list, because later phases
        // append natural rail ends, rail stops, branch terminals and forks to it.
        List<HeritagePlan19.Landmark> landmarks = new ArrayList<>(List.copyOf(terrain.landmarks()).stream()
                .limit(12).toList());
        naturalRailEndpoints(seed, cx, cz, diameter, landmarks, probe);
        List<HeritagePlan19.Site> sites = new ArrayList<>();
        Map<Long, OwnedCell> cells = new LinkedHashMap<>();
        Map<HeritagePlan19.Kind, String> diagnostics = new EnumMap<>(HeritagePlan19.Kind.class);
        // Each catalogue kind walks its ranked candidates until site() admits one. A budget
        // overrun ends the search for that kind and is counted as a rejection reason; it does not
        // fail the whole plan.
        for (HeritagePlan19.Kind kind : List.of(HeritagePlan19.Kind.OBSERVATORY)) {
            int retry = 0;
            probe.columnLimit = SITE_COLUMNS - retry * 785;
            probe.sampleLimit = SITE_SAMPLES - retry * 38_571;
            SiteDraft draft = null;
            int candidates = 0;
            Map<String, Integer> rejections = new TreeMap<>();
            // Probe.reject writes into whichever map is installed here, so swapping the map per
            // phase keeps site and route rejection counts apart.
            probe.reasons = rejections;
            try {
                for (Candidate candidate : candidates(seed, kind, cx, cz, diameter, sites, landmarks, probe)) {
                    candidates++;
                    draft = site(seed, kind, candidate, sites, landmarks, cells, probe);
                    if (draft != null) {
                        break;
                    }
                }
            } catch (BudgetExceeded exceeded) {
                rejections.merge(exceeded.columns ? "column-budget" : "probe-budget", 1, Integer::sum);
            }
            if (draft != null) {
                sites.add(draft.site());
                // The landing cells are owned by a PATH request that starts and ends at the site.
                // They are therefore carried into segments, and later routes crossing them must
                // match their floors exactly.
                Request landing = new Request(draft.site().id() + "_landing", draft.site().id(), draft.site().id(),
                        HeritagePlan19.RouteKind.PATH);
                for (HeritagePlan19.Cell cell : draft.landings()) {
                    cells.put(key(cell.x(), cell.z()), new OwnedCell(landing, cell));
                }
            }
            // Yields a string such as "admitted; candidates=3; {coarse-terrain=2}"; route results
            // for the site are appended to it near the end of plan.
            diagnostics.put(kind, (draft == null ? "not admitted" : "admitted")
                    + "; candidates=" + candidates + "; " + rejections);
        }
        probe.columnLimit = MAX_COLUMNS;
        probe.sampleLimit = MAX_SAMPLES;
        List<HeritagePlan19.Link> links = new ArrayList<>();
        if (branching) {
            branchingRails306(seed, diameter, landmarks, sites, links, cells, probe);
        } else {
            naturalRailFragments(seed, landmarks, sites, links, cells, probe);
        }
        probe.columnLimit = MAX_COLUMNS;
        probe.sampleLimit = MAX_SAMPLES;
        Map<String, String> routeDiagnostics = new LinkedHashMap<>();
        Map<String, Integer> routeRejections = new TreeMap<>();
        probe.reasons = routeRejections;
        // Sites go in first with readOnly false, so a landmark sharing a site id never replaces
        // it. Landmarks are readOnly: profile demands exact terrain at their entry columns and
        // leaves those columns unclaimed.
        Map<String, Endpoint> endpoints = new LinkedHashMap<>();
        for (HeritagePlan19.Site site : sites) {
            endpoints.put(site.id(), new Endpoint(site.id(), site.entry(), false));
        }
        for (HeritagePlan19.Landmark landmark : landmarks) {
            endpoints.putIfAbsent(landmark.id(), new Endpoint(landmark.id(), landmark.entry(), true));
        }
        // Keeps only requests whose two ends are registered endpoints, because the lookups by id
        // below assume both exist.
        List<Request> pending = new ArrayList<>(requests(sites, landmarks).stream()
                .filter(request -> endpoints.containsKey(request.from()) && endpoints.containsKey(request.to()))
                .toList());
        // Union-find over endpoint ids. Links already laid by the rail phases merge their ends
        // first, so no route is attempted between points that rails already connect.
        Components components = new Components(endpoints.keySet());
        for (HeritagePlan19.Link link : links) {
            components.join(link.fromId(), link.toId());
        }
        String firstCity = null;
        // All CITY landmarks are merged into one component, so requests between two cities are
        // discarded as already connected.
        for (HeritagePlan19.Landmark landmark : landmarks) {
            if (landmark.kind() != HeritagePlan19.LandmarkKind.CITY) {
                continue;
            }
            if (firstCity == null) {
                firstCity = landmark.id();
            } else {
                components.join(firstCity, landmark.id());
            }
        }
        // Picks the longest freight request whose Chebyshev span reaches a quarter of the diameter
        // (128 at diameter 512), so it can be routed first with the largest column allowance.
        Request longFreight = pending.stream()
                .filter(request -> request.kind() == HeritagePlan19.RouteKind.FREIGHT)
                .filter(request -> span(endpoints.get(request.from()).entry(), endpoints.get(request.to()).entry())
                        >= diameter / 4)
                .max(Comparator.comparingInt(request -> span(endpoints.get(request.from()).entry(),
                        endpoints.get(request.to()).entry())))
                .orElse(null);
        // Here majorSites means placed catalogue sites only, not landmarks. The isolation helpers
        // use it to favour sites that no admitted route touches yet.
        Set<String> majorSites = new HashSet<>();
        sites.forEach(site -> majorSites.add(site.id()));
        Set<String> connected = new HashSet<>();
        Map<String, Integer> isolatedAttempts = new HashMap<>();
        int attempts = 0;
        // Allows at most 36 attempts and 24 links in total, rail links included. A failed attempt
        // still uses one attempt, and its request has already left pending, so it is never
        // retried.
        while (!pending.isEmpty() && attempts < 36 && links.size() < 24) {
            // Requests whose ends became connected through earlier links are dropped before each
            // pick.
            pending.removeIf(request -> components.same(request.from(), request.to()));
            if (pending.isEmpty()) {
                break;
            }
            // Sort order: first, requests touching a still-unconnected site that has had no
            // attempt yet; then shorter span; then freight before path; then id as the final
            // tie-break.
            pending.sort(Comparator
                    .comparingInt((Request request) -> isolatedSites(request, majorSites, connected) > 0
                            && isolatedAttempts(request, majorSites, connected, isolatedAttempts) == 0 ? 0 : 1)
                    .thenComparingInt(request -> span(endpoints.get(request.from()).entry(),
                            endpoints.get(request.to()).entry()))
                    .thenComparingInt(request -> request.kind() == HeritagePlan19.RouteKind.FREIGHT ? 0 : 1)
                    .thenComparing(Request::id));
            // On the first attempt the long freight request is taken regardless of the sort;
            // afterwards the head of the sorted list is taken.
            Request request = attempts == 0 && longFreight != null ? longFreight : pending.getFirst();
            pending.remove(request);
            attempts++;
            // This span is Manhattan distance and sizes the column allowance, while major below
            // uses the Chebyshev span helper.
            int span = Math.abs(endpoints.get(request.from()).entry().x() - endpoints.get(request.to()).entry().x())
                    + Math.abs(endpoints.get(request.from()).entry().z() - endpoints.get(request.to()).entry().z());
            boolean major = span(endpoints.get(request.from()).entry(), endpoints.get(request.to()).entry())
                    >= diameter / 4;
            int hasIsolated = isolatedSites(request, majorSites, connected);
            // Collects the other unconnected sites still named by pending requests, so this
            // attempt leaves budget for them.
            Set<String> remainingIsolated = new HashSet<>();
            for (Request remaining : pending) {
                for (String id : List.of(remaining.from(), remaining.to())) {
                    if (majorSites.contains(id) && !connected.contains(id)
                            && !id.equals(request.from()) && !id.equals(request.to())) {
                        remainingIsolated.add(id);
                    }
                }
            }
            // Reserves 100 columns per other isolated site, capped at eight sites and at the
            // attempts left. For example, three isolated sites at attempt 10 reserve 300 columns
            // and 6000 samples.
            int reserve = Math.min(Math.min(remainingIsolated.size(), 8), 36 - attempts) * 100;
            // Column allowance for this attempt. It is 3800 for a major request on the first
            // attempt. A request touching an isolated site gets 5 per block of span plus 350,
            // clamped to 900..2400, so span 200 gives 1350. Otherwise it is 900.
            int columnBudget = major && attempts == 1 ? 3_800
                    : hasIsolated > 0 ? Math.clamp(span * 5 + 350, 900, 2_400) : 900;
            // Limits are totals on the shared probe, so each is set to current usage plus the
            // allowance, never above the global maximum minus the reserve.
            probe.columnLimit = Math.min(MAX_COLUMNS - reserve, probe.columns.size() + columnBudget);
            probe.sampleLimit = Math.min(MAX_SAMPLES - reserve * 20,
                    probe.samples + (major ? 150_000 : 80_000));
            // Attempts are counted per unconnected site before routing, so a site that keeps
            // failing sinks behind sites not yet tried in the next sort.
            for (String id : List.of(request.from(), request.to())) {
                if (majorSites.contains(id) && !connected.contains(id)) {
                    isolatedAttempts.merge(id, 1, Integer::sum);
                }
            }
            Endpoint from = endpoints.get(request.from());
            Endpoint to = endpoints.get(request.to());
            int beforeColumns = probe.columns.size();
            // Snapshot of rejection counts so that rejectionDelta reports only the reasons this
            // attempt added.
            Map<String, Integer> beforeRejections = new HashMap<>(routeRejections);
            try {
                RouteDraft route = route(seed, request, from, to, sites, landmarks, cells, probe);
                if (route == null) {
                    probe.reject("no-complete-route");
                    routeDiagnostics.put(request.id(), "refused; columns=" + (probe.columns.size() - beforeColumns)
                            + rejectionDelta(beforeRejections, routeRejections, probe.routeBlock));
                    continue;
                }
                // Counts the owner-and-16x16-chunk groups that segments() would produce with this
                // route added. New cells on already owned columns keep their old owner and add no
                // group. More than 512 groups refuses the route.
                Set<SegmentKey> affected = new HashSet<>();
                cells.values().forEach(owned -> affected.add(new SegmentKey(owned.request(),
                        owned.cell().x() >> 4, owned.cell().z() >> 4)));
                route.cells().values().stream()
                        .filter(cell -> !cells.containsKey(key(cell.x(), cell.z())))
                        .forEach(cell -> affected.add(new SegmentKey(request, cell.x() >> 4, cell.z() >> 4)));
                if (affected.size() > 512) {
                    routeDiagnostics.put(request.id(), "refused; native-piece-budget");
                    continue;
                }
                links.add(new HeritagePlan19.Link(request.id(), request.from(), request.to(), request.kind(),
                        route.path()));
                components.join(request.from(), request.to());
                // Both ends of an admitted route join connected, and the sort prefers sites not in
                // it.
                connected.add(request.from());
                connected.add(request.to());
                routeDiagnostics.put(request.id(), "admitted; span=" + span(from.entry(), to.entry())
                        + "; length=" + route.path().size() + "; columns=" + (probe.columns.size() - beforeColumns));
                // Merges route cells into the shared map. A new column is claimed by this request.
                // A claimed column keeps its owner: it takes the new cell when only the new one
                // carries rail, and keeps its old cell with the final flag cleared when both carry
                // different rails; otherwise it stays as it was.
                for (HeritagePlan19.Cell cell : route.cells().values()) {
                    long key = key(cell.x(), cell.z());
                    OwnedCell previous = cells.get(key);
                    if (previous == null) {
                        cells.put(key, new OwnedCell(request, cell));
                        continue;
                    }
                    if (cell.rail() != HeritagePlan19.Rail.NONE
                            && previous.cell().rail() == HeritagePlan19.Rail.NONE) {
                        cells.put(key, new OwnedCell(previous.request(), cell));
                    } else if (cell.rail() != HeritagePlan19.Rail.NONE
                            && previous.cell().rail() != HeritagePlan19.Rail.NONE
                            && cell.rail() != previous.cell().rail()) {
                        HeritagePlan19.Cell old = previous.cell();
                        cells.put(key, new OwnedCell(previous.request(), new HeritagePlan19.Cell(old.x(), old.floorY(),
                                old.z(), old.foundationDepth(), old.rail(), false)));
                    }
                }
            } catch (BudgetExceeded exceeded) {
                // A budget overrun ends only this attempt, and its request is not retried.
                probe.reject(exceeded.columns ? "route-column-budget" : "route-probe-budget");
                routeDiagnostics.put(request.id(), "budget; columns=" + (probe.columns.size() - beforeColumns)
                        + rejectionDelta(beforeRejections, routeRejections, probe.routeBlock));
            }
        }
        // Appends connection results per site: links with the site at either end, and every route
        // attempt whose id contains the site id as a substring.
        for (HeritagePlan19.Site site : sites) {
            List<String> accepted = links.stream()
                    .filter(link -> link.fromId().equals(site.id()) || link.toId().equals(site.id()))
                    .map(HeritagePlan19.Link::id).toList();
            Map<String, String> registered = new LinkedHashMap<>();
            routeDiagnostics.forEach((id, value) -> {
                if (id.contains(site.id())) {
                    registered.put(id, value);
                }
            });
            diagnostics.put(site.kind(), diagnostics.get(site.kind())
                    + "; connected=" + !accepted.isEmpty()
                    + "; accepted-links=" + accepted
                    + "; route-attempts=" + registered);
        }
        List<HeritagePlan19.Segment> segments = segments(seed, cells);
        // Logging is opt-in through either JVM system property; the returned plan is the same
        // either way.
        if (Boolean.getBoolean("sanctuary.test.heritage22")
                || Boolean.getBoolean("sanctuary.heritage.plannerDiagnostics")) {
            System.getLogger(HeritagePlanner23.class.getName()).log(System.Logger.Level.INFO,
                    "Heritage23 seed=" + seed + " diameter=" + diameter
                            + " sites=" + sites.stream().map(HeritagePlan19.Site::kind).toList()
                            + " links=" + links.size() + " segments=" + segments.size()
                            + " columns=" + probe.columns.size() + " samples=" + probe.samples
                            + " catalogue=" + diagnostics + " routes=" + routeRejections
                            + " routeResults=" + routeDiagnostics);
        }
        // Sample and column totals cover every phase, since all of them share the one probe.
        return new HeritagePlan19(sites, landmarks, links, segments, probe.samples, probe.columns.size(), diagnostics);
    }

    /**
     * Union-find without path compression or ranking; root follows parent links until it reaches
     * an id that is its own parent. Each id passed in must have been given to the constructor,
     * because an unknown id makes parents.get return null and root then fails.
     */
    private static final class Components {
        final Map<String, String> parents = new HashMap<>();

        Components(Set<String> ids) {
            for (String id : ids) {
                parents.put(id, id);
            }
        }

        String root(String id) {
            String current = parents.get(id);
            while (!current.equals(id)) {
                id = current;
                current = parents.get(id);
            }
            return current;
        }

        boolean same(String first, String second) {
            return root(first).equals(root(second));
        }

        void join(String first, String second) {
            // Attaches the second root under the first. Joining two ids already in one set writes
            // a root onto itself and changes nothing.
            parents.put(root(second), root(first));
        }
    }

    /**
     * Adds two MINE landmarks named natural_rail_<n>, or four when branching, on a ring around the
     * centre. Each sits on a flat, solid, unprotected 5x5 patch and faces the centre. An endpoint
     * gets up to 16 tries, the first clear one wins, and nothing is added for it if all tries
     * fail.
     */
    private static void naturalRailEndpoints(long seed, int cx, int cz, int diameter,
                                             List<HeritagePlan19.Landmark> landmarks, Probe probe) {
        try {
            double baseAngle = unit(mix(seed ^ 0x23a115L)) * Math.PI * 2.0;
            for (int endpoint = 0; endpoint < (probe.branching ? 4 : 2); endpoint++) {
                for (int searchAttempt = 0; searchAttempt < 16; searchAttempt++) {
                    // Tries fan out around the base angle: tries 0 and 1 both use it, then +0.07,
                    // -0.07, +0.14 radians and so on. Tries 0-7 use a quarter of the diameter as
                    // radius and tries 8-15 use 0.18, so 128 and then about 92 blocks at diameter
                    // 512.
                    double angle = baseAngle + endpoint * (probe.branching ? Math.PI / 2.0 : Math.PI)
                            + (searchAttempt % 2 == 0 ? 1 : -1) * (searchAttempt / 2) * 0.07;
                    double endpointRadius = diameter * (searchAttempt < 8 ? 0.25 : 0.18);
                    int x = cx + (int) Math.round(Math.cos(angle) * endpointRadius);
                    int z = cz + (int) Math.round(Math.sin(angle) * endpointRadius);
                    if (Math.hypot(x - cx, z - cz) < 56.0) {
                        continue;
                    }
                    int floor = probe.surface(x, z);
                    int facing = direction(x, z, cx, cz);
                    // surface gives INVALID inside the 48-block keep-out or outside the ring, and
                    // INVALID fails this range test too.
                    if (floor < 16 || floor > 345) {
                        continue;
                    }
                    boolean clear = true;
                    // Every column of the 5x5 patch must be within one block of the centre floor,
                    // solid two blocks down, and unprotected from two below to three above the
                    // floor.
                    for (int dz = -2; dz <= 2 && clear; dz++) {
                        for (int dx = -2; dx <= 2; dx++) {
                            int localFloor = probe.surface(x + dx, z + dz);
                            if (localFloor < floor - 1 || localFloor > floor + 1
                                    || !probe.solid(x + dx, floor - 2, z + dz)) {
                                clear = false;
                                break;
                            }
                            for (int y = floor - 2; y <= floor + 3; y++) {
                                if (probe.protectedAt(x + dx, y, z + dz)) {
                                    clear = false;
                                    break;
                                }
                            }
                        }
                    }
                    if (clear) {
                        // The entry sits one block above the floor and faces the centre.
                        landmarks.add(new HeritagePlan19.Landmark("natural_rail_" + endpoint,
                                HeritagePlan19.LandmarkKind.MINE,
                                new HeritagePlan19.Entry(x, floor + 1, z, facing)));
                        break;
                    }
                }
            }
        } catch (BudgetExceeded exceeded) {
            // A budget overrun stops the remaining endpoints but keeps those already added.
            probe.reject("natural-rail-budget");
        }
    }

    /**
     * For each natural rail end, tries to lay one straight freight fragment ending at a new
     * rail_stop_<n> MINE landmark. Facings start from the end's own and turn a quarter each time,
     * and lengths run from 64 down to 8 in steps of 4. The longest fragment profile accepts in the
     * first workable facing wins.
     */
    private static void naturalRailFragments(long seed, List<HeritagePlan19.Landmark> landmarks,
                                            List<HeritagePlan19.Site> sites, List<HeritagePlan19.Link> links,
                                            Map<Long, OwnedCell> cells, Probe probe) {
        probe.columnLimit = 12_000;
        probe.sampleLimit = 600_000;
        List<HeritagePlan19.Landmark> naturalEnds = landmarks.stream()
                .filter(landmark -> landmark.id().startsWith("natural_rail_")).toList();
        int fragment = 0;
        try {
            for (HeritagePlan19.Landmark starting : naturalEnds) {
                // Stops once 16 landmarks exist.
                if (landmarks.size() >= 16) {
                    break;
                }
                boolean joined = false;
                for (int turn = 0; turn < 4 && !joined; turn++) {
                    int facing = (starting.entry().facing() + turn) & 3;
                    HeritagePlan19.Entry entry = new HeritagePlan19.Entry(starting.entry().x(),
                            starting.entry().y(), starting.entry().z(), facing);
                    Endpoint from = new Endpoint(starting.id(), entry, true);
                    HeritagePlan19.Landmark updatedStart = new HeritagePlan19.Landmark(starting.id(),
                            starting.kind(), entry);
                    // profile checks the landings of every landmark it is given, so it gets a
                    // trial copy holding the turned start and the proposed stop; the real list
                    // changes only after success.
                    List<HeritagePlan19.Landmark> snapshot = new ArrayList<>(landmarks);
                    snapshot.set(snapshot.indexOf(starting), updatedStart);
                    for (int length = 64; length >= 8; length -= 4) {
                        int x = entry.x() + DX[facing] * length;
                        int z = entry.z() + DZ[facing] * length;
                        int floor = probe.surface(x, z);
                        if (floor < 14 || floor > 350) {
                            continue;
                        }
                        String endId = "rail_stop_" + fragment;
                        HeritagePlan19.Landmark endpoint = new HeritagePlan19.Landmark(endId,
                                HeritagePlan19.LandmarkKind.MINE,
                                new HeritagePlan19.Entry(x, floor + 1, z, (facing + 2) & 3));
                        List<HeritagePlan19.Landmark> extended = new ArrayList<>(snapshot);
                        extended.add(endpoint);
                        List<XZ> path = new ArrayList<>();
                        path.add(new XZ(entry.x(), entry.z()));
                        line(path, new XZ(x, z));
                        Request request = new Request("fragment_" + fragment, starting.id(), endId,
                                HeritagePlan19.RouteKind.FREIGHT);
                        // Both ends are readOnly, so profile requires every strip column at each
                        // end to sit exactly at its entry floor and leaves those columns
                        // unclaimed.
                        RouteDraft route = profile(seed, request, from,
                                new Endpoint(endId, endpoint.entry(), true), path, sites, extended, cells, probe);
                        if (route == null) {
                            continue;
                        }
                        // The start landmark is replaced by its turned version, so later routes
                        // use the facing the fragment actually leaves by.
                        landmarks.set(landmarks.indexOf(starting), updatedStart);
                        landmarks.add(endpoint);
                        links.add(new HeritagePlan19.Link(request.id(), request.from(), request.to(), request.kind(),
                                route.path()));
                        for (HeritagePlan19.Cell cell : route.cells().values()) {
                            // putIfAbsent keeps any cell already claimed, such as a site landing,
                            // with its first owner.
                            cells.putIfAbsent(key(cell.x(), cell.z()), new OwnedCell(request, cell));
                        }
                        fragment++;
                        joined = true;
                        break;
                    }
                }
            }
        } catch (BudgetExceeded exceeded) {
            // An overrun abandons the remaining fragments; those already laid stay.
            probe.reject("fragment-budget");
        }
    }

    /**
     * Grows freight branches breadth-first from the natural rail ends. Each queued orientation is
     * extended in 8-block steps, and the whole path is re-profiled after every step; the last
     * version that passed is kept. A surviving branch ends at a rail_branch_<n> terminal. A long
     * first-generation branch is split at its midpoint by a fork that queues two perpendicular
     * branches, and each first-generation branch also queues a continuation from its terminal.
     */
    private static void branchingRails306(long seed, int diameter, List<HeritagePlan19.Landmark> landmarks,
                                         List<HeritagePlan19.Site> sites, List<HeritagePlan19.Link> links,
                                         Map<Long, OwnedCell> cells, Probe probe) {
        probe.columnLimit = 14_500;
        probe.sampleLimit = 720_000;
        record Orientation(HeritagePlan19.Landmark from, int facing, int depth) {}
        ArrayDeque<Orientation> pending = new ArrayDeque<>();
        for (HeritagePlan19.Landmark landmark : landmarks) {
            if (landmark.id().startsWith("natural_rail_")) {
                pending.add(new Orientation(landmark, landmark.entry().facing(), 0));
            }
        }
        int branch = 0;
        try {
            // Growth stops at 16 landmarks or 20 links, or when the queue empties.
            while (!pending.isEmpty() && landmarks.size() < 16 && links.size() < 20) {
                Orientation orientation = pending.removeFirst();
                HeritagePlan19.Landmark from = orientation.from();
                List<XZ> path = new ArrayList<>();
                path.add(new XZ(from.entry().x(), from.entry().z()));
                RouteDraft accepted = null;
                int facing = orientation.facing();
                String terminalId = "rail_branch_" + branch;
                Request request = new Request("branch_" + branch, from.id(), terminalId,
                        HeritagePlan19.RouteKind.FREIGHT);
                // Up to diameter/4 blocks per branch, that is diameter/32 steps of 8: 16 steps at
                // 512 and 32 at 1024.
                int targetSteps = diameter / 4;
                for (int step = 0; step < targetSteps / 8; step++) {
                    RouteDraft bestNext = null;
                    List<XZ> bestPath = null;
                    int bestFacing = facing;
                    XZ previous = path.getLast();
                    // Only the straight-ahead heading is tried, so each branch runs in one
                    // straight line.
                    for (int deviation : new int[] {0}) {
                        int nextFacing = (facing + deviation + 4) & 3;
                        XZ next = previous.move(nextFacing, 8);
                        int floor = probe.surface(next.x(), next.z());
                        // A step is refused on unusable ground, if it comes within Manhattan
                        // distance 5 of any point already on the path, or if proposedNearRoute307
                        // finds claimed cells near it.
                        if (floor < 14 || floor > 350
                                || path.stream().anyMatch(point -> Math.abs(point.x() - next.x())
                                + Math.abs(point.z() - next.z()) < 5)
                                || proposedNearRoute307(path.getFirst(), next, cells)) {
                            continue;
                        }
                        List<XZ> candidate = new ArrayList<>(path);
                        line(candidate, next);
                        HeritagePlan19.Entry endpoint = new HeritagePlan19.Entry(next.x(), floor + 1, next.z(),
                                (nextFacing + 2) & 3);
                        // Natural ends and branch terminals are left out of the landmarks given to
                        // profile, so a branch may start on its own end's landing without a
                        // historical-entry rejection.
                        List<HeritagePlan19.Landmark> relevantExisting = landmarks.stream()
                                .filter(existing -> !existing.id().startsWith("natural_rail_")
                                        && !existing.id().startsWith("rail_branch_"))
                                .toList();
                        // Neither endpoint is readOnly, so the whole strip, end columns included,
                        // is graded and claimed; the terminal entry faces back along the path.
                        RouteDraft profiled = profile(seed, request,
                                new Endpoint(from.id(), from.entry(), false),
                                new Endpoint(terminalId, endpoint, false), candidate, sites, relevantExisting,
                                cells, probe);
                        if (profiled != null) {
                            bestNext = profiled;
                            bestPath = candidate;
                            bestFacing = nextFacing;
                            break;
                        }
                    }
                    if (bestNext == null) {
                        break;
                    }
                    accepted = bestNext;
                    path = new ArrayList<>(bestPath);
                    facing = bestFacing;
                }
                // A branch needs at least 17 points, which is two 8-block steps past its start, or
                // it is dropped without a terminal.
                if (accepted == null || accepted.path().size() < 17) {
                    continue;
                }
                HeritagePlan19.Point end = accepted.path().getLast();
                // The terminal faces forward along the branch, so a continuation queued from it
                // keeps going the same way.
                HeritagePlan19.Landmark terminal = new HeritagePlan19.Landmark(terminalId,
                        HeritagePlan19.LandmarkKind.MINE, new HeritagePlan19.Entry(end.x(), end.floorY() + 1,
                        end.z(), facing));
                landmarks.add(terminal);
                // Only first-generation branches of at least 65 points (eight steps) fork, and
                // only while there is room for one more landmark and two more links.
                if (orientation.depth() == 0 && accepted.path().size() >= 65
                        && landmarks.size() < 15 && links.size() < 19) {
                    // The two halves share the middle point: 65 points split at index 32 give
                    // links over points 0-32 and 32-64.
                    int middle = accepted.path().size() / 2;
                    HeritagePlan19.Point point = accepted.path().get(middle);
                    HeritagePlan19.Point after = accepted.path().get(middle + 1);
                    int tangent = direction(point.x(), point.z(), after.x(), after.z());
                    HeritagePlan19.Landmark fork = new HeritagePlan19.Landmark(terminalId + "_fork",
                            HeritagePlan19.LandmarkKind.MINE, new HeritagePlan19.Entry(point.x(), point.floorY() + 1,
                            point.z(), tangent));
                    landmarks.add(fork);
                    links.add(new HeritagePlan19.Link(request.id() + "_a", request.from(), fork.id(), request.kind(),
                            accepted.path().subList(0, middle + 1)));
                    links.add(new HeritagePlan19.Link(request.id() + "_b", fork.id(), request.to(), request.kind(),
                            accepted.path().subList(middle, accepted.path().size())));
                    // One side branch goes to the front of the queue and the other to the back, so
                    // the first is grown next and the second after the work already queued.
                    pending.addFirst(new Orientation(fork, (tangent + 1) & 3, orientation.depth() + 1));
                    pending.addLast(new Orientation(fork, (tangent + 3) & 3, orientation.depth() + 1));
                } else {
                    links.add(new HeritagePlan19.Link(request.id(), request.from(), request.to(), request.kind(),
                            accepted.path()));
                }
                // The merge here differs from the route phase. A claimed column keeps its owner
                // and old cell but takes the new rail, with the final flag cleared, whenever the
                // new cell has a rail that differs.
                for (HeritagePlan19.Cell cell : accepted.cells().values()) {
                    long key = key(cell.x(), cell.z());
                    OwnedCell existing = cells.get(key);
                    if (existing == null) {
                        cells.put(key, new OwnedCell(request, cell));
                    } else if (cell.rail() != HeritagePlan19.Rail.NONE
                            && existing.cell().rail() != cell.rail()) {
                        HeritagePlan19.Cell old = existing.cell();
                        cells.put(key, new OwnedCell(existing.request(), new HeritagePlan19.Cell(old.x(), old.floorY(),
                                old.z(), old.foundationDepth(), cell.rail(), false)));
                    }
                }
                branch++;
                // Continuations are queued only for depth-0 branches and carry depth 1, and forks
                // also get depth 1, so depth-1 branches neither fork nor continue.
                if (orientation.depth() == 0) {
                    pending.addLast(new Orientation(terminal, facing, 1));
                }
            }
        } catch (BudgetExceeded exceeded) {
            // An overrun stops branching; branches already accepted keep their landmarks, links
            // and cells.
            probe.reject("branched-rail-budget");
        }
    }

    /**
     * Returns false while the proposed point is within Manhattan distance 16 of the branch start,
     * so a branch can leave ground next to earlier claims. Beyond that, any claimed column in the
     * 21x21 square around the point rejects the step. The second 8-block step is 16 away and is
     * not checked; the third, at 24, is.
     */
    private static boolean proposedNearRoute307(XZ previous, XZ next, Map<Long, OwnedCell> cells) {
        if (Math.abs(previous.x() - next.x()) + Math.abs(previous.z() - next.z()) <= 16) {
            return false;
        }
        for (int dx = -10; dx <= 10; dx++) {
            for (int dz = -10; dz <= 10; dz++) {
                if (cells.containsKey(key(next.x() + dx, next.z() + dz))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds up to 24 ranked site candidates around a seeded anchor. The anchor lies on a ring of
     * 0.40, 0.31 or 0.22 times the diameter depending on kind, or 40 blocks (65 for RAIL_WORKSHOP)
     * from a parent site already placed. Candidates that pass a coarse terrain test are scored so
     * flatter ground, nearer offsets and, for observatory or relay, higher ground sort first.
     */
    private static List<Candidate> candidates(long seed, HeritagePlan19.Kind kind, int cx, int cz, int diameter,
                                              List<HeritagePlan19.Site> majorSites,
                                              List<HeritagePlan19.Landmark> landmarks, Probe probe) {
        double base = unit(mix(seed ^ 0x19aceL)) * Math.PI * 2.0 + kind.ordinal() * 2.399963229728653;
        double ring = diameter * (kind == HeritagePlan19.Kind.VOID_DOCK ? 0.40
                : kind == HeritagePlan19.Kind.OBSERVATORY || kind == HeritagePlan19.Kind.RADIO_RELAY
                ? 0.31 : 0.22);
        int centerX = cx + (int) Math.round(Math.cos(base) * ring);
        int centerZ = cz + (int) Math.round(Math.sin(base) * ring);
        HeritagePlan19.Kind linked = switch (kind) {
            case POST_OFFICE, COMMUNAL_DEPOT, RAIL_WORKSHOP -> HeritagePlan19.Kind.FREIGHT_STATION;
            case EXPEDITION_OFFICE, PHOTO_CLUB -> HeritagePlan19.Kind.POST_OFFICE;
            case SUBSTATION, CONSTRUCTION_REFUGE -> HeritagePlan19.Kind.RAIL_WORKSHOP;
            case GREENHOUSE, IMPOSSIBLE_SERVICE -> HeritagePlan19.Kind.PUMP_STATION;
            default -> null;
        };
        HeritagePlan19.Site parent = linked == null ? null : find(majorSites, linked);
        if (parent != null) {
            double localAngle = unit(mix(seed ^ (kind.ordinal() * 179L))) * Math.PI * 2.0;
            int gap = kind == HeritagePlan19.Kind.RAIL_WORKSHOP ? 65 : 40;
            centerX = parent.centerX() + (int) Math.round(Math.cos(localAngle) * gap);
            centerZ = parent.centerZ() + (int) Math.round(Math.sin(localAngle) * gap);
        }
        List<Candidate> result = new ArrayList<>();
        // Offsets: index 0 sits at the anchor, 1-4 at 24 blocks, 5-7 at 48, 8-11 at 72, 12-15 at
        // 96 and 16-23 at 128, each turned another 60 degrees from the base angle.
        for (int index = 0; index < 24; index++) {
            double angle = base + index * Math.PI / 3.0;
            int distance = index == 0 ? 0 : index < 5 ? 24 : index < 8 ? 48
                    : index < 12 ? 72 : index < 16 ? 96 : 128;
            int sx = centerX + (int) Math.round(Math.cos(angle) * distance);
            int sz = centerZ + (int) Math.round(Math.sin(angle) * distance);
            // The offset centre must lie at least 18 blocks inside the plan's half diameter, and
            // the 31x31 box around it must not touch any site.
            if (Math.hypot((double) sx - cx, (double) sz - cz) > diameter / 2.0 - 18.0
                    || overlapsSites(sx - 15, sz - 15, sx + 15, sz + 15, majorSites)) {
                continue;
            }
            int lowest = 384;
            int highest = -1;
            boolean clear = true;
            // The coarse test samples nine columns 8 apart across the footprint; each must be in
            // 48..330, solid at its surface and unprotected, and their relief may be at most 4.
            for (int dz : new int[] {-8, 0, 8}) {
                for (int dx : new int[] {-8, 0, 8}) {
                    int floor = probe.surface(sx + dx, sz + dz);
                    if (floor < 48 || floor > 330 || !probe.solid(sx + dx, floor, sz + dz)
                            || probe.protectedAt(sx + dx, floor, sz + dz)) {
                        clear = false;
                        break;
                    }
                    lowest = Math.min(lowest, floor);
                    highest = Math.max(highest, floor);
                }
            }
            if (!clear || highest - lowest > 4) {
                probe.reject("coarse-terrain");
                continue;
            }
            int facing = direction(sx, sz, parent == null ? cx : parent.centerX(),
                    parent == null ? cz : parent.centerZ());
            if (kind == HeritagePlan19.Kind.VOID_DOCK) {
                facing = (direction(sx, sz, cx, cz) + 2) & 3;
            }
            // Lower score wins, and relief costs 1024 per block, so it outweighs the 8 per index.
            // An observatory at index 2 with relief 1 and highest 120 scores 1024 + 16 + 45 =
            // 1085.
            int score = (highest - lowest) * 1024 + index * 8
                    + (kind == HeritagePlan19.Kind.OBSERVATORY || kind == HeritagePlan19.Kind.RADIO_RELAY
                    ? (300 - highest) / 4 : 0);
            // The stored corner is 8 back from the sample point, so the 17x17 footprint is centred
            // on it; a per-index seed breaks score ties.
            result.add(new Candidate(sx - 8, sz - 8, facing, score, mix(seed ^ (kind.ordinal() * 463L) ^ index)));
        }
        result.sort(Comparator.comparingInt(Candidate::score).thenComparingLong(Candidate::seed));
        return result;
    }

    /**
     * Checks a candidate 17x17 footprint in stages and returns the site with its 15 landing cells,
     * or null after recording why. No landmark entry may lie within 2 blocks, all columns must be
     * dry and in range, and relief must be within limits. No block may be protected from
     * foundation to interior top, the bearing two blocks under the foundation must be solid and
     * unprotected, and some facade must get a landing.
     */
    private static SiteDraft site(long seed, HeritagePlan19.Kind kind, Candidate candidate,
                                  List<HeritagePlan19.Site> majorSites, List<HeritagePlan19.Landmark> landmarks,
                                  Map<Long, OwnedCell> existing, Probe probe) {
        int x = candidate.x();
        int z = candidate.z();
        int lowest = 384;
        int highest = -1;
        for (HeritagePlan19.Landmark landmark : landmarks) {
            if (landmark.entry().x() >= x - 2 && landmark.entry().x() <= x + 18
                    && landmark.entry().z() >= z - 2 && landmark.entry().z() <= z + 18) {
                probe.reject("existing-entry");
                return null;
            }
        }
        List<Integer> floors = new ArrayList<>();
        for (int dz = 0; dz < 17; dz++) {
            for (int dx = 0; dx < 17; dx++) {
                int floor = probe.surface(x + dx, z + dz);
                if (floor < 48 || floor > 330 || !probe.solid(x + dx, floor, z + dz)) {
                    probe.reject("dry-footprint");
                    return null;
                }
                floors.add(floor);
                lowest = Math.min(lowest, floor);
                highest = Math.max(highest, floor);
            }
        }
        // The floor must lie within two of the highest column and within two of the lowest; floors
        // 70..73 allow 71..72.
        int cutLimit = Math.max(48, highest - MAX_SITE_CUT);
        int fillLimit = Math.min(330, lowest + MAX_SITE_FILL);
        if (cutLimit > fillLimit || highest - lowest > MAX_SITE_RELIEF) {
            probe.reject("site-slope");
            return null;
        }
        floors.sort(Integer::compareTo);
        // Takes the median floor, clamped into that window: floors 70..73 with median 72 give
        // floor 72, depth max(3, 72 - 70 + 1) = 3, and foundation top 69.
        int floor = Math.clamp(floors.get(floors.size() / 2), cutLimit, fillLimit);
        int depth = Math.max(3, floor - lowest + 1);
        int interior = height(kind);
        int foundationTop = floor - depth;
        for (int dz = 0; dz < 17; dz++) {
            for (int dx = 0; dx < 17; dx++) {
                for (int y = foundationTop; y <= floor + interior; y++) {
                    if (probe.protectedAt(x + dx, y, z + dz)) {
                        probe.reject("site-protected-volume");
                        return null;
                    }
                }
            }
        }
        List<HeritagePlan19.Support> supports = new ArrayList<>();
        for (int dz = 0; dz < 17; dz++) {
            for (int dx = 0; dx < 17; dx++) {
                if (!probe.solid(x + dx, foundationTop - 1, z + dz)
                        || !probe.solid(x + dx, foundationTop - 2, z + dz)) {
                    probe.reject("site-no-direct-bearing");
                    return null;
                }
                for (int y = foundationTop - 2; y < foundationTop; y++) {
                    if (probe.protectedAt(x + dx, y, z + dz)) {
                        probe.reject("support-protected");
                        return null;
                    }
                }
            }
        }
        // Facades in order of preference: the candidate's facing, a quarter turn either way, then
        // the opposite side.
        int[] preferredTurns = {0, 1, 3, 2};
        for (int turn : preferredTurns) {
            int facing = (candidate.facing() + turn) & 3;
            // The entry is one block outside the footprint at the middle of the chosen face;
            // facing 1 gives x + 17, z + 8.
            int entryX = facing == 1 ? x + 17 : facing == 3 ? x - 1 : x + 8;
            int entryZ = facing == 2 ? z + 17 : facing == 0 ? z - 1 : z + 8;
            HeritagePlan19.Entry entry = new HeritagePlan19.Entry(entryX, floor + 1, entryZ, facing);
            HeritagePlan19.Site site = new HeritagePlan19.Site(id(kind), kind, x, floor, z, 17, 17, interior, facing,
                    mix(seed ^ candidate.seed()), depth, supports, entry);
            List<HeritagePlan19.Cell> landing = landing(site.entry(), majorSites, probe);
            if (landing == null) {
                probe.reject("entry-landing");
                continue;
            }
            boolean landingBlocked = false;
            for (HeritagePlan19.Cell cell : landing) {
                OwnedCell occupied = existing.get(key(cell.x(), cell.z()));
                // An already claimed landing column is accepted only when it is at the same floor.
                if (occupied != null && occupied.cell().floorY() != cell.floorY()) {
                    landingBlocked = true;
                    break;
                }
            }
            if (landingBlocked) {
                probe.reject("landing-collision");
                continue;
            }
            // Admission on another facade is recorded as a reason, but the site is still returned.
            if (turn != 0) {
                probe.reject("admitted-other-facade");
            }
            return new SiteDraft(site, landing);
        }
        return null;
    }

    /**
     * Interior height above the floor per kind; site() checks for protected blocks up to floor
     * plus this height.
     */
    private static int height(HeritagePlan19.Kind kind) {
        return switch (kind) {
            case OBSERVATORY -> 20;
            case RADIO_RELAY -> 22;
            case PUMP_STATION -> 18;
            case COMMUNAL_DEPOT, CONSTRUCTION_REFUGE, VOID_DOCK -> 14;
            case EXPEDITION_OFFICE, IMPOSSIBLE_SERVICE -> 12;
            case POST_OFFICE, RAIL_WORKSHOP, PHOTO_CLUB, SUBSTATION, GREENHOUSE, FREIGHT_STATION -> 10;
        };
    }

    /**
     * Builds the candidate route graph. Every site and landmark is linked to its four nearest
     * other endpoints by Chebyshev span, ties broken by id, and three fixed site pairs are always
     * requested when both sites exist. A link is FREIGHT when both ends are major, which covers
     * freight-station, depot, workshop and pump-station sites plus every MINE landmark, and PATH
     * otherwise.
     */
    private static List<Request> requests(List<HeritagePlan19.Site> sites, List<HeritagePlan19.Landmark> landmarks) {
        Map<String, Request> result = new LinkedHashMap<>();
        List<Endpoint> endpoints = new ArrayList<>();
        sites.forEach(site -> endpoints.add(new Endpoint(site.id(), site.entry(), false)));
        landmarks.forEach(landmark -> endpoints.add(new Endpoint(landmark.id(), landmark.entry(), true)));
        Set<String> major = new HashSet<>();
        for (HeritagePlan19.Kind kind : List.of(HeritagePlan19.Kind.FREIGHT_STATION,
                HeritagePlan19.Kind.COMMUNAL_DEPOT, HeritagePlan19.Kind.RAIL_WORKSHOP,
                HeritagePlan19.Kind.PUMP_STATION)) {
            HeritagePlan19.Site site = find(sites, kind);
            if (site != null) {
                major.add(site.id());
            }
        }
        landmarks.stream().filter(landmark -> landmark.kind() == HeritagePlan19.LandmarkKind.MINE)
                .forEach(landmark -> major.add(landmark.id()));
        for (Endpoint endpoint : endpoints) {
            List<Endpoint> nearest = endpoints.stream()
                    .filter(other -> !endpoint.id().equals(other.id()))
                    .sorted(Comparator.comparingInt((Endpoint other) -> span(endpoint.entry(), other.entry()))
                            .thenComparing(Endpoint::id))
                    .limit(4)
                    .toList();
            // A pair found from both sides collapses into one entry in addRequest.
            for (Endpoint other : nearest) {
                addRequest(result, endpoint, other, major.contains(endpoint.id()) && major.contains(other.id())
                        ? HeritagePlan19.RouteKind.FREIGHT : HeritagePlan19.RouteKind.PATH);
            }
        }
        for (HeritagePlan19.Kind[] pair : List.of(
                new HeritagePlan19.Kind[] {HeritagePlan19.Kind.FREIGHT_STATION, HeritagePlan19.Kind.COMMUNAL_DEPOT},
                new HeritagePlan19.Kind[] {HeritagePlan19.Kind.FREIGHT_STATION, HeritagePlan19.Kind.RAIL_WORKSHOP},
                new HeritagePlan19.Kind[] {HeritagePlan19.Kind.COMMUNAL_DEPOT, HeritagePlan19.Kind.PUMP_STATION})) {
            HeritagePlan19.Site first = find(sites, pair[0]);
            HeritagePlan19.Site second = find(sites, pair[1]);
            if (first != null && second != null) {
                addRequest(result, new Endpoint(first.id(), first.entry(), false),
                        new Endpoint(second.id(), second.entry(), false), HeritagePlan19.RouteKind.FREIGHT);
            }
        }
        return List.copyOf(result.values());
    }

    /**
     * Orders the pair by id, so A-B and B-A share the key "A__B" and the request id "graph_A__B".
     * A FREIGHT request replaces an existing one; a PATH request never replaces one.
     */
    private static void addRequest(Map<String, Request> result, Endpoint first, Endpoint second,
                                   HeritagePlan19.RouteKind kind) {
        Endpoint a = first;
        Endpoint b = second;
        if (a.id().compareTo(b.id()) > 0) {
            a = second;
            b = first;
        }
        String linkKey = a.id() + "__" + b.id();
        Request existing = result.get(linkKey);
        if (existing == null || kind == HeritagePlan19.RouteKind.FREIGHT) {
            result.put(linkKey, new Request("graph_" + linkKey, a.id(), b.id(), kind));
        }
    }

    /**
     * Lists only reasons whose count grew, plus the last probed column when one was recorded.
     * Before {route-grade=2} and after {route-building=1, route-grade=5} give {route-building=1,
     * route-grade=3}.
     */
    private static String rejectionDelta(Map<String, Integer> before, Map<String, Integer> after, XZ failed) {
        Map<String, Integer> delta = new TreeMap<>();
        after.forEach((reason, count) -> {
            int previous = before.getOrDefault(reason, 0);
            if (count > previous) {
                delta.put(reason, count - previous);
            }
        });
        return "; reasons=" + delta + (failed == null ? "" : "; last-column=" + failed.x() + "," + failed.z());
    }

    /**
     * Number of this request's ends, 0 to 2, that are placed sites not yet reached by an admitted
     * route.
     */
    private static int isolatedSites(Request request, Set<String> majorSites, Set<String> connected) {
        return (majorSites.contains(request.from()) && !connected.contains(request.from()) ? 1 : 0)
                + (majorSites.contains(request.to()) && !connected.contains(request.to()) ? 1 : 0);
    }

    /**
     * Fewest attempts already spent on any unconnected site end, or 0 when neither end is one; the
     * sort promotes a request only when this is 0 and isolatedSites is positive.
     */
    private static int isolatedAttempts(Request request, Set<String> majorSites, Set<String> connected,
                                        Map<String, Integer> attempts) {
        int result = Integer.MAX_VALUE;
        for (String id : List.of(request.from(), request.to())) {
            if (majorSites.contains(id) && !connected.contains(id)) {
                result = Math.min(result, attempts.getOrDefault(id, 0));
            }
        }
        return result == Integer.MAX_VALUE ? 0 : result;
    }

    /**
     * Lays a ramp 3 wide and 5 long out of a site entry and returns its 15 cells, or null. The
     * terrain four steps out must be within 3 of the entry floor. Steps 0 and 1 stay level and
     * steps 2-4 climb a third each, so 70 to 73 gives 70, 70, 71, 72, 73.
     */
    private static List<HeritagePlan19.Cell> landing(HeritagePlan19.Entry entry,
                                                     List<HeritagePlan19.Site> majorSites, Probe probe) {
        int facing = entry.facing();
        int firstFloor = entry.y() - 1;
        int targetX = entry.x() + DX[facing] * 4;
        int targetZ = entry.z() + DZ[facing] * 4;
        int targetFloor = probe.surface(targetX, targetZ);
        if (targetFloor < 14 || targetFloor > 350 || Math.abs(targetFloor - firstFloor) > 3) {
            return null;
        }
        List<HeritagePlan19.Cell> result = new ArrayList<>();
        for (int step = 0; step < 5; step++) {
            int stepFloor = firstFloor + (int) Math.round((targetFloor - firstFloor)
                    * Math.max(0, step - 1) / 3.0);
            for (int side = -1; side <= 1; side++) {
                // Side offsets run across the facing; for facing 1 (+x) the row is z + 1, z, z -
                // 1.
                int x = entry.x() + DX[facing] * step + DZ[facing] * side;
                int z = entry.z() + DZ[facing] * step - DX[facing] * side;
                if (overlapsSites(x, z, x, z, majorSites)) {
                    return null;
                }
                HeritagePlan19.Cell cell = routeCell(x, stepFloor, z, HeritagePlan19.Rail.NONE, false, probe);
                if (cell == null) {
                    return null;
                }
                result.add(cell);
                // Ground one block past the last step must be solid and within one block, so the
                // ramp meets the terrain level.
                if (step == 4) {
                    int beyondFloor = probe.surface(x + DX[facing], z + DZ[facing]);
                    if (Math.abs(beyondFloor - stepFloor) > 1 || !probe.solid(x + DX[facing], beyondFloor, z + DZ[facing])) {
                        return null;
                    }
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Builds six axis-aligned trial paths through points six blocks in front of each entry: two L
     * shapes, two Z shapes through the midlines, and two Z shapes offset by 16. It returns the
     * first trial that is representable, at most 1024 points long, free of repeated points and
     * accepted by profile. If none passes, adaptive searches a lattice.
     */
    private static RouteDraft route(long seed, Request request, Endpoint from, Endpoint to,
                                    List<HeritagePlan19.Site> majorSites, List<HeritagePlan19.Landmark> landmarks,
                                    Map<Long, OwnedCell> existing, Probe probe) {
        HeritagePlan19.Entry fromEntry = from.entry();
        HeritagePlan19.Entry toEntry = to.entry();
        XZ start = new XZ(fromEntry.x(), fromEntry.z());
        XZ end = new XZ(toEntry.x(), toEntry.z());
        // Both points lie along each entry's own facing, so the path leaves and enters its
        // endpoints straight.
        XZ outside = start.move(fromEntry.facing(), 6);
        XZ inside = end.move(toEntry.facing(), 6);
        int centerX = (outside.x() + inside.x()) / 2;
        int centerZ = (outside.z() + inside.z()) / 2;
        List<List<XZ>> variants = List.of(
                List.of(outside, new XZ(inside.x(), outside.z()), inside),
                List.of(outside, new XZ(outside.x(), inside.z()), inside),
                List.of(outside, new XZ(centerX, outside.z()), new XZ(centerX, inside.z()), inside),
                List.of(outside, new XZ(outside.x(), centerZ), new XZ(inside.x(), centerZ), inside),
                List.of(outside, new XZ(outside.x(), centerZ - 16), new XZ(inside.x(), centerZ - 16), inside),
                List.of(outside, new XZ(centerX + 16, outside.z()), new XZ(centerX + 16, inside.z()), inside));
        for (List<XZ> variant : variants) {
            List<XZ> path = new ArrayList<>();
            path.add(start);
            boolean representable = true;
            for (XZ point : variant) {
                if (!line(path, point)) {
                    representable = false;
                    break;
                }
            }
            if (!representable || !line(path, end) || path.size() > 1_024
                    || new HashSet<>(path).size() != path.size()) {
                continue;
            }
            RouteDraft draft = profile(seed, request, from, to, path, majorSites, landmarks, existing, probe);
            if (draft != null) {
                return draft;
            }
        }
        return adaptive(seed, request, from, to, start, end, outside, inside, majorSites, landmarks, existing, probe);
    }

    private static RouteDraft adaptive(long seed, Request request, Endpoint from, Endpoint to,
                                       XZ start, XZ end, XZ outside, XZ inside,
                                       List<HeritagePlan19.Site> majorSites,
                                       List<HeritagePlan19.Landmark> landmarks,
                                       Map<Long, OwnedCell> existing, Probe probe) {
        // Runs up to three A* searches on a lattice anchored at outside, each followed by a
        // profile of the path found. When profile fails, the lattice node nearest the failing
        // column and its four neighbours are blocked for the next search. The lattice spacing is 8
        // for spans of 160 or more, else 4.
        int grid = span(from.entry(), to.entry()) >= 160 ? 8 : 4;
        int searchAttempts = 3;
        // Columns held back for profiling the found path: three per block of Manhattan distance
        // plus 80, at most 2200. The search may still read at least 150 new columns.
        int columnReserve = Math.min(2_200, distance(outside, inside) * 3 + 80);
        Set<XZ> blocked = new HashSet<>();
        for (int attempt = 0; attempt < searchAttempts; attempt++) {
            PriorityQueue<SearchNode> open = new PriorityQueue<>(
                    Comparator.comparingDouble(SearchNode::priority)
                            .thenComparingDouble(SearchNode::cost)
                            .thenComparingInt(node -> node.position().x())
                            .thenComparingInt(node -> node.position().z()));
            Map<XZ, Double> costs = new HashMap<>();
            Map<XZ, XZ> previous = new HashMap<>();
            Set<XZ> closed = new HashSet<>();
            Map<XZ, Integer> coarse = new HashMap<>();
            int initialFloor = coarseRoute(outside, majorSites, coarse, probe);
            if (initialFloor == INVALID) {
                return null;
            }
            open.add(new SearchNode(outside, 0.0, distance(outside, inside)));
            costs.put(outside, 0.0);
            List<XZ> bestAlignment = null;
            int searchColumnLimit = Math.max(probe.columns.size() + 150,
                    probe.columnLimit - columnReserve);
            // The search also stops after 500 settled nodes.
            while (!open.isEmpty() && closed.size() < 500 && probe.columns.size() < searchColumnLimit) {
                SearchNode current = open.remove();
                XZ point = current.position();
                // A node can be queued several times, and only its first pop is expanded.
                if (!closed.add(point)) {
                    continue;
                }
                if (current.cost() > costs.getOrDefault(point, Double.POSITIVE_INFINITY)) {
                    continue;
                }
                // Goal test: within two lattice steps of inside. The chain back to outside is then
                // joined to inside by an L turned either way, and the first join that stays
                // axis-aligned without repeated points is kept; otherwise the search goes on.
                if (distance(point, inside) <= grid * 2) {
                    List<XZ> reversed = new ArrayList<>();
                    for (XZ step = point; step != null; step = previous.get(step)) {
                        reversed.add(step);
                    }
                    Collections.reverse(reversed);
                    for (int order = 0; order < 2 && bestAlignment == null; order++) {
                        List<XZ> alignment = new ArrayList<>();
                        alignment.add(start);
                        boolean representable = true;
                        for (XZ value : reversed) {
                            if (!line(alignment, value)) {
                                representable = false;
                                break;
                            }
                        }
                        XZ corner = order == 0 ? new XZ(inside.x(), point.z()) : new XZ(point.x(), inside.z());
                        if (representable && line(alignment, corner) && line(alignment, inside)
                                && line(alignment, end) && new HashSet<>(alignment).size() == alignment.size()) {
                            bestAlignment = alignment;
                        }
                    }
                    if (bestAlignment != null) {
                        break;
                    }
                }
                int floor = coarse.get(point);
                XZ approach = previous.get(point);
                for (int direction = 0; direction < 4; direction++) {
                    // From the first node, moving back toward the start entry is not allowed.
                    if (approach == null && direction == ((from.entry().facing() + 2) & 3)) {
                        continue;
                    }
                    XZ next = point.move(direction, grid);
                    // A neighbour is skipped when settled or blocked, or when it lies farther than
                    // the outside-to-inside distance plus 64 from both ends; this bounds the
                    // search area.
                    if (closed.contains(next) || blocked.contains(next)
                            || Math.min(distance(next, outside), distance(next, inside))
                            > distance(outside, inside) + 64) {
                        continue;
                    }
                    int nextFloor = coarseRoute(next, majorSites, coarse, probe);
                    // The height change between lattice nodes may be at most grid + 3, so 7 for
                    // grid 4.
                    if (nextFloor == INVALID || Math.abs(nextFloor - floor) > grid + 3) {
                        continue;
                    }
                    // A move costs the spacing, plus 1.1 per block of height change, plus 1.5 when
                    // it turns. The remaining distance is weighted 1.6 in the priority, which
                    // pulls the search toward the goal.
                    double turnPenalty = approach != null && approach.x() != next.x() && approach.z() != next.z()
                            ? 1.5 : 0.0;
                    double cost = current.cost() + grid + Math.abs(nextFloor - floor) * 1.1 + turnPenalty;
                    if (cost >= costs.getOrDefault(next, Double.POSITIVE_INFINITY)) {
                        continue;
                    }
                    costs.put(next, cost);
                    previous.put(next, point);
                    open.add(new SearchNode(next, cost, cost + distance(next, inside) * 1.6));
                }
            }
            if (bestAlignment == null) {
                probe.reject("adaptive-no-alignment");
                return null;
            }
            RouteDraft draft = profile(seed, request, from, to, bestAlignment, majorSites, landmarks, existing, probe);
            if (draft != null) {
                probe.reject("adaptive-admitted");
                return draft;
            }
            // Without a recorded failing column there is nothing to block, so the search gives up.
            if (probe.routeBlock == null) {
                return null;
            }
            XZ failed = probe.routeBlock;
            // Snaps the failing column to the nearest lattice node: outside (100, 0), grid 8 and a
            // failure at (113, 5) give (116, 8).
            int blockedX = outside.x() + (int) Math.round((failed.x() - outside.x()) / (double) grid) * grid;
            int blockedZ = outside.z() + (int) Math.round((failed.z() - outside.z()) / (double) grid) * grid;
            blocked.add(new XZ(blockedX, blockedZ));
            for (int direction = 0; direction < 4; direction++) {
                blocked.add(new XZ(blockedX, blockedZ).move(direction, grid));
            }
        }
        return null;
    }

    private record SearchNode(XZ position, double cost, double priority) {
    }

    private static int distance(XZ first, XZ second) {
        return Math.abs(first.x() - second.x()) + Math.abs(first.z() - second.z());
    }

    /**
     * Memoised test for a lattice node. It returns INVALID when a 5x5 box around the node touches
     * a site, when its surface is out of range, not solid or protected, or when any of its four
     * neighbours differs by more than 2 or is protected; otherwise it returns the floor. Failures
     * are cached too, so each node is probed once per search attempt.
     */
    private static int coarseRoute(XZ point, List<HeritagePlan19.Site> majorSites,
                                   Map<XZ, Integer> heights, Probe probe) {
        Integer known = heights.get(point);
        if (known != null) {
            return known;
        }
        if (overlapsSites(point.x() - 2, point.z() - 2, point.x() + 2, point.z() + 2, majorSites)) {
            heights.put(point, INVALID);
            return INVALID;
        }
        int floor = probe.surface(point.x(), point.z());
        if (floor < 14 || floor > 350 || !probe.solid(point.x(), floor, point.z())
                || probe.protectedAt(point.x(), floor, point.z())) {
            heights.put(point, INVALID);
            return INVALID;
        }
        for (int direction = 0; direction < 4; direction++) {
            XZ side = point.move(direction, 1);
            int sideFloor = probe.surface(side.x(), side.z());
            if (sideFloor < 14 || sideFloor > 350 || Math.abs(sideFloor - floor) > 2
                    || probe.protectedAt(side.x(), sideFloor, side.z())) {
                heights.put(point, INVALID);
                return INVALID;
            }
        }
        heights.put(point, floor);
        return floor;
    }

    /**
     * Appends unit steps from the path's last point to a target sharing its x or z. Returns false
     * for a diagonal target or once the path passes 1024 points, keeping the points already
     * appended. A target equal to the last point adds nothing and succeeds.
     */
    private static boolean line(List<XZ> path, XZ target) {
        XZ from = path.getLast();
        if (from.x() != target.x() && from.z() != target.z()) {
            return false;
        }
        int dx = Integer.signum(target.x() - from.x());
        int dz = Integer.signum(target.z() - from.z());
        XZ point = from;
        while (!point.equals(target)) {
            point = new XZ(point.x() + dx, point.z() + dz);
            path.add(point);
            if (path.size() > 1_024) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns an axis-aligned path into graded floors and claimed cells, or returns null after
     * recording a reason, leaving the last inspected column in probe.routeBlock. Each point is
     * bounded by its strip's terrain, floors already claimed and its entry. Points are grouped,
     * group bounds are tightened so neighbours differ by one block at most, and each group takes
     * the floor nearest terrain. Claimed columns are certified by routeCell, and freight routes
     * then get rails on their centreline.
     */
    private static RouteDraft profile(long seed, Request request, Endpoint from, Endpoint to, List<XZ> path,
                                      List<HeritagePlan19.Site> majorSites,
                                      List<HeritagePlan19.Landmark> landmarks,
                                      Map<Long, OwnedCell> existing, Probe probe) {
        int count = path.size();
        probe.routeBlock = null;
        int[] lower = new int[count];
        int[] upper = new int[count];
        int[] terrain = new int[count];
        int[] group = new int[count];
        // Marks both path segments that meet at each corner.
        boolean[] frontierTurn = new boolean[count - 1];
        for (int i = 1; i < count - 1; i++) {
            if (turn(path, i)) {
                frontierTurn[i - 1] = true;
                frontierTurn[i] = true;
            }
        }
        for (int i = 0; i < count; i++) {
            XZ point = path.get(i);
            probe.routeBlock = point;
            lower[i] = 14;
            upper[i] = 350;
            terrain[i] = probe.surface(point.x(), point.z());
            // A readOnly endpoint must already have terrain exactly at its entry floor in every
            // strip column, because nothing is built there.
            boolean endpoint = i == 0 && from.readOnly() || i == count - 1 && to.readOnly();
            for (XZ column : strip(path, i)) {
                if (overlapsSites(column.x(), column.z(), column.x(), column.z(), majorSites)) {
                    probe.reject("route-building");
                    return null;
                }
                int floor = probe.surface(column.x(), column.z());
                if (floor < 14 || floor > 350 || !probe.solid(column.x(), floor, column.z())) {
                    probe.reject("route-dry-ground");
                    return null;
                }
                lower[i] = Math.max(lower[i], floor - MAX_ROUTE_CUT);
                upper[i] = Math.min(upper[i], floor + MAX_ROUTE_FILL);
                // A column already claimed pins this point to that floor, so a crossing meets an
                // existing route level.
                OwnedCell sharedCell = existing.get(key(column.x(), column.z()));
                if (sharedCell != null) {
                    lower[i] = Math.max(lower[i], sharedCell.cell().floorY());
                    upper[i] = Math.min(upper[i], sharedCell.cell().floorY());
                }
                if (endpoint) {
                    int expected = (i == 0 ? from.entry().y() : to.entry().y()) - 1;
                    if (floor != expected) {
                        return null;
                    }
                }
            }
            // Both path ends, readOnly or not, are pinned to their entry floor.
            if (i == 0 || i == count - 1) {
                int endpointFloor = (i == 0 ? from.entry().y() : to.entry().y()) - 1;
                lower[i] = Math.max(lower[i], endpointFloor);
                upper[i] = Math.min(upper[i], endpointFloor);
            }
            // An empty interval at any point rejects the whole route.
            if (lower[i] > upper[i]) {
                probe.reject("route-grade-interval");
                return null;
            }
        }
        // A new group starts at every step that does not touch a corner, so straight points stand
        // alone and the points around a corner share one floor.
        int groups = 1;
        for (int i = 1; i < count; i++) {
            if (!frontierTurn[i - 1]) {
                groups++;
            }
            group[i] = groups - 1;
        }
        int[] groupLower = new int[groups];
        int[] groupUpper = new int[groups];
        int[] groupTerrain = new int[groups];
        int[] groupFloor = new int[groups];
        Arrays.fill(groupLower, 14);
        Arrays.fill(groupUpper, 350);
        for (int i = 0; i < count; i++) {
            int value = group[i];
            groupLower[value] = Math.max(groupLower[value], lower[i]);
            groupUpper[value] = Math.min(groupUpper[value], upper[i]);
            // Each group aims for the terrain of its last point.
            groupTerrain[value] = terrain[i];
        }
        // Forward and then backward passes tighten each group's bounds to within one block of its
        // neighbours' bounds; [69,71], [70,72], [72,74] become [70,71], [71,72], [72,73].
        for (int value = 1; value < groups; value++) {
            groupLower[value] = Math.max(groupLower[value], groupLower[value - 1] - MAX_ROUTE_CUT);
            groupUpper[value] = Math.min(groupUpper[value], groupUpper[value - 1] + MAX_ROUTE_FILL);
        }
        for (int value = groups - 2; value >= 0; value--) {
            groupLower[value] = Math.max(groupLower[value], groupLower[value + 1] - MAX_ROUTE_CUT);
            groupUpper[value] = Math.min(groupUpper[value], groupUpper[value + 1] + MAX_ROUTE_FILL);
        }
        for (int value = 0; value < groups; value++) {
            if (groupLower[value] > groupUpper[value]) {
                probe.reject("route-grade");
                return null;
            }
            // Floors are chosen left to right, each clamped to its bounds and to one block from
            // the previous floor; with terrain 70, 71, 73 the bounds above give 70, 71, 72.
            int previousLower = value == 0 ? groupLower[value]
                    : Math.max(groupLower[value], groupFloor[value - 1] - MAX_ROUTE_CUT);
            int previousUpper = value == 0 ? groupUpper[value]
                    : Math.min(groupUpper[value], groupFloor[value - 1] + MAX_ROUTE_FILL);
            groupFloor[value] = Math.clamp(groupTerrain[value], previousLower, previousUpper);
        }
        List<HeritagePlan19.Point> points = new ArrayList<>();
        Map<Long, Integer> ownedFloors = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            XZ point = path.get(i);
            int floor = groupFloor[group[i]];
            points.add(new HeritagePlan19.Point(point.x(), floor, point.z()));
            // Columns of readOnly endpoints are never claimed.
            if ((i == 0 && from.readOnly()) || (i == count - 1 && to.readOnly())) {
                continue;
            }
            for (XZ column : strip(path, i)) {
                long key = key(column.x(), column.z());
                // Strips of neighbouring points overlap, above all around corners, and one column
                // reached at two floors makes the route unusable.
                Integer previous = ownedFloors.putIfAbsent(key, floor);
                if (previous != null && previous != floor) {
                    probe.reject("route-self-grade");
                    return null;
                }
                // The entry column of any landmark and the two columns beside it may be crossed
                // only when that landmark is a readOnly end of this request and the floor matches;
                // such columns are released instead of claimed.
                for (HeritagePlan19.Landmark landmark : landmarks) {
                    if (landingColumn(landmark.entry(), column)) {
                        boolean connectedEndpoint = (from.readOnly() && landmark.id().equals(from.id()))
                                || (to.readOnly() && landmark.id().equals(to.id()));
                        int expected = landmark.entry().y() - 1;
                        if (!connectedEndpoint || floor != expected) {
                            probe.reject("route-historical-entry");
                            return null;
                        }
                        ownedFloors.remove(key);
                        break;
                    }
                }
            }
        }
        Map<Long, HeritagePlan19.Cell> cells = new LinkedHashMap<>();
        for (Map.Entry<Long, Integer> owned : ownedFloors.entrySet()) {
            // Unpacks a key made by key(): x from the high half, z from the low half.
            int x = (int) (owned.getKey() >> 32);
            int z = (int) (long) owned.getKey();
            probe.routeBlock = new XZ(x, z);
            HeritagePlan19.Cell cell = routeCell(x, owned.getValue(), z, HeritagePlan19.Rail.NONE, false, probe);
            if (cell == null) {
                probe.reject("route-column-certificate");
                return null;
            }
            cells.put(owned.getKey(), cell);
        }
        // Freight routes lay rail only on centreline columns. The final flag is true only when a
        // rail was found and a hash of seed, column key and request id is not divisible by 19.
        if (request.kind() == HeritagePlan19.RouteKind.FREIGHT) {
            for (int i = 0; i < points.size(); i++) {
                HeritagePlan19.Point point = points.get(i);
                long key = key(point.x(), point.z());
                HeritagePlan19.Cell cell = cells.get(key);
                if (cell == null) {
                    continue;
                }
                HeritagePlan19.Rail rail = rail(points, i);
                boolean intact = rail != HeritagePlan19.Rail.NONE
                        && Math.floorMod(mix(seed ^ key
                        ^ request.id().hashCode()), 19) != 0;
                // A dip, with both neighbours higher, gets a straight rail chosen from its path
                // neighbours, and its flag stays false.
                if (rail == HeritagePlan19.Rail.NONE) {
                    rail = path.get(Math.max(0, i - 1)).x() == path.get(Math.min(count - 1, i + 1)).x()
                            ? HeritagePlan19.Rail.NORTH_SOUTH : HeritagePlan19.Rail.EAST_WEST;
                }
                cells.put(key, new HeritagePlan19.Cell(cell.x(), cell.floorY(), cell.z(),
                        cell.foundationDepth(), rail, intact));
            }
        }
        return new RouteDraft(List.copyOf(points), cells);
    }

    /**
     * True for the entry column and the two columns beside it across the facing; facing 1 (+x) at
     * (10, 5) matches (10, 4), (10, 5) and (10, 6).
     */
    private static boolean landingColumn(HeritagePlan19.Entry entry, XZ point) {
        int localX = point.x() - entry.x();
        int localZ = point.z() - entry.z();
        return DX[entry.facing()] * localX + DZ[entry.facing()] * localZ == 0
                && Math.abs(localX) + Math.abs(localZ) <= 1;
    }

    /**
     * Columns a path point claims: the 3x3 block at a corner, otherwise three columns across the
     * direction to the next point, or to the previous one at the last point. Heading +x at (10, 5)
     * gives z 6, 5 and 4.
     */
    private static List<XZ> strip(List<XZ> path, int index) {
        XZ point = path.get(index);
        List<XZ> result = new ArrayList<>();
        if (turn(path, index)) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    result.add(new XZ(point.x() + dx, point.z() + dz));
                }
            }
        } else {
            XZ neighbor = path.get(index == path.size() - 1 ? index - 1 : index + 1);
            int dx = Integer.signum(neighbor.x() - point.x());
            int dz = Integer.signum(neighbor.z() - point.z());
            for (int side = -1; side <= 1; side++) {
                result.add(new XZ(point.x() + dz * side, point.z() - dx * side));
            }
        }
        return result;
    }

    /**
     * Path ends are never corners; an inner point is one when its two neighbours differ in both x
     * and z.
     */
    private static boolean turn(List<XZ> path, int index) {
        if (index == 0 || index == path.size() - 1) {
            return false;
        }
        XZ previous = path.get(index - 1);
        XZ next = path.get(index + 1);
        return previous.x() != next.x() && previous.z() != next.z();
    }

    /**
     * Chooses the rail for a centreline point from its neighbours' floors and positions. A dip
     * gets NONE. Otherwise it ascends toward a higher neighbour, checking the previous one first;
     * it runs straight when the neighbours share x or z; else it curves toward the sides they lie
     * on. Previous (5, 4), point (5, 5), next (6, 5) give NORTH_EAST.
     */
    private static HeritagePlan19.Rail rail(List<HeritagePlan19.Point> points, int index) {
        HeritagePlan19.Point point = points.get(index);
        HeritagePlan19.Point previous = points.get(Math.max(0, index - 1));
        HeritagePlan19.Point next = points.get(Math.min(points.size() - 1, index + 1));
        if (previous.floorY() > point.floorY() && next.floorY() > point.floorY()) {
            return HeritagePlan19.Rail.NONE;
        }
        HeritagePlan19.Point high = previous.floorY() > point.floorY() ? previous
                : next.floorY() > point.floorY() ? next : null;
        if (high != null) {
            return switch (direction(point.x(), point.z(), high.x(), high.z())) {
                case 0 -> HeritagePlan19.Rail.ASCENDING_NORTH;
                case 1 -> HeritagePlan19.Rail.ASCENDING_EAST;
                case 2 -> HeritagePlan19.Rail.ASCENDING_SOUTH;
                default -> HeritagePlan19.Rail.ASCENDING_WEST;
            };
        }
        if (previous.x() == next.x()) {
            return HeritagePlan19.Rail.NORTH_SOUTH;
        }
        if (previous.z() == next.z()) {
            return HeritagePlan19.Rail.EAST_WEST;
        }
        boolean north = previous.z() < point.z() || next.z() < point.z();
        boolean south = previous.z() > point.z() || next.z() > point.z();
        boolean east = previous.x() > point.x() || next.x() > point.x();
        if (north) {
            return east ? HeritagePlan19.Rail.NORTH_EAST : HeritagePlan19.Rail.NORTH_WEST;
        }
        return south && east ? HeritagePlan19.Rail.SOUTH_EAST : HeritagePlan19.Rail.SOUTH_WEST;
    }

    /**
     * Certifies one route column at a floor. Terrain must be within one block of the floor, and
     * the depth is floor minus terrain plus one, at least 1. Both the base and the block under it
     * must be solid, and nothing from under the base to three above the floor may be protected.
     * Floor 70 on terrain 69 gives depth 2, base 68, solid 67 and 68, and clear 67..73.
     */
    private static HeritagePlan19.Cell routeCell(int x, int floor, int z, HeritagePlan19.Rail rail,
                                                boolean damaged, Probe probe) {
        int terrain = probe.surface(x, z);
        if (floor < 14 || floor > 350 || terrain < floor - MAX_ROUTE_CUT || terrain > floor + MAX_ROUTE_FILL) {
            return null;
        }
        int depth = Math.max(1, floor - terrain + 1);
        int base = floor - depth;
        if (!probe.solid(x, base - 1, z) || !probe.solid(x, base, z)) {
            return null;
        }
        for (int y = base - 1; y <= floor + 3; y++) {
            if (probe.protectedAt(x, y, z)) {
                return null;
            }
        }
        return new HeritagePlan19.Cell(x, floor, z, depth, rail, damaged);
    }

    private record XZ(int x, int z) {
        XZ move(int facing, int distance) {
            return new XZ(x + DX[facing] * distance, z + DZ[facing] * distance);
        }
    }

    /**
     * Groups claimed cells by owning request and 16x16 chunk into segments named
     * piece_<request>_<cx>_<cz>, each seeded from the chunk key and request id. The arithmetic
     * shift puts x = -1 in chunk -1, and segment order follows the cell map's insertion order.
     */
    private static List<HeritagePlan19.Segment> segments(long seed, Map<Long, OwnedCell> cells) {
        Map<SegmentKey, List<HeritagePlan19.Cell>> result = new LinkedHashMap<>();
        for (OwnedCell owned : cells.values()) {
            HeritagePlan19.Cell cell = owned.cell();
            SegmentKey key = new SegmentKey(owned.request(), cell.x() >> 4, cell.z() >> 4);
            result.computeIfAbsent(key, ignored -> new ArrayList<>()).add(cell);
        }
        List<HeritagePlan19.Segment> pieces = new ArrayList<>();
        for (Map.Entry<SegmentKey, List<HeritagePlan19.Cell>> entry : result.entrySet()) {
            SegmentKey key = entry.getKey();
            Request request = key.request();
            String id = "piece_" + request.id() + "_" + key.cx() + "_" + key.cz();
            pieces.add(new HeritagePlan19.Segment(id, request.from(), request.to(), request.kind(), key.cx(), key.cz(),
                    entry.getValue(), mix(seed ^ key(key.cx(), key.cz()) ^ request.id().hashCode())));
        }
        return List.copyOf(pieces);
    }

    private record Request(String id, String from, String to, HeritagePlan19.RouteKind kind) {
    }

    /**
     * Equality includes the whole request, so two requests with cells in one chunk make two
     * segments.
     */
    private record SegmentKey(Request request, int cx, int cz) {
    }

    /**
     * Chebyshev distance: the larger of the x and z gaps.
     */
    private static int span(HeritagePlan19.Entry first, HeritagePlan19.Entry second) {
        return Math.max(Math.abs(first.x() - second.x()), Math.abs(first.z() - second.z()));
    }

    private static HeritagePlan19.Site find(List<HeritagePlan19.Site> sites, HeritagePlan19.Kind kind) {
        return sites.stream().filter(site -> site.kind() == kind).findFirst().orElse(null);
    }

    private static String id(HeritagePlan19.Kind kind) {
        return kind.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Facing toward a target along its dominant axis, with ties going to the x axis; from (0, 0)
     * to (5, -5) gives 1.
     */
    private static int direction(int x, int z, int targetX, int targetZ) {
        return Math.abs(targetX - x) >= Math.abs(targetZ - z)
                ? targetX > x ? 1 : 3 : targetZ > z ? 2 : 0;
    }

    /**
     * Inclusive box overlap against each site's bounds; a single column passes the same value as
     * min and max.
     */
    private static boolean overlapsSites(int minX, int minZ, int maxX, int maxZ,
                                         List<HeritagePlan19.Site> sites) {
        for (HeritagePlan19.Site site : sites) {
            if (minX <= site.maxX() && maxX >= site.minX() && minZ <= site.maxZ() && maxZ >= site.minZ()) {
                return true;
            }
        }
        return false;
    }

    private record SiteDraft(HeritagePlan19.Site site, List<HeritagePlan19.Cell> landings) {
    }

    /**
     * x and z are the footprint's corner, not the sampled centre.
     */
    private record Candidate(int x, int z, int facing, int score, long seed) {
    }

    /**
     * A readOnly end is never built on; profile requires its strip terrain to sit at the entry
     * floor already.
     */
    private record Endpoint(String id, HeritagePlan19.Entry entry, boolean readOnly) {
    }

    /**
     * The owning request decides which segment the cell falls into.
     */
    private record OwnedCell(Request request, HeritagePlan19.Cell cell) {
    }

    private record RouteDraft(List<HeritagePlan19.Point> path, Map<Long, HeritagePlan19.Cell> cells) {
    }

    /**
     * columns is true when the distinct-column limit tripped and false for the sample limit;
     * callers use it to label the rejection reason.
     */
    private static final class BudgetExceeded extends RuntimeException {
        final boolean columns;

        BudgetExceeded(boolean columns) {
            this.columns = columns;
        }
    }

    /**
     * Budgeted terrain view shared by every phase. Distinct surface columns are cached and counted
     * against columnLimit. Each new surface read and each solid or protectedAt call costs one
     * sample against sampleLimit. Limits are totals, so callers set them relative to
     * columns.size() and samples. routeBlock holds the last column profile inspected, and reasons
     * receives reject counts.
     */
    private static final class Probe {
        final HeritagePlanner19.Terrain terrain;
        final int cx;
        final int cz;
        final double radius;
        final Map<Long, Integer> columns = new HashMap<>();
        boolean branching;
        XZ routeBlock;
        Map<String, Integer> reasons = new HashMap<>();
        int samples;
        int columnLimit;
        int sampleLimit;

        Probe(HeritagePlanner19.Terrain terrain, int cx, int cz, int diameter) {
            this.terrain = Objects.requireNonNull(terrain);
            this.cx = cx;
            this.cz = cz;
            // Reads are allowed only up to two blocks inside the half diameter.
            this.radius = diameter / 2.0 - 2.0;
        }

        int surface(int x, int z) {
            // Columns within 48 blocks of the centre, beyond the radius, or not owned by the
            // terrain return INVALID without touching either budget.
            if (Math.hypot(x - cx, z - cz) < 48.0) {
                return INVALID;
            }
            if (Math.hypot(x - (double) cx, z - (double) cz) > radius || !terrain.owns(x, z)) {
                return INVALID;
            }
            long key = key(x, z);
            Integer cached = columns.get(key);
            if (cached != null) {
                return cached;
            }
            // The column limit is checked before count(), so a refused column costs no sample.
            if (columns.size() >= columnLimit) {
                throw new BudgetExceeded(true);
            }
            count();
            int floor = terrain.surfaceY(x, z);
            columns.put(key, floor);
            return floor;
        }

        boolean solid(int x, int y, int z) {
            // Heights outside 1..383 and INVALID columns read as not solid here and as protected
            // below, so both checks reject them.
            if (y < 1 || y > 383 || surface(x, z) == INVALID) {
                return false;
            }
            count();
            return terrain.solid(x, y, z);
        }

        boolean protectedAt(int x, int y, int z) {
            if (y < 1 || y > 383 || surface(x, z) == INVALID) {
                return true;
            }
            count();
            return terrain.protectedAt(x, y, z);
        }

        void count() {
            // Throws before incrementing, so with a limit of 800000 the 800001st sample throws.
            if (samples >= sampleLimit) {
                throw new BudgetExceeded(false);
            }
            samples++;
        }

        void reject(String reason) {
            reasons.merge(reason, 1, Integer::sum);
        }
    }

    // Packs x into the high 32 bits and z into the low 32 bits.
    private static long key(int x, int z) {
        // Masking z keeps its sign out of the high half, so profile recovers x with key >> 32 and
        // z by truncating to int; x = -1, z = 5 packs as 0xFFFFFFFF00000005.
        return ((long) x << 32) ^ (z & 0xffff_ffffL);
    }

    // Maps the top 53 bits of a hash to a double in [0, 1).
    private static double unit(long value) {
        return (value >>> 11) * (1.0 / (1L << 53));
    }

    // SplitMix64 finalizer.
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * -4_658_895_280_553_007_687L;
        value = (value ^ (value >>> 27)) * -7_723_592_293_110_705_685L;
        return value ^ (value >>> 31);
    }
}
