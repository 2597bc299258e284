/*
 * Plans a compact lost-city district on a round island. It picks a square grid of 1 to 4 cells per
 * side and scores up to 16 candidate grid positions by sampling the ground. It then builds a town
 * at each of up to the four best positions and keeps the one with the most usable lots. A town has
 * 5x5 junction squares at grid corners and 17x17 lots between them, graded street strips that
 * become bridge decks over gaps, up to four viaducts with piers, and only the connected network
 * serving the most lots. All ground and volume queries go through one Probe per plan call, which
 * caches columns, tallies rejection reasons and throws when its budget runs out; plan catches that
 * and keeps the best town found so far.
 */
package fr.ixrerix.sanctuary.worldgen.city;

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
 * Holds no state between calls: each plan call creates its own Probe, so caches and counters start
 * empty every time.
 */
public final class LostCityPlanner15 {
    /**
     * Callbacks the planner queries. Within one plan call, the ground of an owned in-radius column
     * is requested at most once because Probe caches it; protectedAt is asked block by block and
     * counts against the volume budget.
     */
    public interface Terrain {
        LostCityPlanner.Ground ground(int x, int z);

        boolean solid(int x, int y, int z);

        boolean protectedAt(int x, int y, int z);

        boolean owns(int x, int z);
    }

    /**
     * A 3x3 pier column under a viaduct, in block coordinates with inclusive bounds, tied to the
     * chunk where its district starts.
     */
    public record Support(
        int startChunkX,
        int startChunkZ,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ,
        long seed
    ) {
        public Support {
            // These checks match what pier() builds: x and z span 3 blocks, and the height (floor
            // minus lowest ground, at most 15) stays below 16 layers. The >> 4 turns a block
            // coordinate into its chunk, which must lie within 7 chunks of the start chunk on each
            // axis.
            if (maxX - minX != 2 || maxZ - minZ != 2 || minY < 1 || maxY > 382 || maxY < minY || maxY - minY >= 16
                || Math.abs((minX >> 4) - startChunkX) > 7 || Math.abs((maxX >> 4) - startChunkX) > 7
                || Math.abs((minZ >> 4) - startChunkZ) > 7 || Math.abs((maxZ >> 4) - startChunkZ) > 7)
                throw new IllegalArgumentException("Invalid generation-15 viaduct support");
        }
    }

    public record Result(LostCityPlan surface, List<Support> supports, int columns, int volumeChecks) {
        public Result {
            Objects.requireNonNull(surface);
            supports = List.copyOf(supports);
            // Probe throws before either counter can pass its maximum, so counts from a real plan
            // always pass this check.
            if (columns < 0 || columns > LostCityPlanner15.MAX_COLUMNS
                || volumeChecks < 0 || volumeChecks > LostCityPlanner15.MAX_VOLUME_CHECKS)
                throw new IllegalArgumentException("Invalid generation-15 planning budget");
        }
    }

    /**
     * Caps on distinct ground columns cached and on per-block protection queries for one plan
     * call.
     */
    public static final int MAX_COLUMNS = 16000;
    public static final int MAX_VOLUME_CHECKS = 900_000;
    /**
     * Largest floor difference allowed between the two ends of a viaduct.
     */
    public static final int MAX_CUT = 6;

    /**
     * Grid pitch: a 5-block junction square plus a 17-block lot. With a corner at x, the junction
     * covers x-2..x+2, the lot x+3..x+19, and the next junction x+20..x+24 around x+22.
     */
    private static final int CELL = 22;
    private static final int LOT = 17;
    private static final int MIN_FLOOR = 176;
    /**
     * Shared sentinel for columns outside the island circle or not owned by the terrain; callers
     * compare it by reference.
     */
    private static final LostCityPlanner.Ground INVALID = new LostCityPlanner.Ground(0, 0, false, true);
    /**
     * Rotated by a seed-derived offset in assign so that districts differ in which buildings come
     * first.
     */
    private static final LostCityPlan.Kind[] BUILDINGS = new LostCityPlan.Kind[]{
        LostCityPlan.Kind.HOTEL,
        LostCityPlan.Kind.LIBRARY,
        LostCityPlan.Kind.RESTAURANT,
        LostCityPlan.Kind.BARRACKS,
        LostCityPlan.Kind.HALL
    };
    private static final LostCityPlan.Kind[] PUBLIC_SPACES = new LostCityPlan.Kind[]{
        LostCityPlan.Kind.POOL,
        LostCityPlan.Kind.PARKING,
        LostCityPlan.Kind.EXCAVATION,
        LostCityPlan.Kind.MARKET,
        LostCityPlan.Kind.PARK_GARDEN,
        LostCityPlan.Kind.PARK_PLAYGROUND,
        LostCityPlan.Kind.PARK_MEMORIAL,
        LostCityPlan.Kind.PARK
    };

    private LostCityPlanner15() {
    }

    public static Result plan(long seed, int centerX, int centerZ, int diameter, boolean origin, Terrain terrain) {
        // cells is the grid size per side: the origin island always gets 3, and other islands get
        // 1 to 4 as the diameter grows (for example 300 gives 3).
        if (diameter < 64 || diameter > 1024) throw new IllegalArgumentException("Unsupported city island size");

        int cells = origin ? 3 : diameter < 128 ? 1 : diameter < 256 ? 2 : diameter < 512 ? 3 : 4;
        Probe probe = new Probe(terrain, centerX, centerZ, diameter);
        Town best = null;
        List<Integer> accepted = new ArrayList<>();

        try {
            List<Candidate> candidates = candidates(seed, centerX, centerZ, diameter, origin, cells, probe);
            // Only the four best-ranked candidates are built, because building is the costly part
            // of the budget.
            for (int i = 0; i < Math.min(4, candidates.size()); ++i) {
                Town town = build(seed, candidates.get(i), cells, probe);
                // accepted records each attempt's lot count, with 0 for a failed build; it is used
                // only in the diagnostic log.
                accepted.add(town == null ? 0 : town.lots().size());
                // A strictly larger lot count is needed to replace the best, so ties keep the
                // higher-ranked candidate.
                if (town != null && (best == null || town.lots().size() > best.lots().size())) best = town;
                // Stops once a town is full or nearly full: for cells=3 that means 8 of 9 lots,
                // and for cells=1 the single lot.
                if (best != null && best.lots().size() >= Math.max(1, cells * cells - 1)) break;
            }
        } catch (BudgetExceeded exhausted) {
            probe.reject("budget");
        }

        // Towns below this lot count give an empty plan and no supports.
        int minimum = origin ? 3 : cells == 1 ? 1 : 2;
        LostCityPlan surface = LostCityPlan.EMPTY;
        List<Support> supports = List.of();
        if (best != null && best.lots().size() >= minimum) {
            // Parcels are gathered as junction squares, then street, bridge and viaduct pieces,
            // then the assigned lots.
            ArrayList<LostCityPlan.Parcel> pieces = new ArrayList<>();
            best.nodes().forEach(n -> pieces.add(n.parcel()));
            best.edges().forEach(e -> pieces.addAll(e.pieces()));
            pieces.addAll(assign(seed, best.lots()));
            surface = new LostCityPlan(List.of(new LostCityPlan.District(
                best.startX(), best.startZ(), best.seed(), pieces
            )));
            supports = best.edges().stream().flatMap(e -> e.supports().stream()).toList();
        }
        // When the surface is empty, best may be null, so the lot count in the log takes the
        // ternary path and does not dereference it.
        if (Boolean.getBoolean("sanctuary.test.lostCity")
            || Boolean.getBoolean("sanctuary.test.lostCity15")
            || Boolean.getBoolean("sanctuary.city.plannerDiagnostics")) {
            System.getLogger(LostCityPlanner15.class.getName()).log(System.Logger.Level.INFO,
                "Lost City15 compact district seed=" + seed
                    + " origin=" + origin + " diameter=" + diameter
                    + " lots=" + (surface.isEmpty() ? 0 : best.lots().size())
                    + " candidates=" + accepted
                    + " piers=" + supports.size()
                    + " columns=" + probe.columns.size()
                    + " volumeChecks=" + probe.volumeChecks
                    + " rejected=" + probe.rejections);
        }
        return new Result(surface, supports, probe.columns.size(), probe.volumeChecks);
    }

    /**
     * spread is the summed height range of the passing cells, used to break score ties; seed is
     * the candidate's own salt, mixed into every later seed for this site.
     */
    private record Candidate(int x, int z, int score, int spread, long seed) {
    }

    private record Footprint(int floor, int foundation) {
    }

    /**
     * id comes from node(), so lots and edges can refer to junctions by grid position.
     */
    private record Node(int id, int x, int z, int floor, LostCityPlan.Parcel parcel) {
    }

    /**
     * row and col locate the lot's north-west junction; deep marks lots with extra rock and clear
     * volume 8 blocks below the floor.
     */
    private record Lot(int row, int col, int x, int z, int floor, int foundation, boolean deep, long seed) {
    }

    /**
     * a and b are junction ids; supports is empty except on viaducts that needed built piers.
     */
    private record Edge(int a, int b, List<LostCityPlan.Parcel> pieces, List<Support> supports) {
    }

    private record Town(int startX, int startZ, long seed, List<Node> nodes, List<Edge> edges, List<Lot> lots) {
    }

    /**
     * Thrown by Probe to abort planning once a budget is spent.
     */
    private static final class BudgetExceeded extends RuntimeException {
    }

    private static final class Probe {
        final Terrain terrain;
        final int centerX;
        final int centerZ;
        final double radius;
        final Map<Long, LostCityPlanner.Ground> columns = new HashMap<>();
        /**
         * A TreeMap keeps the logged rejection reasons in sorted order.
         */
        final Map<String, Integer> rejections = new TreeMap<>();
        int volumeChecks;

        Probe(Terrain terrain, int centerX, int centerZ, int diameter) {
            this.terrain = Objects.requireNonNull(terrain);
            this.centerX = centerX;
            this.centerZ = centerZ;
            // Keeps a 6-block margin inside the island edge: a diameter of 128 gives a usable
            // radius of 58.
            radius = diameter / 2.0 - 6.0;
        }

        LostCityPlanner.Ground at(int x, int z) {
            // These columns return INVALID without being cached, so they never use up the column
            // budget.
            if (Math.hypot((double) x - centerX, (double) z - centerZ) > radius || !terrain.owns(x, z)) return INVALID;
            long key = key(x, z);
            LostCityPlanner.Ground cached = columns.get(key);
            if (cached != null) return cached;
            // The budget is checked only before a new column is fetched; cached columns stay free
            // after the cap is reached.
            if (columns.size() >= MAX_COLUMNS) throw new BudgetExceeded();
            LostCityPlanner.Ground value = Objects.requireNonNull(terrain.ground(x, z));
            columns.put(key, value);
            return value;
        }

        boolean protectedAt(int x, int y, int z) {
            // Invalid columns and heights outside 0..383 count as protected without spending
            // volume budget.
            if (at(x, z) == INVALID || y < 0 || y >= 384) return true;
            if (volumeChecks >= MAX_VOLUME_CHECKS) throw new BudgetExceeded();
            ++volumeChecks;
            return terrain.protectedAt(x, y, z);
        }

        void reject(String reason) {
            rejections.merge(reason, 1, Integer::sum);
        }
    }

    /**
     * Proposes grid origins around the island center and ranks them by how many lots look
     * buildable from five samples each.
     */
    private static List<Candidate> candidates(
        long seed,
        int cx,
        int cz,
        int diameter,
        boolean origin,
        int cells,
        Probe probe
    ) {
        ArrayList<Candidate> result = new ArrayList<>();
        // The base bearing comes from the seed, so each island rotates its search pattern
        // differently.
        double bearing = unit(mix(seed ^ 0xC17_517L)) * Math.PI * 2.0;
        for (int attempt = 0; attempt < (origin ? 16 : diameter < 128 ? 5 : 12); ++attempt) {
            long salt = mix(seed ^ (attempt * 0x9E37_79B9_7F4A_7C15L) ^ 0x15_C04A_7L);
            // On the origin island, attempts 8 to 15 use 0.48 of the ring radius. On other
            // islands, attempt 0 sits at the center and the rest share one ring.
            double radius = origin
                ? Math.min(150.0, diameter * 0.17) * (attempt < 8 ? 1.0 : 0.48)
                : attempt == 0 ? 0.0 : Math.min(diameter * 0.15, 95.0);
            // The angle advances 45 degrees per attempt, so attempts 8 to 15 reuse the first eight
            // directions on the inner ring.
            double angle = bearing + Math.PI * 2.0 * attempt / 8.0;
            // Subtracting half the grid width centers the grid on the chosen point: for cells=3
            // that is 33 blocks.
            int x = cx + (int) Math.round(Math.cos(angle) * radius) - cells * CELL / 2;
            int z = cz + (int) Math.round(Math.sin(angle) * radius) - cells * CELL / 2;
            int score = 0;
            int spread = 0;
            for (int row = 0; row < cells; ++row) {
                for (int col = 0; col < cells; ++col) {
                    int low = Integer.MAX_VALUE;
                    int high = Integer.MIN_VALUE;
                    boolean valid = true;
                    // Samples the four corners and the center of the 17x17 lot area, offset 3 into
                    // each cell.
                    for (int[] point : new int[][]{{0, 0}, {16, 0}, {0, 16}, {16, 16}, {8, 8}}) {
                        LostCityPlanner.Ground g = probe.at(x + col * CELL + 3 + point[0], z + row * CELL + 3 + point[1]);
                        if (!land(g)) {
                            valid = false;
                            break;
                        }
                        low = Math.min(low, g.top());
                        high = Math.max(high, g.top());
                    }
                    // high - 6 <= low + 9 means a range of at most 15, the same window certify
                    // allows. The highest sample must also reach MIN_FLOOR and the lowest must not
                    // pass 350.
                    if (valid && high - 6 <= low + 9 && high >= MIN_FLOOR && low <= 350) {
                        ++score;
                        spread += high - low;
                    }
                }
            }
            if (score > 0) result.add(new Candidate(x, z, score, spread, salt));
            else probe.reject("coarse-no-lot");
        }
        // Orders by more passing cells first, then flatter ground, then salt, so the order is
        // deterministic for a given seed.
        result.sort(Comparator.comparingInt(Candidate::score).reversed()
            .thenComparingInt(Candidate::spread)
            .thenComparingLong(Candidate::seed));
        return result;
    }

    /**
     * Builds a town at one candidate, or returns null when no connected network serves a lot.
     */
    private static Town build(long seed, Candidate site, int cells, Probe probe) {
        // Chunk coordinates of the grid center; floorDiv rounds toward negative infinity, so
        // negative coordinates map to the correct chunk.
        int startX = Math.floorDiv(site.x() + cells * CELL / 2, 16);
        int startZ = Math.floorDiv(site.z() + cells * CELL / 2, 16);
        Node[][] nodes = new Node[cells + 1][cells + 1];
        for (int row = 0; row <= cells; ++row) {
            for (int col = 0; col <= cells; ++col) {
                int x = site.x() + col * CELL;
                int z = site.z() + row * CELL;
                // Each junction is a 5x5 square centered on the grid corner with 8 blocks of
                // clearance; a junction that fails is left null.
                Footprint certificate = certify(x - 2, z - 2, 5, 5, MIN_FLOOR, 350, 8, probe);
                if (certificate != null) nodes[row][col] = new Node(node(col, row, cells), x, z, certificate.floor(),
                    new LostCityPlan.Parcel(LostCityPlan.Kind.STREET, x - 2, z - 2, 5, 5,
                        certificate.floor(), 0, 0, mix(seed ^ site.seed() ^ node(col, row, cells)),
                        certificate.foundation(), new int[0]));
            }
        }

        Lot[][] lots = new Lot[cells][cells];
        for (int row = 0; row < cells; ++row) {
            for (int col = 0; col < cells; ++col) {
                Node a = nodes[row][col];
                Node b = nodes[row][col + 1];
                // A lot is only considered when both junctions on its north edge exist, because
                // its floor is bounded by theirs.
                if (a == null || b == null) {
                    probe.reject("lot-north-junction");
                    continue;
                }
                int x = site.x() + col * CELL + 3;
                int z = site.z() + row * CELL + 3;
                // The lot floor must stay within 7 of both north junctions: floors 180 and 186
                // give a window of 179..187.
                int low = Math.max(MIN_FLOOR, Math.max(a.floor(), b.floor()) - 7);
                int high = Math.min(350, Math.min(a.floor(), b.floor()) + 7);
                Footprint certificate = certify(x, z, LOT, LOT, low, high, 29, probe);
                if (certificate == null) continue;
                // The y range floor-8 .. floor-foundation-1 is empty when the foundation is 8 or
                // more, and then the protection check passes at once.
                boolean deep = solidTo(x, z, LOT, LOT, certificate.floor() - 8, probe)
                    && minTop(x, z, LOT, LOT, probe) >= certificate.floor() - 1
                    && unprotected(x, certificate.floor() - 8, z, x + 16,
                    certificate.floor() - certificate.foundation() - 1, z + 16, probe);
                lots[row][col] = new Lot(row, col, x, z, certificate.floor(), certificate.foundation(), deep,
                    mix(seed ^ site.seed() ^ (col * -3372029247567499371L)
                        ^ (row * 0xC6BC_2796_92B5_CC83L)));
            }
        }

        Edge[][] horizontal = new Edge[cells + 1][cells];
        Edge[][] vertical = new Edge[cells][cells + 1];
        ArrayList<Edge> edges = new ArrayList<>();
        for (int row = 0; row <= cells; ++row) {
            for (int col = 0; col < cells; ++col) {
                Node a = nodes[row][col];
                Node b = nodes[row][col + 1];
                if (a == null || b == null) continue;
                // A horizontal edge at a row is the north street of the lot in that row, so it is
                // graded to that lot's floor; the southmost row has no lot and uses the mean of
                // its ends.
                Lot lot = row < cells ? lots[row][col] : null;
                int mid = lot == null ? (a.floor() + b.floor()) / 2 : lot.floor();
                Edge edge = shortRoad(a, b, mid, mix(seed ^ site.seed() ^ (a.id() * 67L) ^ b.id()), probe);
                if (edge == null) continue;
                edges.add(edge);
                horizontal[row][col] = edge;
            }
        }
        for (int row = 0; row < cells; ++row) {
            for (int col = 0; col <= cells; ++col) {
                Node a = nodes[row][col];
                Node b = nodes[row + 1][col];
                if (a == null || b == null) continue;
                Edge edge = shortRoad(a, b, (a.floor() + b.floor()) / 2,
                    mix(seed ^ site.seed() ^ (a.id() * 163L) ^ b.id()), probe);
                if (edge == null) continue;
                edges.add(edge);
                vertical[row][col] = edge;
            }
        }

        // Viaducts span two or more cells along a grid line, only where every junction between the
        // ends is missing, and are capped at four per town.
        int bridges = 0;
        for (boolean eastWest : new boolean[]{true, false}) {
            for (int line = 0; line <= cells; ++line) {
                for (int from = 0; from <= cells - 2; ++from) {
                    for (int to = from + 2; to <= cells && bridges < 4; ++to) {
                        Node a = eastWest ? nodes[line][from] : nodes[from][line];
                        Node b = eastWest ? nodes[line][to] : nodes[to][line];
                        if (a == null || b == null) continue;
                        boolean intermediate = false;
                        for (int n = from + 1; n < to; ++n)
                            if ((eastWest ? nodes[line][n] : nodes[n][line]) != null) intermediate = true;
                        if (intermediate) continue;
                        Edge bridge = viaduct(a, b, startX, startZ,
                            mix(seed ^ site.seed() ^ (a.id() * 479L) ^ b.id()), probe);
                        // A viaduct is dropped when any of its pieces meets a piece of an edge
                        // already kept, including earlier viaducts.
                        if (bridge != null && !edges.stream().anyMatch(e -> overlaps(e, bridge))) {
                            edges.add(bridge);
                            ++bridges;
                        }
                    }
                }
            }
        }

        ArrayList<Lot> eligible = new ArrayList<>();
        for (int row = 0; row < cells; ++row) {
            for (int col = 0; col < cells; ++col) {
                if (lots[row][col] == null) continue;
                // A lot needs all four bounding streets: north, south, west and east.
                if (horizontal[row][col] == null || horizontal[row + 1][col] == null
                    || vertical[row][col] == null || vertical[row][col + 1] == null) {
                    probe.reject("lot-incomplete-streets");
                    continue;
                }
                // A lot whose front street is a bridge is left unbuilt.
                if (horizontal[row][col].pieces().stream()
                    .anyMatch(p -> p.kind() == LostCityPlan.Kind.BRIDGE)) {
                    probe.reject("lot-front-bridge-rail");
                    continue;
                }
                eligible.add(lots[row][col]);
            }
        }
        // Only lots whose north-west junction is in the chosen network survive.
        return connected(startX, startZ, mix(seed ^ site.seed()), nodes, edges, eligible, cells);
    }

    /**
     * Certifies a rectangle for a flat floor: it picks a floor height and a foundation depth, or
     * returns null with a recorded reason.
     */
    private static Footprint certify(
        int x,
        int z,
        int width,
        int depth,
        int min,
        int max,
        int clearHeight,
        Probe probe
    ) {
        ArrayList<Integer> elevations = new ArrayList<>();
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        for (int dz = 0; dz < depth; ++dz) {
            for (int dx = 0; dx < width; ++dx) {
                LostCityPlanner.Ground g = probe.at(x + dx, z + dz);
                if (!land(g)) {
                    probe.reject("footprint-support");
                    return null;
                }
                low = Math.min(low, g.top());
                high = Math.max(high, g.top());
                elevations.add(g.top());
            }
        }
        // The floor may cut at most 6 below the highest column and fill at most 9 above the
        // lowest.
        min = Math.max(min, high - 6);
        max = Math.min(max, low + 9);
        if (min > max) {
            probe.reject("footprint-grade");
            return null;
        }
        elevations.sort(Integer::compareTo);
        // Takes the middle sorted top height, clamped into the window: tops of 180..184 with a
        // median of 182 give floor 182, inside 178..189.
        int floor = Math.clamp(elevations.get(elevations.size() / 2), min, max);
        // The foundation reaches one block below the lowest top, with at least 2: floor 182 and
        // low 180 give 3, so the base sits at 179.
        int foundation = Math.max(2, floor - low + 1);
        if (!solidTo(x, z, width, depth, floor - foundation, probe)) {
            probe.reject("footprint-rock");
            return null;
        }
        // The whole box from the foundation base up to clearHeight above the floor must be free of
        // protected blocks.
        if (!unprotected(x, floor - foundation, z, x + width - 1, floor + clearHeight, z + depth - 1, probe)) {
            probe.reject("footprint-protected");
            return null;
        }
        return new Footprint(floor, foundation);
    }

    /**
     * Builds the 17-block strip between two adjacent junctions. It is a filled street when the
     * ground can carry it; otherwise it becomes a bridge deck, but only over a real gap.
     */
    private static Edge shortRoad(Node a, Node b, int middle, long seed, Probe probe) {
        // Each end may differ from the middle height by at most 7 blocks, which matches the ramps
        // in streetY.
        if (Math.abs(a.floor() - middle) > 7 || Math.abs(b.floor() - middle) > 7) {
            probe.reject("street-grade");
            return null;
        }
        boolean alongX = a.z() == b.z();
        // The strip starts 3 blocks past junction a's center, just after its square, and is 5
        // blocks wide, centered on the line.
        int x = a.x() + (alongX ? 3 : -2);
        int z = a.z() + (alongX ? -2 : 3);
        int width = alongX ? 17 : 5;
        int depth = alongX ? 5 : 17;
        int[] heights = new int[width * depth];
        int foundation = 2;
        int lowRun = 0;
        int longestLow = 0;
        boolean fillable = true;
        // step is the distance from junction a's center, so steps 3..19 cover exactly the blocks
        // between the two junction squares.
        for (int step = 3; step <= 19; ++step) {
            int floor = streetY(a.floor(), middle, b.floor(), step);
            boolean low = false;
            for (int across = 0; across < 5; ++across) {
                int lx = alongX ? step - 3 : across;
                int lz = alongX ? across : step - 3;
                LostCityPlanner.Ground g = probe.at(x + lx, z + lz);
                // Ground more than 6 blocks above the road, or an invalid column, rejects the
                // whole strip.
                if (g == INVALID || g.top() > floor + 6) {
                    probe.reject("street-cut");
                    return null;
                }
                // A single column that is unfit or more than 9 blocks below the road makes the
                // strip unfillable.
                if (!land(g) || g.top() < floor - 9) fillable = false;
                if (g.top() < floor - 3) low = true;
                // One foundation depth is used for the whole strip: the deepest needed by any dry
                // column.
                if (g.dry()) foundation = Math.max(foundation, floor - g.top() + 1);
                heights[lz * width + lx] = floor;
                if (!unprotected(x + lx, floor, z + lz, x + lx, floor + 8, z + lz, probe)) {
                    probe.reject("street-water");
                    return null;
                }
            }
            // Counts consecutive steps where some column lies more than 3 blocks below the road.
            lowRun = low ? lowRun + 1 : 0;
            longestLow = Math.max(longestLow, lowRun);
        }
        // A foundation deeper than 10 forbids filling. Otherwise every column's rock must reach
        // the foundation base, and the fill volume must be unprotected.
        if (!fillable || foundation > 10) fillable = false;
        else for (int dz = 0; dz < depth; ++dz) {
            for (int dx = 0; dx < width; ++dx) {
                int floor = heights[dz * width + dx];
                LostCityPlanner.Ground g = probe.at(x + dx, z + dz);
                if (g.top() - (floor - foundation) + 1 > g.solidDepth()
                    || !unprotected(x + dx, floor - foundation, z + dz, x + dx, floor - 1, z + dz, probe))
                    fillable = false;
            }
        }
        // An unfillable strip is kept as a bridge only over at least 4 consecutive low steps.
        if (!fillable && longestLow < 4) {
            probe.reject("street-foundation");
            return null;
        }
        LostCityPlan.Kind kind = fillable ? LostCityPlan.Kind.STREET : LostCityPlan.Kind.BRIDGE;
        return new Edge(a.id(), b.id(), List.of(new LostCityPlan.Parcel(
            kind, x, z, width, depth, middle, 0, 0, seed, fillable ? foundation : 0, heights
        )), List.of());
    }

    /**
     * Road height at a step: a ramp over steps 3..10, flat through 12, then a ramp over 12..19.
     * With a=180, middle=184 and b=186, step 6 gives 182 and step 15 gives 185.
     */
    private static int streetY(int a, int middle, int b, int step) {
        if (step <= 3) return a;
        if (step < 10) return a + Math.round((middle - a) * ((step - 3) / 7.0f));
        if (step <= 12) return middle;
        if (step < 19) return middle + Math.round((b - middle) * ((step - 12) / 7.0f));
        return b;
    }

    /**
     * Builds a multi-cell bridge between junctions with no junction between them, adding piers
     * wherever the ground does not already hold the deck.
     */
    private static Edge viaduct(Node a, Node b, int startX, int startZ, long seed, Probe probe) {
        if (Math.abs(a.floor() - b.floor()) > MAX_CUT) {
            probe.reject("viaduct-grade");
            return null;
        }
        boolean alongX = a.z() == b.z();
        // Grid spacing makes the distance a multiple of 22, at least 44.
        int distance = alongX ? b.x() - a.x() : b.z() - a.z();
        int middle = (a.floor() + b.floor()) / 2;
        int lowRun = 0;
        int longest = 0;
        // Uses the same cut and clearance rules as shortRoad across the 5-block width, but there
        // is no filling, so a gap is required.
        for (int step = 3; step <= distance - 3; ++step) {
            int floor = bridgeY(a.floor(), middle, b.floor(), step, distance);
            boolean low = false;
            for (int across = -2; across <= 2; ++across) {
                int x = a.x() + (alongX ? step : across);
                int z = a.z() + (alongX ? across : step);
                LostCityPlanner.Ground g = probe.at(x, z);
                if (g == INVALID || g.top() > floor + 6) {
                    probe.reject("viaduct-cut");
                    return null;
                }
                if (g.top() < floor - 3) low = true;
                if (!unprotected(x, floor, z, x, floor + 8, z, probe)) {
                    probe.reject("viaduct-water");
                    return null;
                }
            }
            lowRun = low ? lowRun + 1 : 0;
            longest = Math.max(longest, lowRun);
        }
        if (longest < 4) {
            probe.reject("viaduct-no-gap");
            return null;
        }

        ArrayList<Support> supports = new ArrayList<>();
        int last = 2;
        // Places piers so that no unsupported span is longer than 24 blocks. Distance 44 gives one
        // pier at step 22; distance 66 gives piers at 22 and 42.
        while (distance - 2 - last > 24) {
            int found = -1;
            for (int offset : new int[]{0, -1, 1, -2, 2, -3, 3, -4, 4}) {
                // It aims 20 past the last support, or at distance-12 when that is nearer, then
                // tries offsets up to 4 blocks either way.
                int step = Math.min(last + 20, distance - 12) + offset;
                // Limiting piers to steps 12..distance-12 keeps them under the flat middle of
                // bridgeY, where the deck sits at middle.
                if (step < 12 || step > distance - 12 || step <= last || step - last > 24) continue;
                int x = a.x() + (alongX ? step : 0);
                int z = a.z() + (alongX ? 0 : step);
                // Ground already level with the deck needs no built support; otherwise a pier is
                // tried at the same step.
                if (naturalPier(x, z, middle, probe)) found = step;
                else {
                    Support support = pier(startX, startZ, x, z, middle, mix(seed ^ step), probe);
                    if (support != null) {
                        supports.add(support);
                        found = step;
                    }
                }
                if (found >= 0) break;
            }
            if (found < 0) {
                probe.reject("viaduct-pier");
                return null;
            }
            last = found;
        }

        ArrayList<LostCityPlan.Parcel> pieces = new ArrayList<>();
        // The deck covers steps 3..distance-3 and is split into ceil(length/24) nearly equal
        // pieces. Distance 44 gives a length of 39 split 20 + 19.
        int length = distance - 5;
        int count = (length + 23) / 24;
        int consumed = 0;
        for (int i = 0; i < count; ++i) {
            int part = (length - consumed + count - i - 1) / (count - i);
            int minX = a.x() + (alongX ? consumed + 3 : -2);
            int minZ = a.z() + (alongX ? -2 : consumed + 3);
            int width = alongX ? part : 5;
            int depth = alongX ? 5 : part;
            int[] heights = new int[width * depth];
            for (int z = 0; z < depth; ++z)
                for (int x = 0; x < width; ++x)
                    heights[z * width + x] = bridgeY(a.floor(), middle, b.floor(),
                        consumed + 3 + (alongX ? x : z), distance);
            pieces.add(new LostCityPlan.Parcel(LostCityPlan.Kind.BRIDGE, minX, minZ, width, depth,
                middle, 0, 0, mix(seed ^ i), 0, heights));
            consumed += part;
        }
        return new Edge(a.id(), b.id(), pieces, supports);
    }

    /**
     * Same profile as streetY, but the flat middle stretches to 10 blocks before the far end, so
     * longer spans stay level.
     */
    private static int bridgeY(int a, int mid, int b, int step, int distance) {
        if (step <= 3) return a;
        if (step < 10) return a + Math.round((mid - a) * ((step - 3) / 7.0f));
        if (step <= distance - 10) return mid;
        if (step < distance - 3) return mid + Math.round((b - mid) * ((step - (distance - 10)) / 7.0f));
        return b;
    }

    /**
     * Groups edges into connected junction networks and returns the network that serves the most
     * lots, with the first found winning ties, or null.
     */
    private static Town connected(
        int startX,
        int startZ,
        long seed,
        Node[][] nodes,
        List<Edge> edges,
        List<Lot> lots,
        int cells
    ) {
        Map<Integer, List<Edge>> graph = new HashMap<>();
        for (Edge e : edges) {
            graph.computeIfAbsent(e.a(), k -> new ArrayList<>()).add(e);
            graph.computeIfAbsent(e.b(), k -> new ArrayList<>()).add(e);
        }
        Set<Integer> visited = new HashSet<>();
        Town best = null;
        for (Edge first : edges) {
            // A component that was already explored is skipped; the edge's other end belongs to
            // the same component.
            if (!visited.add(first.a())) continue;
            Set<Integer> component = new HashSet<>();
            component.add(first.a());
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(first.a());
            while (!queue.isEmpty()) {
                int id = queue.removeFirst();
                for (Edge e : graph.getOrDefault(id, List.of())) {
                    int next = e.a() == id ? e.b() : e.a();
                    if (visited.add(next)) {
                        component.add(next);
                        queue.addLast(next);
                    }
                }
            }
            // A lot belongs to a network when its north-west junction does.
            List<Lot> admitted = lots.stream()
                .filter(l -> component.contains(node(l.col(), l.row(), cells)))
                .toList();
            if (!admitted.isEmpty() && (best == null || admitted.size() > best.lots().size())) {
                ArrayList<Node> retainedNodes = new ArrayList<>();
                for (Node[] row : nodes)
                    for (Node n : row)
                        if (n != null && component.contains(n.id())) retainedNodes.add(n);
                // The edge filter keeps only edges inside the component, so the town's edges and
                // nodes stay consistent.
                best = new Town(startX, startZ, seed, retainedNodes, edges.stream()
                    .filter(e -> component.contains(e.a()) && component.contains(e.b())).toList(), admitted);
            }
        }
        return best;
    }

    /**
     * Gives each lot a kind, floor count and foundation: about three fifths become buildings, then
     * a plaza, then one of each public space, and the rest become parks.
     */
    private static List<LostCityPlan.Parcel> assign(long seed, List<Lot> lots) {
        LostCityPlan.Kind[] kinds = new LostCityPlan.Kind[lots.size()];
        // This is ceil(3n/5) with at least 1: 8 lots give 5 buildings and 1 lot gives 1.
        int buildingCount = Math.max(1, (lots.size() * 3 + 4) / 5);
        int buildingOffset = (int) Long.remainderUnsigned(mix(seed ^ 0x15_B017_DL), BUILDINGS.length);
        for (int i = 0; i < buildingCount; ++i) {
            // Every sixth building is an apartment; the others follow BUILDINGS from the seeded
            // offset.
            int archetype = i % 6;
            LostCityPlan.Kind kind = archetype == 0 ? LostCityPlan.Kind.APARTMENT
                : BUILDINGS[(buildingOffset + archetype - 1) % BUILDINGS.length];
            assign(kind, false, lots, kinds);
        }
        // A plaza is placed only when lots remain after the buildings.
        if (buildingCount < lots.size()) assign(LostCityPlan.Kind.PLAZA, false, lots, kinds);
        int publicOffset = (int) Long.remainderUnsigned(mix(seed ^ 0x15_A2C4L), PUBLIC_SPACES.length);
        for (int i = 0; i < PUBLIC_SPACES.length; ++i) {
            LostCityPlan.Kind kind = PUBLIC_SPACES[(publicOffset + i) % PUBLIC_SPACES.length];
            // Pools and excavations only go on deep lots.
            assign(kind, kind == LostCityPlan.Kind.POOL || kind == LostCityPlan.Kind.EXCAVATION,
                lots, kinds);
        }

        ArrayList<LostCityPlan.Parcel> result = new ArrayList<>();
        for (int i = 0; i < lots.size(); ++i) {
            Lot lot = lots.get(i);
            // Lots left over after every kind has been placed become plain parks.
            LostCityPlan.Kind kind = kinds[i] == null ? LostCityPlan.Kind.PARK : kinds[i];
            int floors = switch (kind) {
                // Apartments and hotels get 3 to 5 floors, chosen from the lot seed.
                case APARTMENT, HOTEL -> 3 + (int) Long.remainderUnsigned(lot.seed(), 3);
                case LIBRARY, RESTAURANT, BARRACKS, HALL -> 2;
                case PARKING, MARKET -> 1;
                default -> 0;
            };
            // Pools, parking and excavations on deep lots get a foundation of 8, using the rock
            // that certification checked down to floor-8.
            int foundation = lot.deep() && (kind == LostCityPlan.Kind.POOL
                || kind == LostCityPlan.Kind.PARKING || kind == LostCityPlan.Kind.EXCAVATION)
                ? 8 : lot.foundation();
            result.add(new LostCityPlan.Parcel(
                kind, lot.x(), lot.z(), LOT, LOT, lot.floor(), floors, 0, lot.seed(), foundation,
                new int[0]
            ));
        }
        return result;
    }

    /**
     * Puts one kind on one free lot, leaving the array unchanged when none fits.
     */
    private static void assign(
        LostCityPlan.Kind kind,
        boolean deepOnly,
        List<Lot> lots,
        LostCityPlan.Kind[] kinds
    ) {
        int chosen = -1;
        for (int i = 0; i < lots.size(); ++i) {
            Lot lot = lots.get(i);
            // Parking skips shallow lots with foundations of 8 or more.
            if (kinds[i] != null || deepOnly && !lot.deep()
                || kind == LostCityPlan.Kind.PARKING && !lot.deep() && lot.foundation() >= 8) continue;
            // Most kinds take the first free shallow lot, and a deep lot only if no shallow one is
            // free, which saves deep lots for pools and excavations. Parking prefers the first
            // free deep lot.
            if (chosen < 0 || (!deepOnly && kind != LostCityPlan.Kind.PARKING
                && lots.get(chosen).deep() && !lot.deep())
                || (kind == LostCityPlan.Kind.PARKING && !lots.get(chosen).deep() && lot.deep()))
                chosen = i;
        }
        if (chosen >= 0) kinds[chosen] = kind;
    }

    /**
     * Two edges overlap when any pair of their pieces has intersecting x and z ranges.
     */
    private static boolean overlaps(Edge a, Edge b) {
        for (LostCityPlan.Parcel p : a.pieces())
            for (LostCityPlan.Parcel q : b.pieces())
                if (p.minX() <= q.maxX() && p.maxX() >= q.minX()
                    && p.minZ() <= q.maxZ() && p.maxZ() >= q.minZ()) return true;
        return false;
    }

    /**
     * True when all 3x3 columns under the deck are firm ground within one block of its height and
     * the two layers below the floor are unprotected.
     */
    private static boolean naturalPier(int x, int z, int floor, Probe probe) {
        for (int dz = -1; dz <= 1; ++dz)
            for (int dx = -1; dx <= 1; ++dx) {
                LostCityPlanner.Ground g = probe.at(x + dx, z + dz);
                if (!g.dry() || g.solidDepth() < 4 || g.top() < floor - 1 || g.top() > floor + 1)
                    return false;
            }
        return unprotected(x - 1, floor - 2, z - 1, x + 1, floor - 1, z + 1, probe);
    }

    /**
     * Builds a pier on firm ground 2 to 15 blocks below the deck. The pier runs from one above the
     * lowest top up to floor-1, so its height never exceeds 15.
     */
    private static Support pier(
        int startX,
        int startZ,
        int x,
        int z,
        int floor,
        long seed,
        Probe probe
    ) {
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        for (int dz = -1; dz <= 1; ++dz)
            for (int dx = -1; dx <= 1; ++dx) {
                LostCityPlanner.Ground g = probe.at(x + dx, z + dz);
                if (!g.dry() || g.solidDepth() < 4 || g.top() < floor - 15 || g.top() > floor - 2)
                    return null;
                low = Math.min(low, g.top());
                high = Math.max(high, g.top());
            }
        // Tops may vary by at most 2, and the rock and volume from two below the lowest top upward
        // must be checked.
        if (high - low > 2 || !solidTo(x - 1, z - 1, 3, 3, low - 2, probe)
            || !unprotected(x - 1, low - 2, z - 1, x + 1, floor - 1, z + 1, probe)) return null;
        return new Support(startX, startZ, x - 1, low - 1, z - 1, x + 1, floor - 1, z + 1, seed);
    }

    /**
     * Ground counts as buildable when it is dry, not protected, has at least 4 solid blocks and
     * its top is at least 166.
     */
    private static boolean land(LostCityPlanner.Ground g) {
        return g.dry() && !g.protectedTerrain() && g.solidDepth() >= 4 && g.top() >= 166;
    }

    private static boolean solidTo(int x, int z, int width, int depth, int bottom, Probe probe) {
        for (int dz = 0; dz < depth; ++dz)
            for (int dx = 0; dx < width; ++dx) {
                LostCityPlanner.Ground g = probe.at(x + dx, z + dz);
                // Every column must be dry and solid from its top down to the bottom layer,
                // inclusive.
                if (!g.dry() || g.top() < bottom || g.top() - bottom + 1 > g.solidDepth()) return false;
            }
        return true;
    }

    private static int minTop(int x, int z, int width, int depth, Probe probe) {
        int min = Integer.MAX_VALUE;
        for (int dz = 0; dz < depth; ++dz)
            for (int dx = 0; dx < width; ++dx)
                min = Math.min(min, probe.at(x + dx, z + dz).top());
        return min;
    }

    /**
     * Walks an inclusive box and stops at the first protected block; an empty y range passes at
     * once.
     */
    private static boolean unprotected(int x0, int y0, int z0, int x1, int y1, int z1, Probe probe) {
        for (int x = x0; x <= x1; ++x)
            for (int z = z0; z <= z1; ++z)
                for (int y = y0; y <= y1; ++y) if (probe.protectedAt(x, y, z)) return false;
        return true;
    }

    /**
     * Row-major junction id: with cells=3 there are 4 junctions per row, so column 2, row 1 is 6.
     */
    private static int node(int col, int row, int cells) {
        return row * (cells + 1) + col;
    }

    /**
     * x fills the high 32 bits and z the low 32, so every pair gets its own key.
     */
    private static long key(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFF_FFFFL);
    }

    private static double unit(long value) {
        // Keeps the top 53 bits, giving a double in [0, 1).
        return (value >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * Scrambles bits with xor-shifts and multiplications, so related inputs give unrelated,
     * repeatable seeds.
     */
    private static long mix(long v) {
        v = (v ^ (v >>> 30)) * -4658895280553007687L;
        v = (v ^ (v >>> 27)) * -7723592293110705685L;
        return v ^ (v >>> 31);
    }
}
