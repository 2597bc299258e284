/*
 * Plans a fixed catalogue of building sites and the paths and freight lines between them inside a
 * circular starter area, reading the world only through a Terrain whose calls are cached and
 * counted by a shared Probe. plan first walks the kinds in enum order, and for each one takes
 * candidate spots, tests them with site, and keeps the first that passes. Each kept site writes
 * its entrance landing into a shared cell map keyed by packed x/z. It then routes requests between
 * site and landmark entrances: fixed L/Z alignments first, then a coarse grid search, with each
 * alignment graded and checked by profile. The admitted cells are merged and cut into per-request
 * 16x16 segments. Budget overruns surface as BudgetExceeded, which plan catches per kind or per
 * request, so one expensive item fails alone.
 */
package fr.ixrerix.sanctuary.worldgen.heritage;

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
import java.util.TreeMap;

/**
 * Bounded whole-site planner. The catalogue adapts to the materialised start;
 * overload returns an incomplete/refused piece rather than flattening a protected
 * volume.
 */
public final class HeritagePlanner19 {
    /**
     * Ceilings for the routing phase. The Probe counters are never reset, so these cap the total
     * across sites and routes together.
     */
    public static final int MAX_COLUMNS = 16_000;
    public static final int MAX_SAMPLES = 800_000;
    /**
     * A site floor may sit at most this far below the highest footprint sample, and one more than
     * this above the lowest.
     */
    public static final int MAX_SITE_CUT = 6;
    /**
     * A route floor may cut at most this far below any strip column's surface. The matching fill
     * limit is the fixed 4 used in profile.
     */
    public static final int MAX_ROUTE_CUT = 3;
    /**
     * Site-phase ceilings, also cumulative. The last kind gets the full amounts and each earlier
     * kind gets a slice less (see plan).
     */
    private static final int SITE_COLUMNS = 11_000;
    private static final int SITE_SAMPLES = 540_000;
    /**
     * Sentinel for unusable columns: outside the circle, not owned, or refused by coarseRoute. It
     * is below every height range tested, so range checks reject it too.
     */
    private static final int INVALID = Integer.MIN_VALUE;
    /**
     * Direction 0 is north (-z), 1 east (+x), 2 south, 3 west; (d + 2) & 3 gives the opposite
     * direction.
     */
    private static final int[] DX = {0, 1, 0, -1}, DZ = {-1, 0, 1, 0};

    private HeritagePlanner19() {}

    /**
     * World access used by the planner. Every call goes through Probe, which adds caching, the
     * circular bound and the budget checks.
     */
    public interface Terrain {
        boolean owns(int x, int z);
        int surfaceY(int x, int z);
        boolean solid(int x, int y, int z);
        boolean protectedAt(int x, int y, int z);
        default List<HeritagePlan19.Landmark> landmarks() { return List.of(); }
    }

    /**
     * Runs the site phase and then the route phase over one Probe, and returns sites, landmarks,
     * links, segments and usage counts. Per-kind and per-request outcomes are kept in text
     * diagnostics rather than thrown.
     */
    public static HeritagePlan19 plan(long seed, int cx, int cz, int diameter, Terrain terrain) {
        // Only the three listed diameters are accepted; any other value throws before the terrain
        // is touched.
        if (!List.of(512, 724, 1_024).contains(diameter)) throw new IllegalArgumentException("Heritage19 requires a starter size");
        var probe = new Probe(terrain, cx, cz, diameter);
        // At most the first 16 landmarks take part, both as route endpoints and as entrances that
        // sites and routes must respect.
        var landmarks = List.copyOf(terrain.landmarks()).stream().limit(16).toList();
        var sites = new ArrayList<HeritagePlan19.Site>();
        // Insertion order is kept, because segments groups in this order and the merge rules below
        // favour whoever wrote a key first.
        var cells = new LinkedHashMap<Long, OwnedCell>();
        var diagnostics = new EnumMap<HeritagePlan19.Kind, String>(HeritagePlan19.Kind.class);
        for (var kind : HeritagePlan19.Kind.values()) {
            // Ceilings rise for later kinds. The height switch has 14 kinds, so the first has
            // itemsLeft 13 and gets 11_000 - 13*785 = 795 columns and 540_000 - 13*38_571 = 38_577
            // samples. The last kind gets 11_000 and 540_000.
            int itemsLeft = HeritagePlan19.Kind.values().length - kind.ordinal() - 1;
            probe.columnLimit = SITE_COLUMNS - itemsLeft * 785;
            probe.sampleLimit = SITE_SAMPLES - itemsLeft * 38_571;
            SiteDraft accepted = null;
            int examined = 0;
            var reasons = new TreeMap<String, Integer>();
            // Points the Probe's reject tally at this kind's map, so every refusal inside
            // candidates and site is counted here.
            probe.reasons = reasons;
            try {
                // Building the candidate list already probes terrain, so it sits inside the try as
                // well and can exhaust the budget.
                for (var c : candidates(seed, kind, cx, cz, diameter, sites, landmarks, probe)) {
                    examined++;
                    accepted = site(seed, kind, c, sites, landmarks, cells, probe);
                    // Candidates arrive sorted best-first, so the first draft that passes is the
                    // one kept.
                    if (accepted != null) break;
                }
            } catch (BudgetExceeded exhausted) {
                // Exhaustion ends this kind's search with nothing admitted. The tally records
                // which counter ran out.
                reasons.merge(exhausted.columns ? "column-budget" : "probe-budget", 1, Integer::sum);
            }
            if (accepted != null) {
                sites.add(accepted.site());
                // Landing cells get a synthetic PATH request from the site to itself. This makes
                // them a separate owner in segments and lets later routes treat them as fixed
                // floors.
                var virtual = new Request(accepted.site().id() + "_landing", accepted.site().id(), accepted.site().id(), HeritagePlan19.RouteKind.PATH);
                // A later landing overwrites any cell already at the key. site has already refused
                // a landing whose floor differs from an existing cell.
                for (var cell : accepted.landings()) cells.put(key(cell.x(), cell.z()), new OwnedCell(virtual, cell));
            }
            diagnostics.put(kind, (accepted == null ? "not admitted" : "admitted") + "; candidates=" + examined + "; " + reasons);
        }
        // Restores the global ceilings; each request below then narrows them again from the
        // current usage.
        probe.columnLimit = MAX_COLUMNS;
        probe.sampleLimit = MAX_SAMPLES;
        var links = new ArrayList<HeritagePlan19.Link>();
        var routeDiagnostics = new LinkedHashMap<String, String>();
        var refusals = new TreeMap<String, Integer>();
        probe.reasons = refusals;
        var entries = new LinkedHashMap<String, Endpoint>();
        // Sites are listed before landmarks, so a landmark whose id equals a site id is skipped.
        // Landmarks are marked readOnly, meaning their entrance area is not rebuilt.
        for (var site : sites) entries.put(site.id(), new Endpoint(site.id(), site.entry(), false));
        for (var landmark : landmarks) if (!entries.containsKey(landmark.id())) entries.put(landmark.id(), new Endpoint(landmark.id(), landmark.entry(), true));
        // Requests whose endpoints were not admitted are dropped here. This is why the null check
        // inside the loop finds nothing in practice.
        var attempts = requests(sites, landmarks).stream().filter(r -> entries.containsKey(r.from()) && entries.containsKey(r.to())).toList();
        // toList returns an unmodifiable list, so it is copied before sorting.
        attempts = new ArrayList<>(attempts);
        // Order: freight first, then long requests (Chebyshev span at least diameter / 4, e.g. 181
        // for 724), then short ones, each band by ascending span. The sort is stable, so ties keep
        // the order built by requests.
        attempts.sort(Comparator.comparingInt((Request r) -> r.kind() == HeritagePlan19.RouteKind.FREIGHT ? 0
                : span(entries.get(r.from()).entry(), entries.get(r.to()).entry()) >= diameter / 4 ? 1 : 2)
            .thenComparingInt(r -> span(entries.get(r.from()).entry(), entries.get(r.to()).entry())));
        // Counts how many long requests have claimed the larger column quota; only the first two
        // get it.
        int adaptiveReserved = 0;
        for (int i = 0; i < attempts.size(); i++) {
            var request = attempts.get(i);
            int left = attempts.size() - i - 1;
            int span = span(entries.get(request.from()).entry(), entries.get(request.to()).entry());
            // The && short-circuits, so the counter advances only for long requests. For example,
            // the third long request gets 1_400 columns.
            int quota = span >= diameter / 4 && adaptiveReserved++ < 2 ? 4_500 : 1_400;
            // Allows the quota on top of current use, but keeps 120 columns per remaining request
            // below MAX_COLUMNS. For example, with 10 requests left the cap is 14_800.
            probe.columnLimit = Math.min(MAX_COLUMNS - left * 120, probe.columns.size() + quota);
            // Samples follow the same scheme: 150_000 extra for long requests, 75_000 for short
            // ones, and 4_000 held back per remaining request.
            probe.sampleLimit = Math.min(MAX_SAMPLES - left * 4_000, probe.samples + (span >= diameter / 4 ? 150_000 : 75_000));
            var from = entries.get(request.from()); var to = entries.get(request.to());
            if (from == null || to == null) continue;
            // Columns are counted as distinct cached positions, so the per-request figure in the
            // diagnostics only counts columns this request was first to read.
            int beforeColumns = probe.columns.size();
            try {
                var route = route(seed, request, from, to, sites, landmarks, cells, probe);
                if (route == null) {
                    probe.reject("no-complete-route");
                    routeDiagnostics.put(request.id(), "refused; columns=" + (probe.columns.size() - beforeColumns));
                    continue;
                }
                links.add(new HeritagePlan19.Link(request.id(), request.from(), request.to(), request.kind(), route.path()));
                routeDiagnostics.put(request.id(), "admitted; span=" + span(from.entry(), to.entry()) + "; length=" + route.path().size() + "; columns=" + (probe.columns.size() - beforeColumns));
                // Merge rules: an empty key takes the new cell. A rail cell replaces a plain one
                // but keeps the earlier owner. Two different rails on one key keep the old cell
                // with its last flag cleared. Every other overlap leaves the old cell.
                for (var cell : route.cells().values()) {
                    var key = key(cell.x(), cell.z()); var old = cells.get(key);
                    if (old == null) cells.put(key, new OwnedCell(request, cell));
                    else if (cell.rail() != HeritagePlan19.Rail.NONE && old.cell().rail() == HeritagePlan19.Rail.NONE) cells.put(key, new OwnedCell(old.request(), cell));
                    else if (cell.rail() != HeritagePlan19.Rail.NONE && old.cell().rail() != HeritagePlan19.Rail.NONE && cell.rail() != old.cell().rail()) {
                        var c = old.cell(); cells.put(key, new OwnedCell(old.request(), new HeritagePlan19.Cell(c.x(), c.floorY(), c.z(), c.foundationDepth(), c.rail(), false)));
                    }
                }
            } catch (BudgetExceeded exhausted) {
                probe.reject(exhausted.columns ? "route-column-budget" : "route-probe-budget");
                routeDiagnostics.put(request.id(), "budget; columns=" + (probe.columns.size() - beforeColumns));
            }
        }
        // Segments are built from every merged cell, including landing cells, whether or not any
        // link uses them.
        var built = segments(seed, cells);
        // The summary is logged only when either system property is set to true.
        if (Boolean.getBoolean("sanctuary.test.heritage19") || Boolean.getBoolean("sanctuary.heritage.plannerDiagnostics")) {
            System.getLogger(HeritagePlanner19.class.getName()).log(System.Logger.Level.INFO,
                "Heritage19 seed=" + seed + " diameter=" + diameter + " sites=" + sites.stream().map(HeritagePlan19.Site::kind).toList()
                + " links=" + links.size() + " segments=" + built.size() + " columns=" + probe.columns.size()
                + " samples=" + probe.samples + " catalogue=" + diagnostics + " routes=" + refusals + " routeResults=" + routeDiagnostics);
        }
        return new HeritagePlan19(sites, landmarks, links, built, probe.samples, probe.columns.size(), diagnostics);
    }

    /**
     * Returns up to 16 candidate footprints for one kind, ordered best first. Each has passed a
     * coarse 3x3 relief and dryness test.
     */
    private static List<Candidate> candidates(long seed, HeritagePlan19.Kind kind, int cx, int cz, int diameter, List<HeritagePlan19.Site> sites, List<HeritagePlan19.Landmark> landmarks, Probe probe) {
        // The base angle comes from the seed and is shared by all kinds. Each ordinal turns it by
        // the golden angle in radians, which spreads kinds around the centre.
        double angle = unit(mix(seed ^ 0x19ACEL)) * Math.PI * 2.0 + kind.ordinal() * 2.399963229728653;
        // Distance from the centre as a share of the diameter. For example, a VOID_DOCK in a 724
        // area starts about 290 blocks out.
        double radius = diameter * (kind == HeritagePlan19.Kind.VOID_DOCK ? .40 : kind == HeritagePlan19.Kind.OBSERVATORY || kind == HeritagePlan19.Kind.RADIO_RELAY ? .31 : .22);
        int x = cx + (int) Math.round(Math.cos(angle) * radius);
        int z = cz + (int) Math.round(Math.sin(angle) * radius);
        HeritagePlan19.Kind preferredParent = switch (kind) {
            case POST_OFFICE, COMMUNAL_DEPOT, RAIL_WORKSHOP -> HeritagePlan19.Kind.FREIGHT_STATION;
            case EXPEDITION_OFFICE, PHOTO_CLUB -> HeritagePlan19.Kind.POST_OFFICE;
            case SUBSTATION, CONSTRUCTION_REFUGE -> HeritagePlan19.Kind.RAIL_WORKSHOP;
            case GREENHOUSE, IMPOSSIBLE_SERVICE -> HeritagePlan19.Kind.PUMP_STATION;
            default -> null;
        };
        // Kinds are handled in enum order, so a parent is found only if it was admitted earlier in
        // this same call.
        var nearest = preferredParent == null ? null : find(sites, preferredParent);
        if (nearest != null) {
            // With a parent present, the base point moves to a seeded angle 40 blocks from the
            // parent's centre, or 65 blocks for a RAIL_WORKSHOP.
            double localAngle = unit(mix(seed ^ kind.ordinal() * 179L)) * Math.PI * 2.0;
            int preferredGap = kind == HeritagePlan19.Kind.RAIL_WORKSHOP ? 65 : 40;
            x = nearest.centerX() + (int) Math.round(Math.cos(localAngle) * preferredGap);
            z = nearest.centerZ() + (int) Math.round(Math.sin(localAngle) * preferredGap);
        }
        var result = new ArrayList<Candidate>();
        for (int i = 0; i < 16; i++) {
            double a = angle + i * Math.PI / 3.0;
            // Ring layout: i = 0 is the base point, 1..4 are 24 away, 5..7 are 48, 8..11 are 72
            // and 12..15 are 96. Successive i turn by 60 degrees.
            int offset = i == 0 ? 0 : i < 5 ? 24 : i < 8 ? 48 : i < 12 ? 72 : 96;
            int ox = x + (int) Math.round(Math.cos(a) * offset);
            int oz = z + (int) Math.round(Math.sin(a) * offset);
            // The spot must stay 18 blocks inside the area's edge, and a 31x31 box around it must
            // not touch any admitted site.
            if (Math.hypot((double) ox - cx, (double) oz - cz) > diameter / 2.0 - 18 || overlapsSites(ox - 15, oz - 15, ox + 15, oz + 15, sites)) continue;
            int min = 384, max = -1; boolean dry = true;
            // Nine samples 8 apart cover the footprint. A failed sample ends only its row, but dry
            // stays false, so the spot is refused.
            for (int ddz : new int[]{-8, 0, 8}) for (int ddx : new int[]{-8, 0, 8}) {
                int y = probe.surface(ox + ddx, oz + ddz);
                if (y < 48 || y > 330 || !probe.solid(ox + ddx, y, oz + ddz) || probe.protectedAt(ox + ddx, y, oz + ddz)) { dry = false; break; }
                min = Math.min(min, y); max = Math.max(max, y);
            }
            // Relief above 13 is refused. A site floor window exists only when max - min is at
            // most 13 (see site).
            if (!dry || max - min > 13) { probe.reject("coarse-terrain"); continue; }
            // The site faces its parent's centre if there is one, otherwise the area centre.
            // direction favours the x axis on ties.
            int facing = direction(ox, oz, nearest == null ? cx : nearest.centerX(), nearest == null ? cz : nearest.centerZ());
            // The dock faces away from the centre instead.
            if (kind == HeritagePlan19.Kind.VOID_DOCK) facing = (direction(ox, oz, cx, cz) + 2) & 3;
            // Lower scores are better. The two outer rings pay 1_000, relief adds its range, and
            // OBSERVATORY and RADIO_RELAY gain for high ground, e.g. max 200 adds 25 while max 280
            // adds 5.
            int score = (i >= 8 ? 1_000 : 0) + max - min + (kind == HeritagePlan19.Kind.OBSERVATORY || kind == HeritagePlan19.Kind.RADIO_RELAY ? (300 - max) / 4 : 0);
            // The stored x/z is the footprint's corner, so the 17x17 footprint spans the sampled
            // spot -8..+8.
            result.add(new Candidate(ox - 8, oz - 8, facing, score, mix(seed ^ kind.ordinal() * 463L ^ i)));
        }
        // The seeded tie-break gives a fixed order for equal scores.
        result.sort(Comparator.comparingInt(Candidate::score).thenComparingLong(Candidate::seed));
        return result;
    }

    /**
     * Checks a 17x17 footprint in full and builds the site. It returns null after tallying a
     * reason, and returns the site with its entrance landing when every test passes.
     */
    private static SiteDraft site(long seed, HeritagePlan19.Kind kind, Candidate candidate, List<HeritagePlan19.Site> sites, List<HeritagePlan19.Landmark> landmarks, Map<Long, OwnedCell> cells, Probe probe) {
        int ox = candidate.x(), oz = candidate.z(); int minY = 384, maxY = -1;
        // Refuses the spot if a landmark entrance lies inside the footprint grown by 2 blocks.
        for (var landmark : landmarks) if (landmark.entry().x() >= ox - 2 && landmark.entry().x() <= ox + 18 && landmark.entry().z() >= oz - 2 && landmark.entry().z() <= oz + 18) { probe.reject("existing-entry"); return null; }
        var top = new ArrayList<Integer>();
        for (int dz = 0; dz < 17; dz++) for (int dx = 0; dx < 17; dx++) {
            int y = probe.surface(ox + dx, oz + dz);
            if (y < 48 || y > 330 || !probe.solid(ox + dx, y, oz + dz)) { probe.reject("dry-footprint"); return null; }
            top.add(y); minY = Math.min(minY, y); maxY = Math.max(maxY, y);
        }
        // Floor window: no more than MAX_SITE_CUT below the highest sample, no more than one block
        // more above the lowest, and within 48..330. For example, minY 70 and maxY 78 give 72..77.
        int lowest = Math.max(48, maxY - MAX_SITE_CUT);
        int highest = Math.min(330, minY + MAX_SITE_CUT + 1);
        if (lowest > highest) { probe.reject("site-slope"); return null; }
        top.sort(Integer::compareTo);
        // Takes the median of the 289 samples, at index 144.
        int requested = top.get(top.size() / 2);
        // Continuing the example, a median of 74 stays 74. A median of 80 would be clamped to 77.
        int floor = Math.clamp(requested, lowest, highest);
        // The foundation reaches at least one block below the lowest surface, and at least 3 deep.
        // For example, floor 74 over minY 70 gives depth 5.
        int depth = Math.max(3, floor - minY + 1); int height = height(kind);
        // The whole volume from the foundation to the roof must be free of protected blocks. For
        // example, depth 5 and height 10 check 289 * 16 = 4_624 blocks.
        for (int z = oz; z < oz + 17; z++) for (int x = ox; x < ox + 17; x++) for (int y = floor - depth; y <= floor + height; y++) if (probe.protectedAt(x, y, z)) { probe.reject("site-protected-volume"); return null; }
        var supports = new ArrayList<HeritagePlan19.Support>();
        // Nine bearing points on a 3x3 grid at offsets 1, 8 and 15.
        for (int dz : new int[]{1, 8, 15}) for (int dx : new int[]{1, 8, 15}) {
            int bedrock = floor - depth - 1;
            while (bedrock >= Math.max(2, floor - depth - 13) && !(probe.solid(ox + dx, bedrock, oz + dz) && probe.solid(ox + dx, bedrock - 1, oz + dz))) bedrock--;
            if (bedrock < Math.max(2, floor - depth - 13)) { probe.reject("site-no-bearing"); return null; }
            // The bearing blocks and the column up to the foundation must not be protected.
            for (int y = bedrock - 1; y <= floor - depth - 1; y++) if (probe.protectedAt(ox + dx, y, oz + dz)) { probe.reject("support-protected"); return null; }
            // A support pillar is recorded only when there is a gap between the bearing block and
            // the foundation.
            if (bedrock < floor - depth - 1) supports.add(new HeritagePlan19.Support(ox + dx, bedrock + 1, oz + dz, floor - depth - 1));
        }
        // The entrance is one block outside the footprint, centred at offset 8 on the facing side.
        // For example, facing 0 (north) puts it at z = oz - 1.
        int ex = candidate.facing() == 1 ? ox + 17 : candidate.facing() == 3 ? ox - 1 : ox + 8;
        int ez = candidate.facing() == 2 ? oz + 17 : candidate.facing() == 0 ? oz - 1 : oz + 8;
        var entry = new HeritagePlan19.Entry(ex, floor + 1, ez, candidate.facing());
        var site = new HeritagePlan19.Site(id(kind), kind, ox, floor, oz, 17, 17, height, candidate.facing(), mix(seed ^ candidate.seed()), depth, supports, entry);
        var landing = landing(site.entry(), sites, probe);
        if (landing == null) { probe.reject("entry-landing"); return null; }
        // An existing cell under a landing column must have the same floor. An equal floor is
        // accepted, and plan then overwrites that cell.
        for (var cell : landing) {
            var old = cells.get(key(cell.x(), cell.z()));
            if (old != null && old.cell().floorY() != cell.floorY()) { probe.reject("landing-collision"); return null; }
        }
        return new SiteDraft(site, landing);
    }

    /**
     * Building height above the floor for each kind. It sizes the protected-volume check in site.
     */
    private static int height(HeritagePlan19.Kind kind) {
        return switch (kind) {
            case PUMP_STATION -> 18; case OBSERVATORY -> 20; case RADIO_RELAY -> 22;
            case COMMUNAL_DEPOT, CONSTRUCTION_REFUGE, VOID_DOCK -> 14;
            case EXPEDITION_OFFICE, IMPOSSIBLE_SERVICE -> 12;
            case POST_OFFICE, RAIL_WORKSHOP, PHOTO_CLUB, SUBSTATION, GREENHOUSE, FREIGHT_STATION -> 10;
        };
    }

    /**
     * Builds the fixed request list by kind id, plus landmark links. Requests whose endpoints were
     * not admitted are filtered out later by plan.
     */
    private static List<Request> requests(List<HeritagePlan19.Site> sites, List<HeritagePlan19.Landmark> landmarks) {
        var result = new ArrayList<Request>();
        request(result, HeritagePlan19.Kind.FREIGHT_STATION, HeritagePlan19.Kind.COMMUNAL_DEPOT, HeritagePlan19.RouteKind.FREIGHT);
        request(result, HeritagePlan19.Kind.FREIGHT_STATION, HeritagePlan19.Kind.RAIL_WORKSHOP, HeritagePlan19.RouteKind.FREIGHT);
        request(result, HeritagePlan19.Kind.COMMUNAL_DEPOT, HeritagePlan19.Kind.PUMP_STATION, HeritagePlan19.RouteKind.FREIGHT);
        var workshop = find(sites, HeritagePlan19.Kind.RAIL_WORKSHOP);
        // Each MINE landmark gets a freight request to the workshop, but only if a workshop was
        // admitted.
        for (var landmark : landmarks) if (landmark.kind() == HeritagePlan19.LandmarkKind.MINE && workshop != null) result.add(new Request("mine_freight", landmark.id(), workshop.id(), HeritagePlan19.RouteKind.FREIGHT));
        request(result, HeritagePlan19.Kind.FREIGHT_STATION, HeritagePlan19.Kind.POST_OFFICE, HeritagePlan19.RouteKind.PATH);
        request(result, HeritagePlan19.Kind.POST_OFFICE, HeritagePlan19.Kind.EXPEDITION_OFFICE, HeritagePlan19.RouteKind.PATH);
        request(result, HeritagePlan19.Kind.EXPEDITION_OFFICE, HeritagePlan19.Kind.OBSERVATORY, HeritagePlan19.RouteKind.PATH);
        request(result, HeritagePlan19.Kind.COMMUNAL_DEPOT, HeritagePlan19.Kind.VOID_DOCK, HeritagePlan19.RouteKind.PATH);
        request(result, HeritagePlan19.Kind.RAIL_WORKSHOP, HeritagePlan19.Kind.SUBSTATION, HeritagePlan19.RouteKind.PATH);
        request(result, HeritagePlan19.Kind.SUBSTATION, HeritagePlan19.Kind.PUMP_STATION, HeritagePlan19.RouteKind.PATH);
        request(result, HeritagePlan19.Kind.PUMP_STATION, HeritagePlan19.Kind.GREENHOUSE, HeritagePlan19.RouteKind.PATH);
        request(result, HeritagePlan19.Kind.POST_OFFICE, HeritagePlan19.Kind.PHOTO_CLUB, HeritagePlan19.RouteKind.PATH);
        request(result, HeritagePlan19.Kind.PUMP_STATION, HeritagePlan19.Kind.IMPOSSIBLE_SERVICE, HeritagePlan19.RouteKind.PATH);
        request(result, HeritagePlan19.Kind.OBSERVATORY, HeritagePlan19.Kind.RADIO_RELAY, HeritagePlan19.RouteKind.PATH);
        request(result, HeritagePlan19.Kind.RAIL_WORKSHOP, HeritagePlan19.Kind.CONSTRUCTION_REFUGE, HeritagePlan19.RouteKind.PATH);
        var post = find(sites, HeritagePlan19.Kind.POST_OFFICE);
        // Only the first CITY landmark is linked to the post office. Its id includes the list size
        // at that point.
        for (var landmark : landmarks) if (landmark.kind() == HeritagePlan19.LandmarkKind.CITY && post != null) { result.add(new Request("city_post_" + result.size(), landmark.id(), post.id(), HeritagePlan19.RouteKind.PATH)); break; }
        return result;
    }

    private static void request(List<Request> requests, HeritagePlan19.Kind from, HeritagePlan19.Kind to, HeritagePlan19.RouteKind kind) {
        requests.add(new Request(id(from) + "_" + id(to), id(from), id(to), kind));
    }

    /**
     * Lays out a 3-wide, 5-long ramp of cells going out from an entrance. It returns null if the
     * ground ahead or any cell is unsuitable.
     */
    private static List<HeritagePlan19.Cell> landing(HeritagePlan19.Entry entry, List<HeritagePlan19.Site> sites, Probe probe) {
        // current is the site floor, since the entrance sits one block above it.
        int f = entry.facing(); int current = entry.y() - 1;
        int targetX = entry.x() + DX[f] * 4, targetZ = entry.z() + DZ[f] * 4;
        int target = probe.surface(targetX, targetZ);
        // The ground four blocks out must be within 3 of the floor; otherwise no gentle landing is
        // possible.
        if (target < 14 || target > 350 || Math.abs(target - current) > 3) return null;
        var result = new ArrayList<HeritagePlan19.Cell>();
        for (int step = 0; step < 5; step++) {
            // Steps 0 and 1 stay at floor level, then heights move toward the target in thirds.
            // For example, floor 70 and target 73 give 70, 70, 71, 72, 73.
            int y = current + (int) Math.round((target - current) * Math.max(0, step - 1) / 3.0);
            for (int side = -1; side <= 1; side++) {
                // side moves across the facing direction, using (DZ, -DX), so each step places a
                // row of three cells.
                int x = entry.x() + DX[f] * step + DZ[f] * side; int z = entry.z() + DZ[f] * step - DX[f] * side;
                if (overlapsSites(x, z, x, z, sites)) return null;
                var cell = routeCell(x, y, z, HeritagePlan19.Rail.NONE, false, probe);
                if (cell == null) return null;
                result.add(cell);
                // Beyond the last row, the ground must be solid and within one block of the ramp's
                // end height.
                if (step == 4) {
                    int outside = probe.surface(x + DX[f], z + DZ[f]);
                    if (Math.abs(outside - y) > 1 || !probe.solid(x + DX[f], outside, z + DZ[f])) return null;
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Tries six fixed alignments, each made only of straight axis-aligned legs. The first one that
     * profile accepts is returned; otherwise it falls back to the grid search.
     */
    private static RouteDraft route(long seed, Request request, Endpoint from, Endpoint to, List<HeritagePlan19.Site> sites, List<HeritagePlan19.Landmark> landmarks, Map<Long, OwnedCell> cells, Probe probe) {
        var fe = from.entry(); var te = to.entry();
        var start = new XZ(fe.x(), fe.z()); var end = new XZ(te.x(), te.z());
        // Every alignment leaves and enters along the entrance facings, through points 6 blocks
        // out.
        var a = start.move(fe.facing(), 6); var b = end.move(te.facing(), 6);
        int midX = (a.x() + b.x()) / 2, midZ = (a.z() + b.z()) / 2;
        // Shapes tried: two L routes through either corner, two Z routes through the midlines, and
        // two Z routes shifted 16 blocks.
        var alternatives = List.of(List.of(a, new XZ(b.x(), a.z()), b), List.of(a, new XZ(a.x(), b.z()), b),
            List.of(a, new XZ(midX, a.z()), new XZ(midX, b.z()), b), List.of(a, new XZ(a.x(), midZ), new XZ(b.x(), midZ), b),
            List.of(a, new XZ(a.x(), midZ - 16), new XZ(b.x(), midZ - 16), b), List.of(a, new XZ(midX + 16, a.z()), new XZ(midX + 16, b.z()), b));
        for (var waypoints : alternatives) {
            var points = new ArrayList<XZ>(); points.add(start); boolean ok = true;
            for (var next : waypoints) if (!line(points, next)) { ok = false; break; }
            // Refuses alignments that are not axis-aligned, longer than 1_024 points, or that
            // cross themselves (a repeated point).
            if (!ok || !line(points, end) || points.size() > 1_024 || new HashSet<>(points).size() != points.size()) continue;
            var result = profile(seed, request, from, to, points, sites, landmarks, cells, probe);
            if (result != null) return result;
        }
        return adaptive(seed, request, from, to, start, end, a, b, sites, landmarks, cells, probe);
    }

    /**
     * Grid search for long or blocked routes, from one offset point to the other, in steps of 4 or
     * 8. It makes up to three attempts, and after each rejected alignment it blocks the grid cell
     * where profile stopped.
     */
    private static RouteDraft adaptive(long seed, Request request, Endpoint fromEndpoint, Endpoint toEndpoint, XZ start, XZ end, XZ from, XZ to, List<HeritagePlan19.Site> sites, List<HeritagePlan19.Landmark> landmarks, Map<Long, OwnedCell> cells, Probe probe) {
        int span = span(fromEndpoint.entry(), toEndpoint.entry());
        // Spans of 160 or more use step 8, which halves the number of nodes for long routes.
        int step = span >= 160 ? 8 : 4;
        // Keeps column budget for profile's checks: 3 per Manhattan block plus 80, capped at
        // 2_200. For example, distance 300 keeps 980.
        int certificateColumns = Math.min(2_200, distance(from, to) * 3 + 80);
        var blocked = new HashSet<XZ>();
        for (int attempt = 0; attempt < 3; attempt++) {
            // The extra tie-breaks by cost and position make the order of removal fixed for equal
            // priorities.
            var queue = new PriorityQueue<SearchNode>(Comparator.comparingDouble(SearchNode::priority)
                .thenComparingDouble(SearchNode::cost).thenComparingInt(n -> n.position().x()).thenComparingInt(n -> n.position().z()));
            var costs = new HashMap<XZ, Double>(); var parents = new HashMap<XZ, XZ>(); var closed = new HashSet<XZ>(); var elevations = new HashMap<XZ, Integer>();
            int startY = coarseRoute(from, sites, elevations, probe);
            if (startY == INVALID) return null;
            queue.add(new SearchNode(from, 0, distance(from, to))); costs.put(from, 0.0);
            List<XZ> best = null;
            // The search stops short of the kept budget, but always gets at least 150 new columns.
            int routeLimit = Math.max(probe.columns.size() + 150, probe.columnLimit - certificateColumns);
            while (!queue.isEmpty() && closed.size() < 500 && probe.columns.size() < routeLimit) {
                var node = queue.remove(); var position = node.position();
                // Skips nodes already closed, and queue entries made stale by a cheaper path found
                // later.
                if (!closed.add(position) || node.cost() > costs.getOrDefault(position, Double.POSITIVE_INFINITY)) continue;
                // The target counts as reached within two steps Manhattan. The final gap is closed
                // with one of two single-corner joins.
                if (distance(position, to) <= step * 2) {
                    // Rebuilds the node chain back to the start point, then expands it to unit
                    // steps after the entrance itself.
                    var reversed = new ArrayList<XZ>(); for (var cursor = position; cursor != null; cursor = parents.get(cursor)) reversed.add(cursor); Collections.reverse(reversed);
                    for (int option = 0; option < 2 && best == null; option++) {
                        var candidate = new ArrayList<XZ>(); candidate.add(start); boolean ok = true;
                        for (var next : reversed) if (!line(candidate, next)) { ok = false; break; }
                        var corner = option == 0 ? new XZ(to.x(), position.z()) : new XZ(position.x(), to.z());
                        if (ok && line(candidate, corner) && line(candidate, to) && line(candidate, end) && new HashSet<>(candidate).size() == candidate.size()) best = candidate;
                    }
                    if (best != null) break;
                }
                int y = elevations.get(position); XZ parent = parents.get(position);
                for (int direction = 0; direction < 4; direction++) {
                    // The first move may not head back through the site's own entrance.
                    if (parent == null && direction == ((fromEndpoint.entry().facing() + 2) & 3)) continue;
                    var next = position.move(direction, step);
                    // Keeps the search inside a band: nodes more than 64 beyond the direct
                    // Manhattan distance from both ends are skipped.
                    if (closed.contains(next) || blocked.contains(next) || Math.min(distance(next, from), distance(next, to)) > distance(from, to) + 64) continue;
                    int nextY = coarseRoute(next, sites, elevations, probe);
                    // One step may climb at most step + 3 blocks. profile later enforces the
                    // actual grade.
                    if (nextY == INVALID || Math.abs(nextY - y) > step + 3) continue;
                    boolean turn = parent != null && parent.x() != next.x() && parent.z() != next.z();
                    // Cost adds the step length, 1.1 per block of climb, and 1.5 for each change
                    // of direction.
                    double cost = node.cost() + step + Math.abs(nextY - y) * 1.1 + (turn ? 1.5 : 0.0);
                    if (cost >= costs.getOrDefault(next, Double.POSITIVE_INFINITY)) continue;
                    // The distance term is weighted by 1.6. This pushes the search toward the
                    // target sooner than pure cost order would.
                    costs.put(next, cost); parents.put(next, position); queue.add(new SearchNode(next, cost, cost + distance(next, to) * 1.6));
                }
            }
            if (best == null) { probe.reject("adaptive-no-alignment"); return null; }
            var route = profile(seed, request, fromEndpoint, toEndpoint, best, sites, landmarks, cells, probe);
            // Success is tallied through reject, so the route tally also counts admissions made by
            // this search.
            if (route != null) { probe.reject("adaptive-admitted"); return route; }
            if (probe.routeBlock == null) return null;
            var failed = probe.routeBlock;
            // Snaps the failing position to the search lattice anchored at the start point. For
            // example, start x 100, failure x 117 and step 8 give 116. That cell and its four
            // neighbours are then skipped.
            int cellX = from.x() + (int) Math.round((failed.x() - from.x()) / (double) step) * step;
            int cellZ = from.z() + (int) Math.round((failed.z() - from.z()) / (double) step) * step;
            blocked.add(new XZ(cellX, cellZ));
            for (int direction = 0; direction < 4; direction++) blocked.add(new XZ(cellX, cellZ).move(direction, step));
        }
        return null;
    }

    private record SearchNode(XZ position, double cost, double priority) {}

    /**
     * Manhattan distance.
     */
    private static int distance(XZ a, XZ b) { return Math.abs(a.x() - b.x()) + Math.abs(a.z() - b.z()); }

    /**
     * Returns the usable surface height of a coarse search node, or INVALID. Each result, INVALID
     * included, is cached in the per-attempt map so repeat visits cost nothing.
     */
    private static int coarseRoute(XZ position, List<HeritagePlan19.Site> sites, Map<XZ, Integer> cache, Probe probe) {
        var old = cache.get(position);
        if (old != null) return old;
        // A 5x5 area around the node must be clear of sites.
        if (overlapsSites(position.x() - 2, position.z() - 2, position.x() + 2, position.z() + 2, sites)) { cache.put(position, INVALID); return INVALID; }
        int y = probe.surface(position.x(), position.z());
        if (y < 14 || y > 350 || !probe.solid(position.x(), y, position.z()) || probe.protectedAt(position.x(), y, position.z())) { cache.put(position, INVALID); return INVALID; }
        // All four adjacent columns must be within 4 blocks of the node's height and unprotected
        // at their surface.
        for (int direction = 0; direction < 4; direction++) {
            var side = position.move(direction, 1); int sideY = probe.surface(side.x(), side.z());
            if (sideY < 14 || sideY > 350 || Math.abs(sideY - y) > 4 || probe.protectedAt(side.x(), sideY, side.z())) { cache.put(position, INVALID); return INVALID; }
        }
        cache.put(position, y); return y;
    }

    /**
     * Appends unit steps from the path's last point to the target. It returns false if the target
     * is not on the same row or column, or if the path passes 1_024 points. If the target equals
     * the last point, nothing is appended.
     */
    private static boolean line(List<XZ> path, XZ to) {
        var current = path.getLast(); if (current.x() != to.x() && current.z() != to.z()) return false;
        int dx = Integer.signum(to.x() - current.x()), dz = Integer.signum(to.z() - current.z());
        while (!current.equals(to)) { current = new XZ(current.x() + dx, current.z() + dz); path.add(current); if (path.size() > 1_024) return false; }
        return true;
    }

    /**
     * Gives every point of a unit-step path a floor height such that neighbouring points differ by
     * at most one block, and checks each column it touches. It returns null, usually after
     * tallying a reason, and routeBlock then holds the last position examined.
     */
    private static RouteDraft profile(long seed, Request request, Endpoint endpointFrom, Endpoint endpointTo, List<XZ> xz, List<HeritagePlan19.Site> sites, List<HeritagePlan19.Landmark> landmarks, Map<Long, OwnedCell> cells, Probe probe) {
        int count = xz.size(); probe.routeBlock = null;
        var low = new int[count]; var high = new int[count]; var desired = new int[count]; var grade = new int[count];
        // corner[k] marks the edge between points k and k + 1. Both edges next to a turn are
        // marked, so a turn and its two neighbours share one height.
        var corner = new boolean[count - 1]; for (int i = 1; i < count - 1; i++) if (turn(xz, i)) { corner[i - 1] = true; corner[i] = true; }
        for (int i = 0; i < count; i++) {
            // routeBlock follows the loop, so the grid search can tell where a failure happened.
            var position = xz.get(i); probe.routeBlock = position; low[i] = 14; high[i] = 350; desired[i] = probe.surface(position.x(), position.z());
            // At a landmark endpoint, the ground must already match the landmark's entrance;
            // nothing is built there.
            boolean station = i == 0 && endpointFrom.readOnly() || i == count - 1 && endpointTo.readOnly();
            for (var column : strip(xz, i)) {
                if (overlapsSites(column.x(), column.z(), column.x(), column.z(), sites)) { probe.reject("route-building"); return null; }
                int y = probe.surface(column.x(), column.z());
                if (y < 14 || y > 350 || !probe.solid(column.x(), y, column.z())) { probe.reject("route-dry-ground"); return null; }
                // Each strip column narrows the point's window to 3 below and 4 above its surface.
                low[i] = Math.max(low[i], y - MAX_ROUTE_CUT); high[i] = Math.min(high[i], y + 4);
                var existing = cells.get(key(column.x(), column.z()));
                // Existing cells from earlier sites or routes fix the floor exactly, so new routes
                // join them level.
                if (existing != null) { low[i] = Math.max(low[i], existing.cell().floorY()); high[i] = Math.min(high[i], existing.cell().floorY()); }
                // At a landmark endpoint, every strip column surface must equal the entrance
                // floor. This refusal is not tallied.
                if (station && y != (i == 0 ? endpointFrom.entry().y() : endpointTo.entry().y()) - 1) return null;
            }
            // Both ends are fixed to the entrance floor, one below the entrance y.
            if (i == 0 || i == count - 1) { int exact = (i == 0 ? endpointFrom.entry().y() : endpointTo.entry().y()) - 1; low[i] = Math.max(low[i], exact); high[i] = Math.min(high[i], exact); }
            if (low[i] > high[i]) { probe.reject("route-grade-interval"); return null; }
        }
        // Points joined by corner edges share one grade group. For example, five points with a
        // turn at index 2 give groups [0, 1, 1, 1, 2].
        int nodes = 1; for (int i = 1; i < count; i++) { if (!corner[i - 1]) nodes++; grade[i] = nodes - 1; }
        var lowest = new int[nodes]; var highest = new int[nodes]; var wanted = new int[nodes]; var y = new int[nodes];
        Arrays.fill(lowest, 14); Arrays.fill(highest, 350);
        // Each group takes the strictest window of its points. Its preferred height is the surface
        // at its last point.
        for (int i = 0; i < count; i++) { int g = grade[i]; lowest[g] = Math.max(lowest[g], low[i]); highest[g] = Math.min(highest[g], high[i]); wanted[g] = desired[i]; }
        // Forward and backward passes narrow each window so that neighbouring groups can differ by
        // at most one block.
        for (int g = 1; g < nodes; g++) { lowest[g] = Math.max(lowest[g], lowest[g - 1] - 1); highest[g] = Math.min(highest[g], highest[g - 1] + 1); }
        for (int g = nodes - 2; g >= 0; g--) { lowest[g] = Math.max(lowest[g], lowest[g + 1] - 1); highest[g] = Math.min(highest[g], highest[g + 1] + 1); }
        for (int g = 0; g < nodes; g++) {
            if (lowest[g] > highest[g]) { probe.reject("route-grade"); return null; }
            // Chooses heights greedily from the first group: the preferred height, clamped into
            // this group's window and within one of the previous choice.
            int requestedLow = g == 0 ? lowest[g] : Math.max(lowest[g], y[g - 1] - 1);
            int requestedHigh = g == 0 ? highest[g] : Math.min(highest[g], y[g - 1] + 1);
            y[g] = Math.clamp(wanted[g], requestedLow, requestedHigh);
        }
        var path = new ArrayList<HeritagePlan19.Point>(); var support = new LinkedHashMap<Long, Integer>();
        for (int i = 0; i < count; i++) {
            var position = xz.get(i); int height = y[grade[i]];
            path.add(new HeritagePlan19.Point(position.x(), height, position.z()));
            // Strips at landmark endpoints are not claimed, so the landmark's own ground stays as
            // it is.
            if (i == 0 && endpointFrom.readOnly() || i == count - 1 && endpointTo.readOnly()) continue;
            for (var column : strip(xz, i)) {
                // Strips overlap near turns, and every claim on a shared column must give the same
                // floor.
                long packed = key(column.x(), column.z()); var previous = support.putIfAbsent(packed, height);
                if (previous != null && previous != height) { probe.reject("route-self-grade"); return null; }
                // Columns in a landmark entrance row are allowed only when this route ends at that
                // landmark at its exact floor. They are then removed from the claimed columns.
                for (var landmark : landmarks) if (landingColumn(landmark.entry(), column)) {
                    boolean authorisedEndpoint = endpointFrom.readOnly() && landmark.id().equals(endpointFrom.id()) || endpointTo.readOnly() && landmark.id().equals(endpointTo.id());
                    if (authorisedEndpoint && height == landmark.entry().y() - 1) {
                        support.remove(packed);
                        break;
                    }
                    probe.reject("route-historical-entry"); return null;
                }
            }
        }
        var cellMap = new LinkedHashMap<Long, HeritagePlan19.Cell>();
        for (var entry : support.entrySet()) {
            // Unpacks key: x is the high 32 bits, z the low 32 bits taken as an int.
            int cellX = (int) (entry.getKey() >> 32), cellZ = (int) (long) entry.getKey();
            probe.routeBlock = new XZ(cellX, cellZ);
            var cell = routeCell(cellX, entry.getValue(), cellZ, HeritagePlan19.Rail.NONE, false, probe);
            if (cell == null) { probe.reject("route-column-certificate"); return null; }
            cellMap.put(entry.getKey(), cell);
        }
        // Freight routes put rails on cells that lie on the path itself, not on the side columns
        // of the strip.
        if (request.kind() == HeritagePlan19.RouteKind.FREIGHT) for (int i = 0; i < path.size(); i++) {
            var point = path.get(i); long packed = key(point.x(), point.z()); var cell = cellMap.get(packed);
            if (cell == null) continue;
            var rail = rail(path, i);
            // About one path cell in 19, chosen by a seeded hash, is marked not intact. Cells with
            // rail NONE from rail() are always marked not intact.
            boolean intact = rail != HeritagePlan19.Rail.NONE && Math.floorMod(mix(seed ^ packed ^ request.id().hashCode()), 19) != 0;
            // A dip, where both neighbours are higher, gets a straight rail lined up with its
            // neighbours.
            if (rail == HeritagePlan19.Rail.NONE) rail = xz.get(Math.max(0, i - 1)).x() == xz.get(Math.min(count - 1, i + 1)).x() ? HeritagePlan19.Rail.NORTH_SOUTH : HeritagePlan19.Rail.EAST_WEST;
            cellMap.put(packed, new HeritagePlan19.Cell(cell.x(), cell.floorY(), cell.z(), cell.foundationDepth(), rail, intact));
        }
        return new RouteDraft(List.copyOf(path), cellMap);
    }

    /**
     * True for the entrance column and the two columns beside it across the facing, i.e. the
     * 3-wide row in front of the door.
     */
    private static boolean landingColumn(HeritagePlan19.Entry entry, XZ column) {
        int dx = column.x() - entry.x(), dz = column.z() - entry.z();
        return DX[entry.facing()] * dx + DZ[entry.facing()] * dz == 0 && Math.abs(dx) + Math.abs(dz) <= 1;
    }

    /**
     * Columns a path point occupies. A turn takes the 3x3 block around it; any other point takes 3
     * columns across its direction of travel. The last point uses its previous point to find that
     * direction.
     */
    private static List<XZ> strip(List<XZ> xz, int i) {
        var position = xz.get(i); var result = new ArrayList<XZ>();
        if (turn(xz, i)) { for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) result.add(new XZ(position.x() + dx, position.z() + dz)); }
        else { var other = xz.get(i == xz.size() - 1 ? i - 1 : i + 1); int dx = Integer.signum(other.x() - position.x()), dz = Integer.signum(other.z() - position.z()); for (int side = -1; side <= 1; side++) result.add(new XZ(position.x() + dz * side, position.z() - dx * side)); }
        return result;
    }

    /**
     * A point is a turn when its two neighbours differ on both axes. The ends of the path are
     * never turns.
     */
    private static boolean turn(List<XZ> xz, int i) { if (i == 0 || i == xz.size() - 1) return false; var a = xz.get(i - 1); var b = xz.get(i + 1); return a.x() != b.x() && a.z() != b.z(); }

    /**
     * Chooses the rail shape at a path point from its neighbours' positions and heights.
     */
    private static HeritagePlan19.Rail rail(List<HeritagePlan19.Point> path, int i) {
        var p = path.get(i); var a = path.get(Math.max(0, i - 1)); var b = path.get(Math.min(path.size() - 1, i + 1));
        // A point lower than both neighbours gets NONE here; profile then replaces it with a
        // straight rail.
        if (a.floorY() > p.floorY() && b.floorY() > p.floorY()) return HeritagePlan19.Rail.NONE;
        // If exactly one neighbour is higher, the rail ascends toward it. If both are higher the
        // case was handled above, and if neither is higher the rail is flat.
        var high = a.floorY() > p.floorY() ? a : b.floorY() > p.floorY() ? b : null;
        if (high != null) return switch (direction(p.x(), p.z(), high.x(), high.z())) { case 0 -> HeritagePlan19.Rail.ASCENDING_NORTH; case 1 -> HeritagePlan19.Rail.ASCENDING_EAST; case 2 -> HeritagePlan19.Rail.ASCENDING_SOUTH; default -> HeritagePlan19.Rail.ASCENDING_WEST; };
        if (a.x() == b.x()) return HeritagePlan19.Rail.NORTH_SOUTH; if (a.z() == b.z()) return HeritagePlan19.Rail.EAST_WEST;
        // For curves, n means a neighbour lies to the north (smaller z), s to the south and e to
        // the east. The curve joins the two sides its neighbours are on.
        boolean n = a.z() < p.z() || b.z() < p.z(), s = a.z() > p.z() || b.z() > p.z(), e = a.x() > p.x() || b.x() > p.x();
        return n ? (e ? HeritagePlan19.Rail.NORTH_EAST : HeritagePlan19.Rail.NORTH_WEST) : (s && e ? HeritagePlan19.Rail.SOUTH_EAST : HeritagePlan19.Rail.SOUTH_WEST);
    }

    /**
     * Checks one column for a floor at the given height, and returns the cell or null. The surface
     * may be at most 4 below the floor (fill) or 3 above it (cut).
     */
    private static HeritagePlan19.Cell routeCell(int x, int floor, int z, HeritagePlan19.Rail rail, boolean present, Probe probe) {
        int ground = probe.surface(x, z); if (floor < 14 || floor > 350 || ground < floor - 4 || ground > floor + 3) return null;
        // The foundation goes one block below the surface, and at least one below the floor. For
        // example, floor 70 on ground 68 gives depth 3 and foundation 67, while ground 72 gives
        // depth 1 and foundation 69.
        int depth = Math.max(1, floor - ground + 1); int foundation = floor - depth;
        if (!probe.solid(x, foundation - 1, z) || !probe.solid(x, foundation, z)) return null;
        // Everything from under the foundation to three blocks of headroom above the floor must be
        // unprotected.
        for (int y = foundation - 1; y <= floor + 3; y++) if (probe.protectedAt(x, y, z)) return null;
        return new HeritagePlan19.Cell(x, floor, z, depth, rail, present);
    }

    private record XZ(int x, int z) { XZ move(int direction, int distance) { return new XZ(x + DX[direction] * distance, z + DZ[direction] * distance); } }

    private record SegmentKey(Request request, int cx, int cz) {}

    /**
     * Groups the merged cells by owning request and by 16x16 chunk. Each group becomes one seeded
     * segment, in first-seen order.
     */
    private static List<HeritagePlan19.Segment> segments(long seed, Map<Long, OwnedCell> cells) {
        var grouped = new LinkedHashMap<SegmentKey, List<HeritagePlan19.Cell>>();
        for (var owned : cells.values()) {
            // The arithmetic shift rounds down for negative coordinates too, so -1 falls in chunk
            // -1.
            var cell = owned.cell(); var key = new SegmentKey(owned.request(), cell.x() >> 4, cell.z() >> 4);
            grouped.computeIfAbsent(key, ignored -> new ArrayList<>()).add(cell);
        }
        var result = new ArrayList<HeritagePlan19.Segment>();
        for (var entry : grouped.entrySet()) {
            var key = entry.getKey(); var request = key.request();
            var id = "piece_" + request.id() + "_" + key.cx() + "_" + key.cz();
            result.add(new HeritagePlan19.Segment(id, request.from(), request.to(), request.kind(), key.cx(), key.cz(), entry.getValue(), mix(seed ^ key(key.cx(), key.cz()) ^ request.id().hashCode())));
        }
        return List.copyOf(result);
    }

    /**
     * Chebyshev span: the larger of the x and z distances.
     */
    private static int span(HeritagePlan19.Entry a, HeritagePlan19.Entry b) { return Math.max(Math.abs(a.x() - b.x()), Math.abs(a.z() - b.z())); }
    private static HeritagePlan19.Site find(List<HeritagePlan19.Site> sites, HeritagePlan19.Kind kind) { return sites.stream().filter(site -> site.kind() == kind).findFirst().orElse(null); }
    private static String id(HeritagePlan19.Kind kind) { return kind.name().toLowerCase(Locale.ROOT); }
    /**
     * Returns the direction of the larger offset. Ties go to the x axis, so a zero offset gives
     * west (3).
     */
    private static int direction(int x, int z, int tx, int tz) { return Math.abs(tx - x) >= Math.abs(tz - z) ? (tx > x ? 1 : 3) : (tz > z ? 2 : 0); }

    /**
     * Overlap test between rectangles with inclusive bounds.
     */
    private static boolean overlapsSites(int x0, int z0, int x1, int z1, List<HeritagePlan19.Site> sites) {
        for (var site : sites) if (x0 <= site.maxX() && x1 >= site.minX() && z0 <= site.maxZ() && z1 >= site.minZ()) return true;
        return false;
    }

    /**
     * A validated site paired with the landing cells it needs.
     */
    private record SiteDraft(HeritagePlan19.Site site, List<HeritagePlan19.Cell> landings) {}
    /**
     * Top-left footprint corner, facing, score (lower is better) and a seeded tie-break.
     */
    private record Candidate(int x, int z, int facing, int score, long seed) {}
    /**
     * readOnly marks a landmark endpoint, whose entrance area is matched but not rebuilt.
     */
    private record Endpoint(String id, HeritagePlan19.Entry entry, boolean readOnly) {}
    private record Request(String id, String from, String to, HeritagePlan19.RouteKind kind) {}
    /**
     * A cell paired with the request that owns it. The owner decides which segment the cell lands
     * in.
     */
    private record OwnedCell(Request request, HeritagePlan19.Cell cell) {}
    private record RouteDraft(List<HeritagePlan19.Point> path, Map<Long, HeritagePlan19.Cell> cells) {}

    /**
     * Thrown when a Probe ceiling is hit. columns tells whether the column ceiling or the sample
     * ceiling ran out.
     */
    private static final class BudgetExceeded extends RuntimeException { final boolean columns; BudgetExceeded(boolean columns) { this.columns = columns; } }

    /**
     * Caching and counting wrapper around Terrain, shared by every phase of one plan call.
     */
    private static final class Probe {
        /**
         * radius sits 2 blocks inside half the diameter, so nothing is read at the area's edge.
         */
        final Terrain terrain; final int cx, cz; final double radius;
        /**
         * columns caches surface heights, and its size is the column count. routeBlock is the last
         * position profile examined, and reasons is the tally currently receiving rejects.
         */
        final Map<Long, Integer> columns = new HashMap<>(); XZ routeBlock; Map<String, Integer> reasons = new HashMap<>();
        int samples, columnLimit, sampleLimit;
        Probe(Terrain terrain, int cx, int cz, int diameter) { this.terrain = Objects.requireNonNull(terrain); this.cx = cx; this.cz = cz; this.radius = diameter / 2.0 - 2.0; }
        /**
         * Returns INVALID, at no cost, outside the circle or on unowned columns. Cached columns
         * are free; a new column costs one column and one sample.
         */
        int surface(int x, int z) {
            if (Math.hypot((double) x - cx, (double) z - cz) > radius || !terrain.owns(x, z)) return INVALID;
            long key = key(x, z); var cached = columns.get(key); if (cached != null) return cached;
            // The check comes before the read, so the cache never grows past columnLimit.
            if (columns.size() >= columnLimit) throw new BudgetExceeded(true);
            count(); int y = terrain.surfaceY(x, z); columns.put(key, y); return y;
        }
        /**
         * Out of height range or outside the area counts as not solid. The surface call may itself
         * use up one column.
         */
        boolean solid(int x, int y, int z) { if (y < 1 || y > 383 || surface(x, z) == INVALID) return false; count(); return terrain.solid(x, y, z); }
        /**
         * Out of range or outside the area counts as protected, so those positions are refused.
         */
        boolean protectedAt(int x, int y, int z) { if (y < 1 || y > 383 || surface(x, z) == INVALID) return true; count(); return terrain.protectedAt(x, y, z); }
        /**
         * Throws once sampleLimit samples have been spent, before counting another.
         */
        void count() { if (samples >= sampleLimit) throw new BudgetExceeded(false); samples++; }
        void reject(String reason) { reasons.merge(reason, 1, Integer::sum); }
    }

    /**
     * Packs x into the high 32 bits and z, unsigned, into the low 32 bits. Distinct columns always
     * get distinct keys.
     */
    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xffff_ffffL); }
    /**
     * Maps the top 53 bits to a double in [0, 1).
     */
    private static double unit(long value) { return (value >>> 11) * 0x1.0p-53; }
    /**
     * Deterministic 64-bit mixer made of xor-shift and multiply rounds. All seeded choices in the
     * planner come from it, so equal inputs give the same plan.
     */
    private static long mix(long key) { key = (key ^ (key >>> 30)) * -4_658_895_280_553_007_687L; key = (key ^ (key >>> 27)) * -7_723_592_293_110_705_685L; return key ^ (key >>> 31); }

}
