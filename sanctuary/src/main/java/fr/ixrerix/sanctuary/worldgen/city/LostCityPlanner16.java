/*
 * Plans one island district as a grid of 5x5 street junctions on a 22-block pitch, with a 17x17
 * lot between each square of four junctions. plan() ranks candidate sites on rings around the
 * island centre. build() certifies junctions and lots, joins neighbouring junctions with streets
 * or bridge decks, spans runs of missing junctions with pier-supported viaducts, and keeps the
 * connected component holding the most usable lots. assign() then gives each kept lot a building
 * or public-space kind. Every terrain read goes through one shared Probe, which caches columns and
 * throws BudgetExceeded once its column or block-check limit is reached; plan() and reserve()
 * catch it and keep what was already found. For an origin island that ends with no surface,
 * reserve() lays out a fixed 49x49 starter city instead, hung from rock anchors.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import fr.ixrerix.sanctuary.worldgen.city.LostCityPlanner.Ground;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Deterministic planner for one Lost City island district.
 */
public final class LostCityPlanner16 {
    /**
     * Ceiling on distinct terrain columns the Probe may cache in one plan() call; Result rejects
     * larger counts.
     */
    public static final int MAX_COLUMNS = 16_000;
    /**
     * Ceiling on per-block solid/protected queries in one plan() call; Result rejects larger
     * counts.
     */
    public static final int MAX_VOLUME_CHECKS = 900_000;
    /**
     * Grading tolerance in blocks: how far a floor may sit below the highest ground it covers, and
     * the base of the allowed gap between neighbouring floors.
     */
    public static final int MAX_CUT = 6;
    /**
     * assign() walks this list cyclically from a seed-chosen start after the apartment in each
     * group of six building slots.
     */
    private static final LostCityPlan.Kind[] BUILDINGS = {LostCityPlan.Kind.HOTEL, LostCityPlan.Kind.LIBRARY,
            LostCityPlan.Kind.RESTAURANT, LostCityPlan.Kind.BARRACKS, LostCityPlan.Kind.HALL};
    /**
     * assign() offers each kind here once, in cyclic order from a seed-chosen start; POOL and
     * EXCAVATION go only to deep lots.
     */
    private static final LostCityPlan.Kind[] PUBLIC_SPACES = {LostCityPlan.Kind.POOL, LostCityPlan.Kind.PARKING,
            LostCityPlan.Kind.EXCAVATION, LostCityPlan.Kind.MARKET, LostCityPlan.Kind.PARK_GARDEN,
            LostCityPlan.Kind.PARK_PLAYGROUND, LostCityPlan.Kind.PARK_MEMORIAL, LostCityPlan.Kind.PARK};

    private LostCityPlanner16() {}

    /**
     * Terrain access used by Probe: ground() gives per-column summaries, solid() and protectedAt()
     * test single blocks, and owns() decides whether a column belongs to this island at all.
     */
    public interface Terrain {
        Ground ground(int x, int z);

        boolean solid(int x, int y, int z);

        boolean protectedAt(int x, int y, int z);

        boolean owns(int x, int z);
    }

    /**
     * A 3x3 pier column under a viaduct, tied to the chunk the district starts in.
     */
    public record Support(int startChunkX, int startChunkZ, int minX, int minY, int minZ,
                          int maxX, int maxY, int maxZ, long seed) {
        public Support {
            // Each accepted support is 3 blocks square and at most 16 blocks tall, lies within y
            // 1..382, and has each corner within 7 chunks of the start chunk; for example minX 100
            // is chunk 6, so startChunkX must be -1..13.
            if (maxX - minX != 2 || maxZ - minZ != 2 || minY < 1 || maxY > 382
                    || maxY < minY || maxY - minY >= 16
                    || Math.abs((minX >> 4) - startChunkX) > 7
                    || Math.abs((maxX >> 4) - startChunkX) > 7
                    || Math.abs((minZ >> 4) - startChunkZ) > 7
                    || Math.abs((maxZ >> 4) - startChunkZ) > 7) {
                throw new IllegalArgumentException("Invalid generation-16 viaduct support");
            }
        }
    }

    /**
     * A 3x3 rock pillar that holds the fallback city's floor slab to the ground below it.
     */
    public record Anchor(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        public Anchor {
            // The 267 ceiling matches the deepest anchor reserve() can make: its top is floor -
            // 13, and the floor is clamped to at most 280.
            if (maxX - minX != 2 || maxZ - minZ != 2 || minY < 8 || maxY < minY || maxY > 267) {
                throw new IllegalArgumentException("Invalid generation-16 foundation anchor");
            }
        }
    }

    /** A reserved 49x49 starter city envelope, with rock anchors hanging below it. */
    public record Fallback(int minX, int minZ, int width, int depth, int floorY,
            int minY, int maxY, List<Anchor> anchors) {
        /**
         * Checks the envelope built by reserve(): the base sits 12 blocks under the floor, the top
         * at least 29 above it, and each of at most 25 anchors lies inside the 49x49 square and
         * ends just under the base.
         */
        public Fallback {
            anchors = List.copyOf(anchors);
            if (width != 49 || depth != 49 || floorY < 176 || floorY > 280
                    || minY != floorY - 12 || maxY < floorY + 29 || maxY > 383
                    || anchors.size() > 25) {
                throw new IllegalArgumentException("Invalid generation-16 city reservation");
            }
            for (Anchor anchor : anchors) {
                if (anchor.minX() < minX || anchor.maxX() >= minX + width
                        || anchor.minZ() < minZ || anchor.maxZ() >= minZ + depth
                        || anchor.maxY() != minY - 1) {
                    throw new IllegalArgumentException("Foundation anchor escaped its reservation");
                }
            }
        }

        public int maxX() { return minX + width - 1; }
        public int maxZ() { return minZ + depth - 1; }
        /**
         * Tests the main slab first and then each anchor pillar, so a block below minY counts only
         * when it falls inside one of the anchors.
         */
        public boolean contains(int x, int y, int z) {
            if (x < minX || x > maxX() || z < minZ || z > maxZ()) return false;
            if (y >= minY && y <= maxY) return true;
            for (Anchor anchor : anchors) {
                if (x >= anchor.minX() && x <= anchor.maxX() && z >= anchor.minZ()
                        && z <= anchor.maxZ() && y >= anchor.minY() && y <= anchor.maxY()) {
                    return true;
                }
            }
            return false;
        }
    }
    /**
     * reservation stays null unless plan() fell back to reserve().
     */
    public record Result(LostCityPlan surface, List<Support> supports,
                         int columns, int volumeChecks, Fallback reservation) {
        public Result(LostCityPlan surface, List<Support> supports, int columns, int volumeChecks) {
            this(surface, supports, columns, volumeChecks, null);
        }

        /**
         * Probe throws before a count passes its active limit, and plan() restores both limits to
         * the maximums, so the counts it passes satisfy this check.
         */
        public Result {
            Objects.requireNonNull(surface);
            supports = List.copyOf(supports);
            if (columns < 0 || columns > MAX_COLUMNS || volumeChecks < 0
                    || volumeChecks > MAX_VOLUME_CHECKS) {
                throw new IllegalArgumentException("Invalid generation-16 planning budget");
            }
        }
    }

    /**
     * Plans a compact island city. Terrain queries are cached and bounded by
     * the probe's column and volume budgets.
     */
    public static Result plan(long seed, int centerX, int centerZ, int diameter, boolean origin, Terrain terrain) {
        // Non-origin islands pick a grid size from the diameter, for example 300 gives a 3x3 grid
        // and 100 gives 1x1; origin islands need at least 512 blocks and use 3x3.
        if (diameter < 64 || diameter > 1024
                || (origin && diameter < 512)) {
            throw new IllegalArgumentException("Unsupported city island size");
        }
        int cells = origin ? 3 : diameter < 128 ? 1 : diameter < 256 ? 2
                : diameter < 512 ? 3 : 4;
        // One Probe serves every stage below, so cached columns and the running volume count carry
        // across attempts, retries and the fallback.
        Probe probe = new Probe(terrain, centerX, centerZ, diameter);
        Town best = null;
        ArrayList<Integer> attempts = new ArrayList<>();
        // Chosen before any limit is lowered, so its sampling uses the full budget. It throws when
        // no owned 49x49 site exists, which ends planning before any grid attempt.
        Candidate fallbackSite = origin ? fallbackSite(seed, centerX, centerZ, probe) : null;
        // Origin islands start with lower limits, leaving headroom for the 2x2 retry and the
        // anchor search.
        probe.columnLimit = origin ? 10_500 : MAX_COLUMNS;
        probe.volumeLimit = origin ? 700_000 : MAX_VOLUME_CHECKS;
        try {
            List<Candidate> candidates = candidates(seed, centerX, centerZ, diameter, origin, cells, probe);
            // Builds up to four of the best-ranked sites, keeping the town with the most lots, and
            // stops early once a town reaches cells*cells - 1 lots, for example 8 on a 3x3 grid.
            for (int i = 0; i < Math.min(4, candidates.size()); i++) {
                Town attempt = build(seed, candidates.get(i), cells, probe);
                attempts.add(attempt == null ? 0 : attempt.lots().size());
                if (attempt != null && (best == null || attempt.lots().size() > best.lots().size())) {
                    best = attempt;
                }
                // One greedy lot in a large district is not an acceptable city.
                // Search for the guaranteed compact block before accepting it.
                if (best != null && best.lots().size() >= Math.max(1, cells * cells - 1)) break;
            }
        } catch (BudgetExceeded exhausted) {
            // Keep the best town found before the budget ran out.
            probe.reject("natural-budget");
        }
        if (origin && (best == null || best.lots().size() < 3)) {
            // Retry with a smaller 2x2 grid under a separate budget.
            probe.columnLimit = 13_500;
            // These limits are totals, not fresh allowances: the column cache and volume counter
            // keep their earlier values, so the retry gets only the room between the first and
            // these limits.
            probe.volumeLimit = 750_000;
            try {
                // A changed seed moves the candidate ring angles, while build() still uses the
                // original seed for its parcels.
                List<Candidate> candidates = candidates(
                        seed ^ 0x160249L, centerX, centerZ, diameter, true, 2, probe);
                for (int i = 0; i < Math.min(4, candidates.size()); i++) {
                    Candidate candidate = candidates.get(i);
                    Town attempt = build(seed, candidate, 2, probe);
                    attempts.add(attempt == null ? 0 : attempt.lots().size());
                    if (attempt != null && (best == null || attempt.lots().size() > best.lots().size())) best = attempt;
                    // Three lots end the retry, because three is what the origin acceptance check
                    // below requires.
                    if (best != null && best.lots().size() >= 3) break;
                }
            } catch (BudgetExceeded exhausted) {
                probe.reject("small-natural-budget");
            }
        }
        // Restored so the fallback's anchor search can use the full budget.
        probe.columnLimit = MAX_COLUMNS;
        probe.volumeLimit = MAX_VOLUME_CHECKS;
        // Minimum lots for the town to become the surface: three on origin islands, one for a 1x1
        // grid, two otherwise.
        int required = origin ? 3 : cells == 1 ? 1 : 2;
        LostCityPlan surface = LostCityPlan.EMPTY;
        List<Support> supports = List.of();
        // The district holds each junction parcel of the kept component, every street, bridge and
        // viaduct piece, and the lot parcels from assign(); supports come only from viaduct edges.
        if (best != null && best.lots().size() >= required) {
            ArrayList<LostCityPlan.Parcel> surfaceParcels = new ArrayList<>();
            best.nodes().forEach(node -> surfaceParcels.add(node.parcel()));
            best.edges().forEach(edge -> surfaceParcels.addAll(edge.pieces()));
            surfaceParcels.addAll(assign(seed, best.lots()));
            surface = new LostCityPlan(List.of(new LostCityPlan.District(best.startX(),
                    best.startZ(), best.seed(), surfaceParcels)));
            supports = best.edges().stream().flatMap(edge -> edge.supports().stream()).toList();
        }
        Fallback reservation = null;
        // An origin island with no accepted town still gets a starter city, so its surface is
        // replaced by the reserved 2x2-lot layout.
        if (origin && surface.isEmpty()) {
            Result reserved = reserve(seed, fallbackSite, probe);
            surface = reserved.surface();
            reservation = reserved.reservation();
        }
        // Diagnostics log only when one of these system properties is true; a reserved city is
        // reported as 4 lots, its fixed 2x2 grid.
        if (Boolean.getBoolean("sanctuary.test.lostCity")
                || Boolean.getBoolean("sanctuary.test.lostCity16")
                || Boolean.getBoolean("sanctuary.city.plannerDiagnostics")) {
            System.getLogger(LostCityPlanner16.class.getName()).log(System.Logger.Level.INFO,
                    "Lost City16 compact district seed=" + seed + " origin=" + origin
                            + " diameter=" + diameter
                            + " lots=" + (surface.isEmpty() ? 0
                                    : reservation != null ? 4 : best.lots().size())
                            + " candidates=" + attempts
                            + " fallback=" + (reservation != null)
                            + " anchors=" + (reservation == null ? 0 : reservation.anchors().size())
                            + " piers=" + supports.size()
                            + " columns=" + probe.columns.size()
                            + " volumeChecks=" + probe.volumeChecks
                            + " rejected=" + probe.rejections);
        }
        return new Result(surface, supports, probe.columns.size(), probe.volumeChecks, reservation);
    }

    /**
     * Picks the owned 49x49 starter site with the most dry sampled ground,
     * preferring the flatter one on ties.
     */
    private static Candidate fallbackSite(long seed, int cx, int cz, Probe probe) {
        // Tries the centred site, then eight sites 48 blocks out at 45-degree steps from a
        // seed-chosen angle.
        Candidate best = null;
        double base = unit(mix(seed ^ 0x16fa11L)) * Math.PI * 2.0;
        for (int attempt = 0; attempt < 9; attempt++) {
            double angle = base + attempt * Math.PI / 4.0;
            // Subtracting 22 places the centre column at x + 22, so the sampled span x - 2 .. x +
            // 46 is 49 blocks around it.
            int x = cx - 22 + (attempt == 0 ? 0 : (int) Math.round(Math.cos(angle) * 48.0));
            int z = cz - 22 + (attempt == 0 ? 0 : (int) Math.round(Math.sin(angle) * 48.0));
            int support = 0;
            int lowest = 384;
            int highest = 0;
            boolean owned = true;
            // Samples a 7x7 lattice at 8-block spacing rather than every column, which keeps this
            // ranking cheap.
            for (int z0 = -2; z0 <= 46; z0 += 8) for (int x0 = -2; x0 <= 46; x0 += 8) {
                Ground g = probe.at(x + x0, z + z0);
                // Any unowned or off-island sample disqualifies the site.
                if (g == INVALID) { owned = false; break; }
                if (g.top() > 0) { lowest = Math.min(lowest, g.top()); highest = Math.max(highest, g.top()); }
                // A sample counts as support when it is dry, at least four blocks of solid ground
                // deep and at least 164 high.
                if (g.dry() && g.solidDepth() >= 4 && g.top() >= 164) support++;
            }
            if (!owned) continue;
            Candidate candidate = new Candidate(x, z, support,
                    Math.max(0, highest - lowest), mix(seed ^ attempt ^ 0xfa1116L));
            // The most support wins; on equal support the smaller height range between the highest
            // and lowest sampled ground wins, and a later equal site does not replace an earlier
            // one.
            if (best == null || candidate.score() > best.score()
                    || candidate.score() == best.score() && candidate.spread() < best.spread()) {
                best = candidate;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException(
                    "Starter terrain does not own a central 49x49 city envelope");
        }
        return best;
    }

    /** Reserves a flat 2x2-lot starter city at the site, anchored to rock below its floor. */
    private static Result reserve(long seed, Candidate site, Probe probe) {
        // The site corner sits two blocks inside the envelope corner, so junctions at x + col*22
        // keep their 5x5 parcels within x - 2 .. x + 46.
        int x = site.x();
        int z = site.z();
        ArrayList<Integer> ground = new ArrayList<>();
        int highest = 0;
        // Unlike the sparse ranking in fallbackSite, every one of the 49x49 columns is read here,
        // and any unowned column aborts the reservation.
        for (int z0 = -2; z0 <= 46; z0++) for (int x0 = -2; x0 <= 46; x0++) {
            Ground g = probe.at(x + x0, z + z0);
            if (g == INVALID) {
                throw new IllegalArgumentException(
                        "Starter city reservation crosses another island's ownership");
            }
            if (g.top() > 0) { ground.add(g.top()); highest = Math.max(highest, g.top()); }
        }
        ground.sort(Integer::compareTo);
        // The floor is the median ground height, clamped to 176..280, which the Fallback check
        // accepts; with no ground above zero it defaults to 220. For example tops of 170, 190 and
        // 200 give a median of 190.
        int floor = ground.isEmpty() ? 220
                : Math.clamp(ground.get(ground.size() / 2), 176, 280);
        // Start chunk of the envelope's centre column x + 22.
        int startX = Math.floorDiv(x + 22, 16);
        int startZ = Math.floorDiv(z + 22, 16);
        ArrayList<LostCityPlan.Parcel> parcels = new ArrayList<>();
        ArrayList<Lot> lots = new ArrayList<>();
        // Lays out a 3x3 grid of 5x5 junctions, 17x5 streets between horizontal neighbours, 5x17
        // streets between vertical neighbours, and 17x17 lots in the four enclosed squares, all
        // flat at the floor height.
        for (int row = 0; row <= 2; row++) for (int col = 0; col <= 2; col++) {
            parcels.add(new LostCityPlan.Parcel(LostCityPlan.Kind.STREET,
                    x + col * 22 - 2, z + row * 22 - 2, 5, 5, floor, 0, 0,
                    mix(site.seed() ^ row * 13L ^ col), 2, new int[0]));
            if (col < 2) parcels.add(new LostCityPlan.Parcel(LostCityPlan.Kind.STREET,
                    x + col * 22 + 3, z + row * 22 - 2, 17, 5, floor, 0, 0,
                    mix(site.seed() ^ row * 59L ^ col ^ 0x16eaL), 2, new int[0]));
            if (row < 2) parcels.add(new LostCityPlan.Parcel(LostCityPlan.Kind.STREET,
                    x + col * 22 - 2, z + row * 22 + 3, 5, 17, floor, 0, 0,
                    mix(site.seed() ^ row * 71L ^ col ^ 0x16eeL), 2, new int[0]));
            // Reserved lots are never deep, so assign() cannot place a pool or excavation here,
            // and their foundation of 2 lets parking in.
            if (row < 2 && col < 2) lots.add(new Lot(row, col, x + col * 22 + 3,
                    z + row * 22 + 3, floor, 2, false,
                    mix(site.seed() ^ row * 307L ^ col ^ 0x1607L)));
        }
        parcels.addAll(assign(seed, lots));
        ArrayList<Anchor> anchors = new ArrayList<>();
        try {
            // Searches a 5x5 lattice of anchor points spaced 11 blocks apart, one anchor at most
            // per point, which yields at most the 25 that Fallback accepts.
            for (int z0 = 0; z0 <= 44; z0 += 11) for (int x0 = 0; x0 <= 44; x0 += 11) {
                // The anchor top sits one block below the envelope base at floor - 12, which
                // Fallback checks exactly.
                int attachClimb = floor - 13;
                // Scans down to y 9, so the anchor bottom at y - 1 never drops below the Anchor
                // minimum of 8.
                for (int y = attachClimb; y >= 9; y--) {
                    boolean rock = true;
                    // Rock requires all nine columns of the 3x3 to be solid at both y and y - 1;
                    // the first such level going down becomes the anchor's bottom.
                    for (int oz = -1; oz <= 1 && rock; oz++) for (int ox = -1; ox <= 1; ox++) {
                        if (!probe.solidAt(x + x0 + ox, y, z + z0 + oz)
                                || !probe.solidAt(x + x0 + ox, y - 1, z + z0 + oz)) {
                            rock = false;
                            break;
                        }
                    }
                    if (rock) {
                        anchors.add(new Anchor(x + x0 - 1, y - 1, z + z0 - 1,
                                x + x0 + 1, attachClimb, z + z0 + 1));
                        break;
                    }
                }
            }
        } catch (BudgetExceeded exhausted) {
            // Anchors found before the budget ran out are kept; the remaining points get none.
            probe.reject("anchor-budget");
        }
        // The top rises to eight blocks above the highest ground when that exceeds floor + 29,
        // capped at 383.
        Fallback reservation = new Fallback(x - 2, z - 2, 49, 49, floor,
                floor - 12, Math.min(383, Math.max(floor + 29, highest + 8)), anchors);
        return new Result(new LostCityPlan(List.of(new LostCityPlan.District(
                startX, startZ, site.seed(), parcels))), List.of(),
                probe.columns.size(), probe.volumeChecks, reservation);
    }

    private static List<Candidate> candidates(long seed, int cx, int cz, int diameter,
                                              boolean origin, int cells, Probe probe) {
        ArrayList<Candidate> result = new ArrayList<>();
        // The base angle comes from the seed, so the same seed always gives the same ring
        // positions.
        double base = unit(mix(seed ^ 0xc17517L)) * Math.PI * 2.0;
        // 16 sites on origin islands, 5 below diameter 128, otherwise 12.
        int candidateCount = origin ? 16 : diameter < 128 ? 5 : 12;
        for (int attempt = 0; attempt < candidateCount; attempt++) {
            // Per-site seed later used in build() for junction, street and lot seeds.
            long requestSeed = mix(seed ^ attempt * 0x9e3779b97f4a7c15L ^ 0x15c04a7L);
            // Candidates sit on rings around the centre, eight per turn.
            double radius = origin
                    ? Math.min(150.0, diameter * 0.17) * (attempt < 8 ? 1.0 : 0.48)
                    : attempt == 0 ? 0.0 : Math.min(diameter * 0.15, 95.0);
            // Attempts 8..15 reuse the same eight angles on the inner origin ring, which is 0.48
            // times the outer radius; for diameter 512 the radii are about 87 and 42 blocks.
            double angle = base + attempt * Math.PI * 2.0 / 8.0;
            // Shifting by half the grid span centres the grid on the ring point; with 3 cells the
            // corner moves back 33 blocks.
            int x = cx + (int) Math.round(Math.cos(angle) * radius) - cells * 22 / 2;
            int z = cz + (int) Math.round(Math.sin(angle) * radius) - cells * 22 / 2;
            int score = 0;
            int spread = 0;
            // The score counts lots whose five samples are all buildable, at most 15 blocks apart
            // in height, with the highest at least 176 and the lowest at most 350; spread sums
            // those height differences.
            for (int row = 0; row < cells; row++) for (int col = 0; col < cells; col++) {
                int low = Integer.MAX_VALUE;
                int high = Integer.MIN_VALUE;
                boolean ok = true;
                // Coarse filter: the lot corners and centre must be buildable
                // land within a gradable height range.
                for (int[] p : new int[][]{{0, 0}, {16, 0}, {0, 16}, {16, 16}, {8, 8}}) {
                    // Samples the lot's own 17x17 square, which starts 3 blocks past its
                    // north-west junction centre.
                    Ground g = probe.at(x + col * 22 + 3 + p[0], z + row * 22 + 3 + p[1]);
                    if (!land(g)) { ok = false; break; }
                    low = Math.min(low, g.top());
                    high = Math.max(high, g.top());
                }
                if (ok && high - 6 <= low + 9
                        && high >= 176
                        && low <= 350) {
                    score++;
                    spread += high - low;
                }
            }
            // Sites where no lot passes are dropped before any expensive certification.
            if (score > 0) result.add(new Candidate(x, z, score, spread, requestSeed));
            else probe.reject("coarse-no-lot");
        }
        // Highest score first, then the flatter site, then the lower seed so the order is fully
        // determined.
        result.sort(Comparator.comparingInt(Candidate::score).reversed()
                .thenComparingInt(Candidate::spread).thenComparingLong(Candidate::seed));
        return result;
    }

    private static Town build(long seed, Candidate site, int cells, Probe probe) {
        // Start chunk of the grid's centre, shared by the district, its viaduct supports and the
        // returned Town.
        int startX = Math.floorDiv(site.x() + cells * 22 / 2, 16);
        int startZ = Math.floorDiv(site.z() + cells * 22 / 2, 16);
        // Junction ids are row * (cells + 1) + col, matching node(); a null entry marks a junction
        // that failed certification.
        Node[][] nodes = new Node[cells + 1][cells + 1];
        for (int row = 0; row <= cells; row++) for (int col = 0; col <= cells; col++) {
            int x = site.x() + col * 22;
            int z = site.z() + row * 22;
            // Each junction must certify as a 5x5 pad with a floor in 176..350 and eight blocks of
            // unprotected air above it.
            Footprint f = certify(x - 2, z - 2, 5, 5,
                    176, 350, 8, probe);
            if (f != null) nodes[row][col] = new Node(node(col, row, cells), x, z, f.floor(),
                    new LostCityPlan.Parcel(LostCityPlan.Kind.STREET, x - 2, z - 2,
                            5, 5, f.floor(), 0, 0,
                            mix(seed ^ site.seed() ^ node(col, row, cells)), f.foundation(), new int[0]));
        }
        Lot[][] lots = new Lot[cells][cells];
        for (int row = 0; row < cells; row++) for (int col = 0; col < cells; col++) {
            // A lot is certified only when both junctions on its north edge exist; the other two
            // are checked later through its streets.
            Node west = nodes[row][col];
            Node east = nodes[row][col + 1];
            if (west == null || east == null) { probe.reject("lot-north-junction"); continue; }
            int x = site.x() + col * 22 + 3;
            int z = site.z() + row * 22 + 3;
            // The lot floor must stay within MAX_CUT + 1 of both north junctions, and at least 176
            // and at most 350; for junction floors 180 and 184 the range is 177..187.
            int desiredLow = Math.max(176,
                    Math.max(west.floor(), east.floor()) - MAX_CUT - 1);
            int desiredHigh = Math.min(350,
                    Math.min(west.floor(), east.floor()) + MAX_CUT + 1);
            // Lots need 29 blocks of unprotected air above the floor, room for the tallest
            // buildings assign() gives.
            Footprint f = certify(x, z, 17, 17, desiredLow, desiredHigh, 29, probe);
            if (f != null) {
                // A deep lot has solid ground eight blocks under its floor, no ground below floor
                // - 1, and no protected blocks in the extra depth, which lets assign() dig pools,
                // parking and excavations eight blocks down.
                boolean deep = solidTo(x, z, 17, 17, f.floor() - 8, probe)
                        && minTop(x, z, 17, 17, probe) >= f.floor() - 1
                        && unprotected(x, f.floor() - 8, z, x + 16,
                                f.floor() - f.foundation() - 1, z + 16, probe);
                lots[row][col] = new Lot(row, col, x, z, f.floor(), f.foundation(), deep,
                        mix(seed ^ site.seed() ^ col * -3372029247567499371L
                                ^ row * -4126379630918251389L));
            }
        }

        // Only short streets enter these two arrays; viaducts do not, so they can join components
        // but never complete a lot's sides.
        Edge[][] horizontal = new Edge[cells + 1][cells];
        Edge[][] vertical = new Edge[cells][cells + 1];
        ArrayList<Edge> edges = new ArrayList<>();
        // Horizontal streets run west to east; rows range to cells, so the bottom boundary row
        // gets streets too.
        for (int row = 0; row <= cells; row++) for (int col = 0; col < cells; col++) {
            Node west = nodes[row][col];
            Node east = nodes[row][col + 1];
            if (west == null || east == null) continue;
            // A street with a lot to its south takes that lot's floor as its middle height so the
            // lot front meets it level; the boundary row uses the average of the two junctions.
            Lot southLot = row < cells ? lots[row][col] : null;
            int middle = southLot == null ? (west.floor() + east.floor()) / 2 : southLot.floor();
            Edge edge = shortRoad(west, east, middle,
                    mix(seed ^ site.seed() ^ west.id() * 67L ^ east.id()), probe);
            if (edge != null) {
                edges.add(edge);
                horizontal[row][col] = edge;
            }
        }
        // Vertical streets run north to south at the average floor of their two junctions.
        for (int row = 0; row < cells; row++) for (int col = 0; col <= cells; col++) {
            Node north = nodes[row][col];
            Node south = nodes[row + 1][col];
            if (north == null || south == null) continue;
            Edge edge = shortRoad(north, south, (north.floor() + south.floor()) / 2,
                    mix(seed ^ site.seed() ^ north.id() * 163L ^ south.id()), probe);
            if (edge != null) {
                edges.add(edge);
                vertical[row][col] = edge;
            }
        }

        // At most four viaducts join nodes along a grid line across a run of
        // missing nodes, and only where they overlap no existing edge.
        int bridges = 0;
        // The first pass scans rows and the second scans columns; the four-bridge cap is shared by
        // both.
        for (boolean along : new boolean[]{true, false}) {
            int lineCount = cells + 1;
            for (int line = 0; line < lineCount; line++) {
                for (int first = 0; first <= cells - 2; first++) {
                    // last starts two past first, so at least one missing junction lies between
                    // the ends.
                    for (int last = first + 2; last <= cells && bridges < 4; last++) {
                        Node start = along ? nodes[line][first] : nodes[first][line];
                        Node end = along ? nodes[line][last] : nodes[last][line];
                        if (start == null || end == null) continue;
                        boolean present = false;
                        for (int step = first + 1; step < last; step++) {
                            if ((along ? nodes[line][step] : nodes[step][line]) != null) {
                                present = true;
                                break;
                            }
                        }
                        if (present) continue;
                        Edge bridge = viaduct(start, end, startX, startZ,
                                mix(seed ^ site.seed() ^ start.id() * 479L ^ end.id()), probe);
                        // A viaduct is dropped if any of its pieces overlaps a piece of an edge
                        // already accepted, including earlier viaducts.
                        if (bridge != null && edges.stream().noneMatch(existing -> overlaps(existing, bridge))) {
                            edges.add(bridge);
                            bridges++;
                        }
                    }
                }
            }
        }

        // A lot is usable only when every side has a complete local circulation
        // edge.
        ArrayList<Lot> eligible = new ArrayList<>();
        // Lots whose north junctions failed are null and are skipped here without another
        // rejection count.
        for (int row = 0; row < cells; row++) for (int col = 0; col < cells; col++) {
            if (lots[row][col] == null) continue;
            if (horizontal[row][col] == null || horizontal[row + 1][col] == null
                    || vertical[row][col] == null || vertical[row][col + 1] == null) {
                probe.reject("lot-incomplete-streets");
                continue;
            }
            // A lot whose front street is a bridge is rejected.
            if (horizontal[row][col].pieces().stream()
                    .anyMatch(piece -> piece.kind() == LostCityPlan.Kind.BRIDGE)) {
                probe.reject("lot-front-bridge-rail");
                continue;
            }
            eligible.add(lots[row][col]);
        }
        // Returns null when no eligible lot lies in any connected set of junctions.
        return connected(startX, startZ, mix(seed ^ site.seed()), nodes, edges, eligible, cells);
    }

    private static Footprint certify(int x, int z, int width, int depth, int minFloor,
                                     int maxFloor, int requiredAir, Probe probe) {
        // Every column is read before grading, so one unbuildable column rejects the whole
        // footprint.
        ArrayList<Integer> tops = new ArrayList<>();
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        for (int dz = 0; dz < depth; dz++) for (int dx = 0; dx < width; dx++) {
            Ground g = probe.at(x + dx, z + dz);
            if (!land(g)) { probe.reject("footprint-support"); return null; }
            low = Math.min(low, g.top());
            high = Math.max(high, g.top());
            tops.add(g.top());
        }
        // floorMin keeps cuts into the highest ground within MAX_CUT; floorMax allows at most
        // MAX_CUT + 3 blocks of fill above the lowest ground.
        int floorMin = Math.max(minFloor, high - MAX_CUT);
        int floorMax = Math.min(maxFloor, low + MAX_CUT + 3);
        if (floorMin > floorMax) { probe.reject("footprint-grade"); return null; }
        tops.sort(Integer::compareTo);
        // The floor is the median ground height clamped to the allowed range; for tops 170..178
        // with median 174 and minFloor 176, the range is 176..179 and the floor is 176.
        int floor = Math.clamp(tops.get(tops.size() / 2), floorMin, floorMax);
        // The foundation reaches one block below the lowest ground; in the example above it is 176
        // - 170 + 1 = 7, ending at y 169.
        int foundation = Math.max(2, floor - low + 1);
        // Each column must be solid from its top down to the foundation base.
        if (!solidTo(x, z, width, depth, floor - foundation, probe)) {
            probe.reject("footprint-rock");
            return null;
        }
        // The protected-block test spans from the foundation base up to requiredAir blocks above
        // the floor, so taller clearance costs proportionally more volume checks.
        if (!unprotected(x, floor - foundation, z, x + width - 1,
                floor + requiredAir, z + depth - 1, probe)) {
            probe.reject("footprint-protected");
            return null;
        }
        return new Footprint(floor, foundation);
    }

    private static Edge shortRoad(Node a, Node b, int desiredFloor, long seed, Probe probe) {
        // Both junction floors must lie within MAX_CUT + 1 of the street's middle height.
        if (Math.abs(a.floor() - desiredFloor) > MAX_CUT + 1
                || Math.abs(b.floor() - desiredFloor) > MAX_CUT + 1) {
            probe.reject("street-grade");
            return null;
        }
        // Junctions on one row share z, so an equal z means a west-east street.
        boolean horizontal = a.z() == b.z();
        // The street starts three blocks past the first junction centre, just after its 5x5 pad,
        // and covers the 17 columns up to the next pad.
        int x = a.x() + (horizontal ? 3 : -2);
        int z = a.z() + (horizontal ? -2 : 3);
        int width = horizontal ? 17 : 5;
        int depth = horizontal ? 5 : 17;
        // Stores the deck height of each street column, row-major by width; the Parcel carries it
        // as its per-column heights.
        int[] columns = new int[width * depth];
        // Deepest foundation needed under any dry column, starting at the minimum of 2.
        int maxStationFoundation = 2;
        // Counts consecutive steps where some column's ground lies more than three blocks under
        // the deck; a run of four or more allows a bridge deck.
        int continuousBridgeRun = 0;
        int longestBridgeRun = 0;
        boolean carFloorExists = true;
        // Steps 3..19 are offsets from the first junction centre, matching streetY's ramp and the
        // 17 columns of the parcel.
        for (int step = 3; step <= 19; step++) {
            int floor = streetY(a.floor(), desiredFloor, b.floor(), step);
            boolean outsideRoadShell = false;
            for (int across = 0; across < 5; across++) {
                int bx = horizontal ? step - 3 : across;
                int bz = horizontal ? across : step - 3;
                int columnX = x + bx;
                int columnZ = z + bz;
                Ground terrain = probe.at(columnX, columnZ);
                // Ground more than MAX_CUT above the deck would need too deep a cut, so the street
                // is rejected outright.
                if (terrain == INVALID || terrain.top() > floor + MAX_CUT) {
                    probe.reject("street-cut");
                    return null;
                }
                // Water, protected or shallow ground, or a drop of more than nine blocks, rules
                // out a solid street but may still allow a bridge.
                if (!land(terrain) || terrain.top() < floor - 9) {
                    carFloorExists = false;
                }
                if (terrain.top() < floor - 3) outsideRoadShell = true;
                // For example deck 190 over dry ground at 182 needs a foundation of 9.
                if (terrain.dry()) {
                    maxStationFoundation = Math.max(maxStationFoundation, floor - terrain.top() + 1);
                }
                columns[bz * width + bx] = floor;
                // Checks nine blocks from the deck up for protected blocks.
                if (!unprotected(columnX, floor, columnZ, columnX, floor + 8, columnZ, probe)) {
                    probe.reject("street-water");
                    return null;
                }
            }
            continuousBridgeRun = outsideRoadShell ? continuousBridgeRun + 1 : 0;
            longestBridgeRun = Math.max(longestBridgeRun, continuousBridgeRun);
        }
        // Foundations deeper than 10 disqualify a solid street; otherwise each column must be
        // solid from its top down to the common foundation base and have no protected blocks
        // between that base and the deck.
        if (!carFloorExists || maxStationFoundation > 10) {
            carFloorExists = false;
        } else {
            for (int dz = 0; dz < depth; dz++) for (int dx = 0; dx < width; dx++) {
                int floor = columns[dz * width + dx];
                Ground terrain = probe.at(x + dx, z + dz);
                // For example deck 190, foundation 5 and ground top 188 give 188 - 185 + 1 = 4
                // blocks of solid ground needed.
                int supportedColumnFoundation = terrain.top()
                        - (floor - maxStationFoundation) + 1;
                if (supportedColumnFoundation > terrain.solidDepth()
                        || !unprotected(x + dx, floor - maxStationFoundation,
                        z + dz, x + dx, floor - 1, z + dz, probe)) {
                    carFloorExists = false;
                }
            }
        }
        // A street that cannot stand on the ground becomes a bridge only over a gap at least four
        // steps long; a shorter gap rejects it.
        if (!carFloorExists && longestBridgeRun < 4) {
            probe.reject("street-foundation");
            return null;
        }
        // Bridges carry no foundation; streets carry the common foundation depth.
        LostCityPlan.Kind kind = carFloorExists ? LostCityPlan.Kind.STREET : LostCityPlan.Kind.BRIDGE;
        return new Edge(a.id(), b.id(), List.of(new LostCityPlan.Parcel(kind, x, z,
                width, depth, desiredFloor, 0, 0, seed,
                carFloorExists ? maxStationFoundation : 0, columns)), List.of());
    }

    /**
     * This ramps from the west height to the desired height over steps 3..10, holds it through 12,
     * and ramps to the east height by step 19.
     */
    private static int streetY(int west, int desired, int east, int step) {
        if (step <= 3) return west;
        if (step < 10) return west + Math.round((desired - west) * ((step - 3) / 7.0F));
        if (step <= 12) return desired;
        if (step < 19) return desired + Math.round((east - desired) * ((step - 12) / 7.0F));
        return east;
    }

    private static Edge viaduct(Node a, Node b, int startX, int startZ, long seed, Probe probe) {
        // The two junction floors may differ by at most MAX_CUT.
        if (Math.abs(a.floor() - b.floor()) > MAX_CUT) {
            probe.reject("viaduct-grade");
            return null;
        }
        boolean horizontal = a.z() == b.z();
        // Distance between junction centres along the line; with one missing junction it is 44.
        int distance = horizontal ? b.x() - a.x() : b.z() - a.z();
        // The deck holds the average floor of the two ends between its ramps.
        int centre = (a.floor() + b.floor()) / 2;
        int continuousBridgeRun = 0;
        int longestBridgeRun = 0;
        // Covers the columns between the two junction pads, the same span that the segments below
        // cover.
        for (int step = 3; step <= distance - 3; step++) {
            int floor = bridgeY(a.floor(), centre, b.floor(), step, distance);
            boolean outsideRoadShell = false;
            for (int across = -2; across <= 2; across++) {
                int x = a.x() + (horizontal ? step : across);
                int z = a.z() + (horizontal ? across : step);
                Ground terrain = probe.at(x, z);
                if (terrain == INVALID || terrain.top() > floor + MAX_CUT) {
                    probe.reject("viaduct-cut");
                    return null;
                }
                // As in shortRoad, a column more than three blocks under the deck marks a gap
                // step.
                if (terrain.top() < floor - 3) outsideRoadShell = true;
                if (!unprotected(x, floor, z, x, floor + 8, z, probe)) {
                    probe.reject("viaduct-water");
                    return null;
                }
            }
            continuousBridgeRun = outsideRoadShell ? continuousBridgeRun + 1 : 0;
            longestBridgeRun = Math.max(longestBridgeRun, continuousBridgeRun);
        }
        // A viaduct must cross a real gap of at least four steps; otherwise it is rejected.
        if (longestBridgeRun < 4) {
            probe.reject("viaduct-no-gap");
            return null;
        }
        // Piers are placed from the start end toward the far end so no unsupported span exceeds 24
        // blocks.
        ArrayList<Support> supports = new ArrayList<>();
        // Supports are measured as offsets from the first junction centre; the first pad counts as
        // a support at offset 2.
        int lastSupport = 2;
        // For distance 44, 44 - 2 - 2 = 40 exceeds 24, so one pier is sought near offset 22; with
        // a pier there, 20 blocks remain and the loop ends.
        while (distance - 2 - lastSupport > 24) {
            int next = -1;
            // Tries the target offset first, then alternately before and after it, up to four
            // blocks away.
            for (int delta : new int[]{0, -1, 1, -2, 2, -3, 3, -4, 4}) {
                // Targets 20 blocks past the last support, but no closer than 12 blocks to the far
                // end.
                int candidate = Math.min(lastSupport + 20, distance - 12) + delta;
                // Offsets must keep 12 blocks from either end, move forward and keep the span at
                // most 24.
                if (candidate < 12 || candidate > distance - 12
                        || candidate <= lastSupport || candidate - lastSupport > 24) continue;
                int x = a.x() + (horizontal ? candidate : 0);
                int z = a.z() + (horizontal ? 0 : candidate);
                // Natural ground just below the deck needs no built pier.
                if (naturalPier(x, z, centre, probe)) {
                    next = candidate;
                    break;
                }
                // The pier stands on the viaduct's centre line, across offset 0.
                Support support = pier(startX, startZ, x, z, centre,
                        mix(seed ^ candidate), probe);
                if (support != null) {
                    supports.add(support);
                    next = candidate;
                    break;
                }
            }
            // If none of the nine offsets can hold a pier, the viaduct is rejected.
            if (next < 0) { probe.reject("viaduct-pier"); return null; }
            lastSupport = next;
        }
        ArrayList<LostCityPlan.Parcel> segments = new ArrayList<>();
        // Columns from offset 3 through distance - 3 make distance - 5 blocks of deck.
        int length = distance - 5;
        // Splits the deck into the fewest pieces of at most 24 blocks; for distance 44 the 39
        // blocks become two pieces.
        int count = (length + 23) / 24;
        int cursor = 0;
        for (int i = 0; i < count; i++) {
            // Spreads the remainder so earlier pieces get the extra block; 39 blocks in two pieces
            // gives 20 then 19.
            int segment = (length - cursor + count - i - 1) / (count - i);
            int x = a.x() + (horizontal ? cursor + 3 : -2);
            int z = a.z() + (horizontal ? -2 : cursor + 3);
            int width = horizontal ? segment : 5;
            int depth = horizontal ? 5 : segment;
            int[] columns = new int[width * depth];
            for (int dz = 0; dz < depth; dz++) for (int dx = 0; dx < width; dx++) {
                int step = cursor + 3 + (horizontal ? dx : dz);
                columns[dz * width + dx] = bridgeY(a.floor(), centre, b.floor(), step, distance);
            }
            // Each piece stores per-column heights from bridgeY and the centre height as its base
            // floor, with no foundation.
            segments.add(new LostCityPlan.Parcel(LostCityPlan.Kind.BRIDGE,
                    x, z, width, depth, centre, 0, 0, mix(seed ^ i), 0, columns));
            cursor += segment;
        }
        return new Edge(a.id(), b.id(), segments, supports);
    }

    /**
     * Same ramps as streetY, but the level centre stretches to distance - 10, so the ramps stay
     * seven blocks long for any span; for west 180, centre 184, distance 44, step 6 gives 182.
     */
    private static int bridgeY(int west, int centre, int east, int step, int distance) {
        if (step <= 3) return west;
        if (step < 10) return west + Math.round((centre - west) * ((step - 3) / 7.0F));
        if (step <= distance - 10) return centre;
        if (step < distance - 3) {
            return centre + Math.round((east - centre) * ((step - (distance - 10)) / 7.0F));
        }
        return east;
    }

    private static Town connected(int startX, int startZ, long seed, Node[][] nodes,
                                  List<Edge> edges, List<Lot> candidates, int cells) {
        // Each edge is listed under both ends so the search can walk in either direction.
        Map<Integer, List<Edge>> adjacency = new HashMap<>();
        for (Edge edge : edges) {
            adjacency.computeIfAbsent(edge.a(), ignored -> new ArrayList<>()).add(edge);
            adjacency.computeIfAbsent(edge.b(), ignored -> new ArrayList<>()).add(edge);
        }
        // Shared across starts, so each junction joins exactly one component and no component is
        // searched twice.
        Set<Integer> assigned = new HashSet<>();
        Town best = null;
        // Components are grown breadth-first from edge endpoints; junctions with no edge form no
        // component.
        for (Edge start : edges) {
            if (!assigned.add(start.a())) continue;
            Set<Integer> component = new HashSet<>();
            component.add(start.a());
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(start.a());
            while (!queue.isEmpty()) {
                int id = queue.removeFirst();
                for (Edge edge : adjacency.getOrDefault(id, List.of())) {
                    int next = edge.a() == id ? edge.b() : edge.a();
                    if (assigned.add(next)) {
                        component.add(next);
                        queue.addLast(next);
                    }
                }
            }
            // A lot belongs to a component when its north-west junction does.
            List<Lot> retained = candidates.stream()
                    .filter(lot -> component.contains(node(lot.col(), lot.row(), cells))).toList();
            // Ties keep the earlier component, since only a strictly larger lot count replaces it.
            if (!retained.isEmpty() && (best == null || retained.size() > best.lots().size())) {
                ArrayList<Node> retainedNodes = new ArrayList<>();
                for (Node[] row : nodes) for (Node node : row) {
                    if (node != null && component.contains(node.id())) retainedNodes.add(node);
                }
                // The town keeps only junctions and edges inside the component; edges with one end
                // outside are excluded.
                best = new Town(startX, startZ, seed, retainedNodes,
                        edges.stream().filter(edge -> component.contains(edge.a())
                                && component.contains(edge.b())).toList(), retained);
            }
        }
        return best;
    }

    private static List<LostCityPlan.Parcel> assign(long seed, List<Lot> lots) {
        // Starts with all kinds unset; each assign call fills at most one lot.
        LostCityPlan.Kind[] kinds = new LostCityPlan.Kind[lots.size()];
        // About three fifths of the lots, rounded up, get buildings; 4 lots give 3 slots, 1 lot
        // gives 1.
        int buildingSlots = Math.max(1, (lots.size() * 3 + 4) / 5);
        // Seed-chosen starting index into BUILDINGS.
        int keystone = (int) Long.remainderUnsigned(mix(seed ^ 0x15b017dL), BUILDINGS.length);
        for (int i = 0; i < buildingSlots; i++) {
            // Slot 0 of each six is an apartment; slots 1..5 walk BUILDINGS from the keystone, for
            // example keystone 3 gives BARRACKS then HALL.
            int sequence = i % 6;
            LostCityPlan.Kind kind = sequence == 0 ? LostCityPlan.Kind.APARTMENT
                    : BUILDINGS[(keystone + sequence - 1) % BUILDINGS.length];
            assign(kind, false, lots, kinds);
        }
        // A single plaza is added when lots remain after the buildings.
        if (buildingSlots < lots.size()) assign(LostCityPlan.Kind.PLAZA, false, lots, kinds);
        // Public spaces then fill remaining lots, one of each kind at most, starting from a
        // seed-chosen index.
        int publicStart = (int) Long.remainderUnsigned(mix(seed ^ 0x15a2c4L), PUBLIC_SPACES.length);
        for (int i = 0; i < PUBLIC_SPACES.length; i++) {
            LostCityPlan.Kind kind = PUBLIC_SPACES[(publicStart + i) % PUBLIC_SPACES.length];
            assign(kind, kind == LostCityPlan.Kind.POOL || kind == LostCityPlan.Kind.EXCAVATION,
                    lots, kinds);
        }
        ArrayList<LostCityPlan.Parcel> parcels = new ArrayList<>();
        for (int i = 0; i < lots.size(); i++) {
            Lot lot = lots.get(i);
            // Lots left over after every kind was offered become parks.
            if (kinds[i] == null) kinds[i] = LostCityPlan.Kind.PARK;
            LostCityPlan.Kind kind = kinds[i];
            // Apartments and hotels get 3 to 5 floors from the lot seed; other buildings and
            // market or parking get fixed counts; open spaces get none.
            int buildingFloors = switch (kind) {
                case APARTMENT, HOTEL -> 3 + (int) Long.remainderUnsigned(lot.seed(), 3);
                case LIBRARY, RESTAURANT, BARRACKS, HALL -> 2;
                case PARKING, MARKET -> 1;
                default -> 0;
            };
            // Pools, parking and excavations on deep lots dig eight blocks down instead of using
            // the lot's own foundation.
            int cutFoundation = lot.deep() && (kind == LostCityPlan.Kind.POOL
                    || kind == LostCityPlan.Kind.PARKING
                    || kind == LostCityPlan.Kind.EXCAVATION)
                    ? 8 : lot.foundation();
            parcels.add(new LostCityPlan.Parcel(kind, lot.x(), lot.z(), 17, 17,
                    lot.floor(), buildingFloors, 0, lot.seed(), cutFoundation, new int[0]));
        }
        return parcels;
    }

    private static void assign(LostCityPlan.Kind kind, boolean requireDeep,
                               List<Lot> lots, LostCityPlan.Kind[] kinds) {
        // Index of the chosen free lot, or -1 when none qualifies.
        int best = -1;
        for (int i = 0; i < lots.size(); i++) {
            Lot lot = lots.get(i);
            // Lots already given a kind are skipped, and a kind that needs depth skips shallow
            // lots.
            if (kinds[i] != null || requireDeep && !lot.deep()) continue;
            // Parking needs a deep lot or a foundation shallower than eight blocks.
            if (kind == LostCityPlan.Kind.PARKING && !lot.deep()
                    && lot.foundation() >= 8) continue;
            // Ordinary kinds prefer shallow lots; parking prefers deep ones.
            if (best < 0
                    || !requireDeep && kind != LostCityPlan.Kind.PARKING
                    && lots.get(best).deep() && !lot.deep()
                    || kind == LostCityPlan.Kind.PARKING && !lots.get(best).deep() && lot.deep()) {
                best = i;
            }
        }
        // When nothing qualifies the kind is simply not placed.
        if (best >= 0) kinds[best] = kind;
    }

    /**
     * True when any piece of one edge shares columns with any piece of the other, using each
     * Parcel's minimum and maximum x and z.
     */
    private static boolean overlaps(Edge a, Edge b) {
        for (LostCityPlan.Parcel one : a.pieces()) for (LostCityPlan.Parcel two : b.pieces()) {
            if (one.minX() <= two.maxX() && one.maxX() >= two.minX()
                    && one.minZ() <= two.maxZ() && one.maxZ() >= two.minZ()) return true;
        }
        return false;
    }

    /**
     * Natural support needs a 3x3 of dry ground at least four blocks deep, whose top is within one
     * block of the deck, with the two blocks just under the deck unprotected.
     */
    private static boolean naturalPier(int x, int z, int centre, Probe probe) {
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            Ground g = probe.at(x + dx, z + dz);
            if (!g.dry() || g.solidDepth() < 4
                    || g.top() < centre - 1 || g.top() > centre + 1) return false;
        }
        return unprotected(x - 1, centre - 2, z - 1, x + 1, centre - 1, z + 1, probe);
    }

    private static Support pier(int startX, int startZ, int centreX, int centreZ, int deck,
                                long seed, Probe probe) {
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int z = -1; z <= 1; z++) for (int x = -1; x <= 1; x++) {
            Ground g = probe.at(centreX + x, centreZ + z);
            // Each of the nine columns must be dry, at least four blocks deep, and lie 2 to 15
            // blocks under the deck, so the finished support stays within the 16-block height
            // Support accepts.
            if (!g.dry() || g.solidDepth() < 4 || g.top() < deck - 15 || g.top() > deck - 2) {
                return null;
            }
            minY = Math.min(minY, g.top());
            maxY = Math.max(maxY, g.top());
        }
        // The footing must be nearly flat, within 2 blocks, solid two blocks below its lowest top,
        // and free of protected blocks from there up to the deck.
        if (maxY - minY > 2 || !solidTo(centreX - 1, centreZ - 1, 3, 3, minY - 2, probe)
                || !unprotected(centreX - 1, minY - 2, centreZ - 1,
                centreX + 1, deck - 1, centreZ + 1, probe)) {
            return null;
        }
        // The pier runs from one block below the lowest ground up to the block under the deck.
        return new Support(startX, startZ, centreX - 1, minY - 1, centreZ - 1,
                centreX + 1, deck - 1, centreZ + 1, seed);
    }

    /**
     * Buildable ground: dry, not protected, at least four blocks of solid depth and at least 166
     * high.
     */
    private static boolean land(Ground ground) {
        return ground.dry() && !ground.protectedTerrain()
                && ground.solidDepth() >= 4 && ground.top() >= 166;
    }

    /**
     * Tests that every column is dry and solid from its top down to the given y, inclusive.
     */
    private static boolean solidTo(int x, int z, int width, int depth, int foundation, Probe probe) {
        for (int dz = 0; dz < depth; dz++) for (int dx = 0; dx < width; dx++) {
            Ground g = probe.at(x + dx, z + dz);
            // Ground below the target level or too shallow for it fails; for example top 180 down
            // to 174 needs a solid depth of 7.
            if (!g.dry() || g.top() < foundation
                    || g.top() - foundation + 1 > g.solidDepth()) return false;
        }
        return true;
    }

    /**
     * Lowest ground top over the rectangle; the caller compares it with floor - 1 to find deep
     * lots.
     */
    private static int minTop(int x, int z, int width, int depth, Probe probe) {
        int result = Integer.MAX_VALUE;
        for (int dz = 0; dz < depth; dz++) for (int dx = 0; dx < width; dx++) {
            result = Math.min(result, probe.at(x + dx, z + dz).top());
        }
        return result;
    }

    /**
     * Walks the box inclusively and stops at the first protected block; each block tested costs
     * one volume check, or counts as protected when outside the island.
     */
    private static boolean unprotected(int x0, int y0, int z0, int x1, int y1, int z1, Probe probe) {
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) for (int y = y0; y <= y1; y++) {
            if (probe.protectedAt(x, y, z)) return false;
        }
        return true;
    }

    /**
     * Row-major junction id over a grid with cells + 1 junctions per row.
     */
    private static int node(int col, int row, int cells) { return row * (cells + 1) + col; }
    /**
     * Packs x into the high 32 bits and z into the low 32 bits, so distinct columns get distinct
     * cache keys.
     */
    private static long key(int x, int z) { return (long) x << 32 ^ (z & 0xffff_ffffL); }
    /**
     * Keeps the top 53 bits of the value and scales them into [0, 1).
     */
    private static double unit(long value) { return (value >>> 11) * 0x1p-53; }
    /**
     * Bit mixer: alternating xor-shifts and multiplications spread each input bit across the whole
     * result, so nearby seeds give unrelated values.
     */
    private static long mix(long value) {
        value = (value ^ value >>> 30) * -4658895280553007687L;
        value = (value ^ value >>> 27) * -7723592293110705685L;
        return value ^ value >>> 31;
    }

    /**
     * Certified floor height and foundation depth of a footprint.
     */
    private record Footprint(int floor, int foundation) {}
    /**
     * Ranked site: corner x and z, count of passing lots or samples, height spread, and seed.
     */
    private record Candidate(int x, int z, int score, int spread, long seed) {}
    /**
     * Certified junction: grid id, centre column, floor and its 5x5 street parcel.
     */
    private record Node(int id, int x, int z, int floor, LostCityPlan.Parcel parcel) {}
    /**
     * Certified 17x17 lot: grid position, north-west corner, floor, foundation depth, whether it
     * can take an eight-block dig, and its seed.
     */
    private record Lot(int row, int col, int x, int z, int floor, int foundation,
                       boolean deep, long seed) {}
    /**
     * Connection between two junction ids with its parcels and any piers it needs.
     */
    private record Edge(int a, int b, List<LostCityPlan.Parcel> pieces, List<Support> supports) {}
    /**
     * Kept component of a built grid: its start chunk, seed, junctions, edges and eligible lots.
     */
    private record Town(int startX, int startZ, long seed, List<Node> nodes,
                        List<Edge> edges, List<Lot> lots) {}

    /**
     * Sentinel for columns off the island disc or not owned; callers compare it by identity.
     */
    private static final Ground INVALID = new Ground(0, 0, false, true);

    /**
     * Unchecked signal that a Probe limit was reached; plan() and reserve() catch it.
     */
    private static final class BudgetExceeded extends RuntimeException {}

    /** Cached, budgeted terrain access limited to the island disc and owned columns. */
    private static final class Probe {
        /**
         * Terrain being queried; null is rejected in the constructor.
         */
        final Terrain terrain;
        final int centerX;
        final int centerZ;
        /**
         * Usable radius, six blocks inside the island edge; diameter 512 gives 250.
         */
        final double radius;
        /**
         * Ground cache keyed by key(x, z); its size is the column count checked against
         * columnLimit.
         */
        final Map<Long, Ground> columns = new HashMap<>();
        /**
         * Rejection reason counts, sorted by name for the diagnostic log.
         */
        final Map<String, Integer> rejections = new TreeMap<>();
        /**
         * Running count of block queries, shared by protectedAt and solidAt.
         */
        int volumeChecks;
        /**
         * plan() adjusts these limits between stages; the counts they bound are never reset.
         */
        int columnLimit = MAX_COLUMNS;
        int volumeLimit = MAX_VOLUME_CHECKS;

        Probe(Terrain terrain, int centerX, int centerZ, int diameter) {
            this.terrain = Objects.requireNonNull(terrain);
            this.centerX = centerX;
            this.centerZ = centerZ;
            radius = diameter / 2.0 - 6.0;
        }
        Ground at(int x, int z) {
            // Off-island and unowned columns are answered before the cache, so they are never
            // stored and cost no budget.
            if (Math.hypot((double) x - centerX, (double) z - centerZ) > radius || !terrain.owns(x, z)) {
                return INVALID;
            }
            long key = key(x, z);
            Ground cached = columns.get(key);
            if (cached != null) return cached;
            // Cache hits stay free; only a new column past the limit throws.
            if (columns.size() >= columnLimit) throw new BudgetExceeded();
            Ground ground = Objects.requireNonNull(terrain.ground(x, z));
            columns.put(key, ground);
            return ground;
        }
        /**
         * Blocks off the island or outside y 0..383 count as protected, so checks touching them
         * fail.
         */
        boolean protectedAt(int x, int y, int z) {
            if (at(x, z) == INVALID || y < 0 || y >= 384) return true;
            if (volumeChecks >= volumeLimit) throw new BudgetExceeded();
            volumeChecks++;
            return terrain.protectedAt(x, y, z);
        }
        /**
         * Blocks off the island or outside y 0..383 count as not solid.
         */
        boolean solidAt(int x, int y, int z) {
            if (at(x, z) == INVALID || y < 0 || y >= 384) return false;
            if (volumeChecks >= volumeLimit) throw new BudgetExceeded();
            volumeChecks++;
            return terrain.solid(x, y, z);
        }
        /**
         * Adds one to the count for the reason, starting new reasons at 1.
         */
        void reject(String reason) { rejections.merge(reason, 1, Integer::sum); }
    }
}
