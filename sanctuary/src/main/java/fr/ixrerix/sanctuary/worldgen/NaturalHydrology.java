/*
 * Plans deterministic water features for the disc within RADIUS of the origin, using a seed and a
 * density sampler in which positive values count as solid. Planner.build runs its stages in a
 * fixed order. It picks hollow candidates from a coarse height grid, floods up to five lakes and
 * ponds, routes one stream, spreads dry sediment shores around all water, and then places up to
 * three cliff springs by tracing a bounded fall-and-spread flow. Every stage reads and writes the
 * Planner's shared column cache, coarse heights and cell map, so later stages see what earlier
 * ones claimed. The result is frozen into an immutable Plan indexed by column and by 16-block
 * chunk.
 */
package fr.ixrerix.sanctuary.worldgen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/** Deterministic lakes, ponds, streams and springs grown from a density sampler. */
public final class NaturalHydrology {
    /**
     * Radius of the planning disc; water and shore cells stay within RADIUS - 2, while the spring
     * search reaches out to RADIUS + 74.
     */
    public static final int RADIUS = 192;
    /**
     * Caps how far a water cell's bed may sit below its column top; waterCells lowers the depth so
     * that top minus bed never exceeds this.
     */
    public static final int MAX_CARVE = 4;
    /**
     * Largest allowed water depth (level minus bed); waterCells rejects a whole footprint if any
     * cell needs more.
     */
    public static final int MAX_DEPTH = 3;

    /**
     * Spacing of the coarse height samples that feed candidate, plateau and cliff searches.
     */
    private static final int GRID = 8;
    /**
     * Four-way offsets used for connectivity, edge and leak tests; NEIGHBORS adds diagonals for
     * eight-way growth, where a diagonal step costs sqrt(2).
     */
    private static final int[][] CARDINALS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] NEIGHBORS = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
    };

    private NaturalHydrology() {
    }

    /**
     * solid() treats any sample above 0 as solid, so results hinge on the sign of the returned
     * value.
     */
    @FunctionalInterface public interface Sampler { float sample(int x, int y, int z); }
    public enum Kind { POND, LAKE, STREAM }
    public enum ShoreMaterial { SAND, GRAVEL, CLAY, STONE, GRASS }
    public record Point(int x, int z) {}
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {}
    public record Position(int x, int y, int z) {}
    public record FlowBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {}
    /**
     * The flow path runs from the source to the lowest block the traced flow reached, and
     * flowBounds enclose every traced block.
     */
    public record Spring(long id, Position source, Position outlet, List<Position> flowPath, FlowBounds flowBounds) {
        public Spring { flowPath = List.copyOf(flowPath); }
    }

    /**
     * A waterY of -1 marks a dry sediment cell written by addSedimentSheets; water cells always
     * have waterY of at least 32 because eligible rejects lower levels. carveTop is the highest y
     * considered open above bedY.
     */
    public record Cell(int x, int z, int waterY, int bedY, int carveTop, ShoreMaterial material, long featureId,
                       int sedimentDepth) {
        public boolean hasWater() { return waterY >= 0; }
    }

    /**
     * For lakes and ponds the path is just the center; for streams it is the routed point list.
     * waterCells counts only cells this feature newly claimed.
     */
    public record Feature(long id, Kind kind, int waterY, List<Point> path, int waterCells, Bounds bounds) {
        public Feature { path = List.copyOf(path); }
    }

    /**
     * Read-only snapshot of a finished plan, indexed by packed column key and by chunk key.
     */
    public static final class Plan {
        private final Map<Long, Cell> cells;
        private final Map<Long, List<Cell>> chunks;
        private final List<Feature> features;
        private final List<Spring> springs;
        private final Map<Long, List<Spring>> springChunks;
        private final Set<Position> springFlow;
        private final int sampledColumns;
        private final long densitySamples;

        private Plan(Map<Long, Cell> source, List<Feature> features, List<Spring> springs,
                     Set<Position> springFlow, int columns, long samples) {
            // Sorting by x then z gives cells() a stable iteration order that does not depend on
            // HashMap ordering.
            List<Cell> sorted = source.values().stream()
                    .sorted(Comparator.comparingInt(Cell::x).thenComparingInt(Cell::z)).toList();
            Map<Long, Cell> ordered = new LinkedHashMap<>();
            Map<Long, List<Cell>> byChunk = new HashMap<>();
            for (Cell cell : sorted) {
                ordered.put(key(cell.x(), cell.z()), cell);
                // An arithmetic shift by 4 floors toward negative infinity, so x = -1 lands in
                // chunk -1 rather than chunk 0.
                byChunk.computeIfAbsent(key(cell.x() >> 4, cell.z() >> 4), ignored -> new ArrayList<>()).add(cell);
            }
            byChunk.replaceAll((ignored, values) -> List.copyOf(values));
            this.cells = Collections.unmodifiableMap(ordered);
            this.chunks = Map.copyOf(byChunk);
            this.features = List.copyOf(features);
            this.springs = List.copyOf(springs);
            this.springFlow = Set.copyOf(springFlow);
            Map<Long, List<Spring>> groupedSprings = new HashMap<>();
            for (Spring spring : springs) {
                // Springs are grouped only by the chunk of their source block; flow blocks in
                // other chunks are reachable only through allowsSpringFlow.
                groupedSprings.computeIfAbsent(key(spring.source().x() >> 4, spring.source().z() >> 4),
                        ignored -> new ArrayList<>()).add(spring);
            }
            groupedSprings.replaceAll((ignored, values) -> List.copyOf(values));
            this.springChunks = Map.copyOf(groupedSprings);
            this.sampledColumns = columns;
            this.densitySamples = samples;
        }

        /**
         * Returns null for columns the plan leaves untouched.
         */
        public Cell cellAt(int x, int z) { return cells.get(key(x, z)); }
        public Collection<Cell> cells() { return cells.values(); }
        public List<Cell> cellsInChunk(int x, int z) { return chunks.getOrDefault(key(x, z), List.of()); }
        public List<Feature> features() { return features; }
        public List<Spring> springs() { return springs; }
        public List<Spring> springsInChunk(int x, int z) { return springChunks.getOrDefault(key(x, z), List.of()); }
        /**
         * True only for exact block positions inside some spring's traced flow volume.
         */
        public boolean allowsSpringFlow(int x, int y, int z) { return springFlow.contains(new Position(x, y, z)); }
        /**
         * Number of distinct columns the planner scanned in full, and the total number of sampler
         * calls made.
         */
        public int sampledColumns() { return sampledColumns; }
        public long densitySamples() { return densitySamples; }
    }

    /**
     * Each call uses a fresh Planner. Ties in every priority queue and sort are broken by
     * coordinates, so equal seeds with equal sampler answers give the same plan.
     */
    public static Plan create(long seed, Sampler sampler) {
        return new Planner(seed, sampler).build();
    }

    /**
     * top is the highest solid y scanned; solidBottom is the lowest block of the unbroken solid
     * run beneath it, found by scanning at most 16 blocks down.
     */
    private record Column(int top, int solidBottom) {}
    private record Candidate(int x, int z, double score) {}
    private record Node(int x, int z, double cost) {}
    private static final Comparator<Node> NODE_ORDER = Comparator.comparingDouble(Node::cost)
            .thenComparingInt(Node::x).thenComparingInt(Node::z);

    /**
     * Single-use, mutable builder; build must be called only once because it appends to its shared
     * lists and maps.
     */
    private static final class Planner {
        private final long seed;
        private final Sampler sampler;
        /**
         * Lazily filled cache of full column scans, keyed by packed x/z; its size becomes
         * Plan.sampledColumns.
         */
        private final Map<Long, Column> columns = new HashMap<>();
        /**
         * Coarse surface heights on the GRID lattice; -1 means no solid was found.
         */
        private final Map<Long, Integer> coarse = new HashMap<>();
        /**
         * Claimed columns, both water and dry sediment; eligible, contained, flowSolid and
         * nearModifiedGround all consult it.
         */
        private final Map<Long, Cell> cells = new HashMap<>();
        private final List<Feature> features = new ArrayList<>();
        private final List<Spring> springs = new ArrayList<>();
        private final Set<Position> springFlow = new HashSet<>();
        private long samples;

        Planner(long seed, Sampler sampler) {
            this.seed = seed;
            this.sampler = sampler;
        }

        Plan build() {
            List<Candidate> candidates = candidates();
            int attempts = 0;
            for (Candidate candidate : candidates) {
                // Stops after five features or 96 examined candidates. attempts only increments
                // while fewer than five features exist, because of short-circuit evaluation.
                if (features.size() >= 5 || attempts++ >= 96) break;
                Point center = new Point(candidate.x(), candidate.z());
                // Keeps new basins at least 38 blocks from the centers of earlier features.
                if (nearWater(center.x(), center.z(), 38)) continue;
                Column column = column(center.x(), center.z());
                // Needs a surface at y 64 or higher with at least 7 contiguous solid blocks under
                // it, leaving room to carve.
                if (column.top() < 64 || column.top() - column.solidBottom() < 7) continue;
                // The first two basins that succeed become lakes and the rest ponds.
                Kind kind = features.size() < 2 ? Kind.LAKE : Kind.POND;
                // random returns a value in [0,1). For example, 0.5 gives a lake target of 190 +
                // 65 = 255 cells, and a pond uses 55 + 27 = 82.
                int target = kind == Kind.LAKE
                        ? 190 + (int) (random(seed, center.x(), center.z()) * 130.0)
                        : 55 + (int) (random(seed + 1L, center.x(), center.z()) * 55.0);
                // Tries water one block above, at, and one below the center's surface; the first
                // level that yields a contained basin wins.
                for (int level : new int[] {column.top() + 1, column.top(), column.top() - 1}) {
                    Set<Long> footprint = growBasin(center, level, target);
                    if (footprint == null) continue;
                    long id = featureId(features.size());
                    Map<Long, Cell> wet = waterCells(footprint, level, id);
                    if (wet == null || !contained(wet)) continue;
                    addFeature(id, kind, level, List.of(center), wet);
                    break;
                }
            }

            // Only one stream is added, coming from the first feature whose routing succeeds.
            boolean stream = false;
            for (Feature source : List.copyOf(features)) {
                if (!addStream(source)) continue;
                stream = true;
                break;
            }
            // If no basin can feed a stream, a new plateau pond is tried, and it is kept only if
            // it also feeds a stream.
            if (!stream) addPlateauStream(candidates);
            // Shores run after all water is final so their spread and adjacency checks see every
            // water cell; springs run last so they avoid all claimed ground and can fall through
            // carved space.
            addSedimentSheets();
            addSprings();
            return new Plan(cells, features, springs, springFlow, columns.size(), samples);
        }

        private List<Candidate> candidates() {
            // First pass fills the coarse grid over the whole disc, so that the second pass can
            // read every cardinal neighbor.
            for (int x = -RADIUS; x <= RADIUS; x += GRID) {
                for (int z = -RADIUS; z <= RADIUS; z += GRID) {
                    if (inside(x, z, RADIUS)) coarse.put(key(x, z), coarseTop(x, z));
                }
            }
            List<Candidate> result = new ArrayList<>();
            // Starting one GRID step inside and stopping before RADIUS keeps neighbor lookups on
            // the filled lattice.
            for (int x = -RADIUS + GRID; x < RADIUS; x += GRID) {
                for (int z = -RADIUS + GRID; z < RADIUS; z += GRID) {
                    int height = coarse.getOrDefault(key(x, z), -1);
                    // Missing heights default to -1 and so fail the 64 threshold.
                    if (height < 64 || !inside(x, z, RADIUS - 24)) continue;
                    double average = 0.0;
                    boolean safe = true;
                    for (int[] d : CARDINALS) {
                        int neighbor = coarse.getOrDefault(key(x + d[0] * GRID, z + d[1] * GRID), -1);
                        // Any neighbor under 64 or more than 16 blocks away from the center
                        // disqualifies the point. The average is still accumulated but then
                        // ignored.
                        if (neighbor < 64 || Math.abs(neighbor - height) > 16) safe = false;
                        average += neighbor * 0.25;
                    }
                    // Scores hollows: for example, neighbors averaging 70 around a center at 66
                    // give (70 - 66) * 2 = 8, plus up to 3 from noise.
                    if (safe) result.add(new Candidate(x, z, (average - height) * 2.0
                            + random(seed + 2L, x, z) * 3.0));
                }
            }
            // Highest score first, with ties broken by x and then z.
            result.sort(Comparator.comparingDouble(Candidate::score).reversed()
                    .thenComparingInt(Candidate::x).thenComparingInt(Candidate::z));
            return result;
        }

        private int coarseTop(int x, int z) {
            // Steps 4 blocks from 383 downward, so the result can sit up to 3 blocks above or
            // below the true surface; returns -1 when no sample is solid.
            for (int y = 383; y >= 32; y -= 4) if (solid(x, y, z)) return y;
            return -1;
        }

        private Column column(int x, int z) {
            long key = key(x, z);
            Column old = columns.get(key);
            if (old != null) return old;
            int top = -1;
            // Full per-block scan from 383 down to 24; top stays -1 if nothing is solid.
            for (int y = 383; y >= 24; y--) {
                if (solid(x, y, z)) {
                    top = y;
                    break;
                }
            }
            int bottom = top;
            // Extends the solid run downward, stopping at max(16, top - 16); for example, top 70
            // lets bottom reach 54 at the lowest.
            if (top >= 0) while (bottom > Math.max(16, top - 16) && solid(x, bottom - 1, z)) bottom--;
            Column created = new Column(top, bottom);
            columns.put(key, created);
            return created;
        }

        private boolean eligible(int x, int z, int level) {
            // A level must lie in [32, 383) and the column must lie strictly inside RADIUS - 2.
            if (level < 32 || level >= 383 || !inside(x, z, RADIUS - 2)) return false;
            Cell old = cells.get(key(x, z));
            // A column already under water can join a new feature only at the same water level, so
            // features never overlap at different heights.
            if (old != null && old.hasWater() && old.waterY() != level) return false;
            Column column = column(x, z);
            // The surface must sit within 3 below to 3 above the level, with at least 4 solid
            // blocks under the lower of top and level - 1. For example, level 70 and top 68
            // require solidBottom <= 64.
            return column.top() >= level - 3 && column.top() < level + 4
                    && column.solidBottom() <= Math.min(column.top(), level - 1) - 4;
        }

        /**
         * Returns the footprint of a pond at the given level around center, or null. It grows a
         * cost-ordered flood toward target cells and then absorbs every low neighbor that would
         * let water escape.
         */
        private Set<Long> growBasin(Point center, int level, int target) {
            if (!eligible(center.x(), center.z(), level)) return null;
            Set<Long> wet = new HashSet<>();
            Map<Long, Double> costs = new HashMap<>();
            PriorityQueue<Node> queue = new PriorityQueue<>(NODE_ORDER);
            queue.add(new Node(center.x(), center.z(), 0.0));
            costs.put(key(center.x(), center.z()), 0.0);

            // Growth ends once target cells are wet or the frontier runs dry.
            while (!queue.isEmpty() && wet.size() < target) {
                Node current = queue.remove();
                // Skips queue entries superseded by a cheaper path to the same column.
                if (current.cost() > costs.getOrDefault(key(current.x(), current.z()), Double.POSITIVE_INFINITY)) {
                    continue;
                }
                // Re-checked here because the center itself was only checked at entry and other
                // columns may have been claimed meanwhile.
                if (!eligible(current.x(), current.z(), level)) continue;
                wet.add(key(current.x(), current.z()));
                for (int[] d : NEIGHBORS) {
                    int x = current.x() + d[0];
                    int z = current.z() + d[1];
                    // Growth stays within 28 blocks of the center.
                    if (Math.hypot(x - center.x(), z - center.z()) > 28.0
                            || wet.contains(key(x, z)) || !eligible(x, z, level)) continue;
                    double step = Math.hypot(d[0], d[1]);
                    // Step length times a penalty: 1, plus 0.8 per block the terrain rises above
                    // the level, plus noise terms of up to 4.5 and 3.5. A diagonal onto ground two
                    // blocks above level with zero noise costs 1.414 * 2.6 = 3.68.
                    double cost = current.cost() + step * (1.0 + Math.max(0, column(x, z).top() - level) * 0.8
                            + terrainNoise(x, z) * 4.5 + field(x + 71, z - 93, 21, 107L) * 3.5);
                    if (cost >= costs.getOrDefault(key(x, z), Double.POSITIVE_INFINITY)) continue;
                    costs.put(key(x, z), cost);
                    queue.add(new Node(x, z, cost));
                }
            }
            // Eight-way growth can link cells only at corners, so only cells four-way connected to
            // the center are kept.
            wet = connectedTo(wet, key(center.x(), center.z()));
            // A basin needs at least min(target, 30) cells; smaller ones are rejected.
            if (wet.size() < Math.min(target, 30)) return null;

            // Walks a growing work list so newly absorbed cells are checked too. Any four-way
            // neighbor whose surface is below the level would spill water, so it must join the
            // basin.
            List<Long> work = new ArrayList<>(wet);
            for (int i = 0; i < work.size(); i++) {
                Point point = point(work.get(i));
                for (int[] d : CARDINALS) {
                    int x = point.x() + d[0];
                    int z = point.z() + d[1];
                    long neighbor = key(x, z);
                    if (wet.contains(neighbor) || column(x, z).top() >= level) continue;
                    // The pond is abandoned rather than left leaking if the spill would grow it
                    // past 420 cells or 32 blocks out, or into an ineligible column.
                    if (wet.size() >= 420 || Math.hypot(x - center.x(), z - center.z()) > 32.0
                            || !eligible(x, z, level)) return null;
                    wet.add(neighbor);
                    work.add(neighbor);
                }
            }
            return wet;
        }

        /**
         * Turns a footprint into water cells with bed depth, shore material and sediment depth,
         * returning null if any column cannot hold water.
         */
        private Map<Long, Cell> waterCells(Set<Long> footprint, int level, long id) {
            Map<Long, Cell> result = new HashMap<>();
            for (long key : footprint) {
                Point p = point(key);
                if (!eligible(p.x(), p.z(), level)) return null;
                boolean edge = false;
                // A cell is an edge if any four-way neighbor lies outside the footprint.
                for (int[] d : CARDINALS) edge |= !footprint.contains(key(p.x() + d[0], p.z() + d[1]));
                Column column = column(p.x(), p.z());
                // Depth is large enough to reach one block below the surface, and otherwise 1 at
                // edges or 2 to 3 inside. For example, level 70 and top 70 in the interior with
                // noise 0.6 gives max(1, 3) = 3.
                int depth = Math.max(level - column.top() + 1, edge ? 1 : 2 + (terrainNoise(p.x(), p.z()) > 0.55 ? 1 : 0));
                // Trims depth so carving from the surface stays within MAX_CARVE; top 72 at level
                // 70 allows at most 4 - 2 = 2.
                depth = Math.min(depth, MAX_CARVE - Math.max(0, column.top() - level));
                if (depth < 1 || depth > MAX_DEPTH) return null;
                int bed = level - depth;
                // The bed must lie at or under the surface with at least two solid blocks beneath
                // it.
                if (column.top() < bed || column.solidBottom() > bed - 2) return null;
                ShoreMaterial material = wetMaterial(p.x(), p.z(), edge);
                int sedimentDepth = sedimentDepth(p.x(), p.z());
                // The solid run must also leave room for the sediment layer plus one block.
                if (column.solidBottom() > bed - sedimentDepth - 1) return null;
                // carveTop covers both water above a low surface and terrain removed above the
                // level.
                result.put(key, new Cell(p.x(), p.z(), level, bed, Math.max(level, column.top()),
                        material, id, sedimentDepth));
            }
            return result;
        }

        /**
         * Checks that every cell has three solid blocks from bedY - 2 up to bedY and is walled on
         * each side up to the water level. Neighbors are looked up first in the candidate map and
         * then in committed cells.
         */
        private boolean contained(Map<Long, Cell> wet) {
            for (Cell cell : wet.values()) {
                for (int y = cell.bedY() - 2; y <= cell.bedY(); y++) {
                    if (!solid(cell.x(), y, cell.z())) return false;
                }
                for (int[] d : CARDINALS) {
                    int x = cell.x() + d[0];
                    int z = cell.z() + d[1];
                    Cell neighbor = wet.get(key(x, z));
                    if (neighbor == null) neighbor = cells.get(key(x, z));
                    for (int y = cell.bedY() + 1; y <= cell.waterY(); y++) {
                        if (neighbor != null && neighbor.hasWater()) {
                            // Touching water at a different level fails outright.
                            if (neighbor.waterY() != cell.waterY()) return false;
                            // Blocks within a same-level neighbor's water space count as walled;
                            // blocks at or below that neighbor's bed must still be solid.
                            if (y > neighbor.bedY()) continue;
                        }
                        if (!solid(x, y, z)) return false;
                    }
                }
            }
            return true;
        }

        /**
         * Commits a feature. Columns that already hold water keep their earlier owner and are not
         * counted, though they still widen the bounds.
         */
        private void addFeature(long id, Kind kind, int level, List<Point> path, Map<Long, Cell> wet) {
            int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            int count = 0;
            for (Cell cell : wet.values()) {
                Cell old = cells.get(key(cell.x(), cell.z()));
                if (old == null || !old.hasWater()) {
                    cells.put(key(cell.x(), cell.z()), cell);
                    count++;
                }
                minX = Math.min(minX, cell.x());
                minZ = Math.min(minZ, cell.z());
                maxX = Math.max(maxX, cell.x());
                maxZ = Math.max(maxZ, cell.z());
            }
            features.add(new Feature(id, kind, level, path, count, new Bounds(minX, minZ, maxX, maxZ)));
        }

        /**
         * Routes a stream from a feature's first path point to a lower pool 44 to 76 blocks away
         * at the same water level. It uses a cost-ordered search on a 4-block lattice, then tries
         * to seal and commit the carved corridor.
         */
        private boolean addStream(Feature source) {
            Point start = source.path().getFirst();
            int level = source.waterY();
            Map<Long, Double> costs = new HashMap<>();
            Map<Long, Long> parent = new HashMap<>();
            PriorityQueue<Node> queue = new PriorityQueue<>(NODE_ORDER);
            List<Node> refuges = new ArrayList<>();
            long startKey = key(start.x(), start.z());
            costs.put(startKey, 0.0);
            queue.add(new Node(start.x(), start.z(), 0.0));
            int visited = 0;

            // The search is limited to 1200 queue removals, counting stale ones.
            while (!queue.isEmpty() && visited++ < 1200) {
                Node node = queue.remove();
                long at = key(node.x(), node.z());
                if (node.cost() > costs.getOrDefault(at, Double.POSITIVE_INFINITY)) continue;
                double distance = Math.hypot(node.x() - start.x(), node.z() - start.z());
                // A refuge is any reached lattice point within the distance ring whose surface is
                // at most 3 above the level.
                if (distance >= 44.0 && distance <= 76.0 && column(node.x(), node.z()).top() <= level + 3) {
                    refuges.add(node);
                }
                for (int[] d : NEIGHBORS) {
                    // Moves in 4-block strides, so the path is a chain of 4-block segments.
                    int x = node.x() + d[0] * 4, z = node.z() + d[1] * 4;
                    if (Math.hypot(x - start.x(), z - start.z()) > 88.0 || !eligible(x, z, level)) continue;
                    long next = key(x, z);
                    // Cost grows with stride length, with 1.4 per block of height difference from
                    // the level in either direction, and with noise.
                    double cost = node.cost() + Math.hypot(d[0], d[1])
                            * (4.0 + Math.abs(column(x, z).top() - level) * 1.4 + terrainNoise(x, z) * 4.0);
                    if (cost >= costs.getOrDefault(next, Double.POSITIVE_INFINITY)) continue;
                    costs.put(next, cost);
                    parent.put(next, at);
                    queue.add(new Node(x, z, cost));
                }
            }

            // Cheapest route per block of straight-line distance comes first, with ties broken by
            // x and z.
            refuges.sort(Comparator.comparingDouble((Node n) -> n.cost()
                    / Math.hypot(n.x() - start.x(), n.z() - start.z())).thenComparingInt(Node::x)
                    .thenComparingInt(Node::z));
            int attempts = 0;
            for (Node refuge : refuges) {
                if (attempts++ >= 24) break;
                List<Point> path = new ArrayList<>();
                // Follows parent links back to the start; refuges lie at least 44 blocks out, so
                // each one has a parent chain ending at startKey.
                for (long cursor = key(refuge.x(), refuge.z()); cursor != startKey; cursor = parent.get(cursor)) {
                    path.add(point(cursor));
                }
                path.add(start);
                Collections.reverse(path);
                Set<Long> corridor = new HashSet<>();
                // Rasterizes each segment using the larger axis span as the step count, so every
                // block along it gets a brush.
                for (int i = 1; i < path.size(); i++) {
                    Point a = path.get(i - 1), b = path.get(i);
                    int length = Math.max(Math.abs(b.x() - a.x()), Math.abs(b.z() - a.z()));
                    for (int step = 0; step <= length; step++) {
                        int x = a.x() + (b.x() - a.x()) * step / length;
                        int z = a.z() + (b.z() - a.z()) * step / length;
                        int width = terrainNoise(x + 17, z + 29) > 0.65 ? 2 : 1;
                        for (int dx = -width; dx <= width; dx++) {
                            for (int dz = -width; dz <= width; dz++) {
                                // A width-1 brush fills a full 3x3 square; a width-2 brush fills
                                // 5x5 minus the four corners, since 2*2 + 2*2 = 8 exceeds 5.
                                if (dx * dx + dz * dz <= width * width + 1) corridor.add(key(x + dx, z + dz));
                            }
                        }
                    }
                }
                // The end of the stream gets its own small pool grown at the same level.
                Set<Long> refugePool = growBasin(new Point(refuge.x(), refuge.z()), level, 36);
                if (refugePool == null) continue;
                corridor.addAll(refugePool);
                // Closing spills adds cells to the corridor in place before the water cells are
                // built.
                if (!closeStreamOutlets(corridor, level)) continue;
                long id = featureId(features.size());
                Map<Long, Cell> wet = waterCells(corridor, level, id);
                if (wet == null || !contained(wet)) continue;
                addFeature(id, Kind.STREAM, level, path, wet);
                return true;
            }
            return false;
        }

        /**
         * Fallback for when no existing basin can feed a stream: tries small ponds on flat
         * candidates and keeps one only when a stream can leave it.
         */
        private boolean addPlateauStream(List<Candidate> candidates) {
            List<Candidate> plateaus = candidates.stream()
                    .filter(candidate -> flatness(candidate.x(), candidate.z()) <= 6)
                    .sorted(Comparator.comparingDouble((Candidate c) -> flatness(c.x(), c.z())
                            - random(seed + 91L, c.x(), c.z()) * 2.0).thenComparingInt(Candidate::x)
                            .thenComparingInt(Candidate::z))
                    .toList();
            int attempts = 0;
            for (Candidate candidate : plateaus) {
                if (attempts++ >= 20) break;
                Point center = new Point(candidate.x(), candidate.z());
                // Uses a closer spacing than build, keeping 24 blocks from earlier feature
                // centers.
                if (nearWater(center.x(), center.z(), 24)) continue;
                Column column = column(center.x(), center.z());
                if (column.top() < 64 || column.top() - column.solidBottom() < 7) continue;
                for (int level : new int[] {column.top(), column.top() - 1}) {
                    Set<Long> footprint = growBasin(center, level, 40);
                    if (footprint == null) continue;
                    long id = featureId(features.size());
                    Map<Long, Cell> wet = waterCells(footprint, level, id);
                    if (wet == null || !contained(wet)) continue;
                    addFeature(id, Kind.POND, level, List.of(center), wet);
                    // The pond must be committed first because addStream reads its path and level
                    // from the last feature.
                    if (addStream(features.getLast())) return true;
                    // Rolls back the pond: removes the feature and every cell carrying its id,
                    // which also frees its index for the next id.
                    features.removeLast();
                    cells.values().removeIf(cell -> cell.featureId() == id);
                }
            }
            return false;
        }

        /**
         * Height range of a coarse point and its four neighbors; for example, 70, 72, 68, 71 and
         * 70 give 4. Missing samples count as -1000, so points near the grid's edge get a huge
         * range and are filtered out.
         */
        private int flatness(int x, int z) {
            int low = coarse.getOrDefault(key(x, z), -1000);
            int high = low;
            for (int[] d : CARDINALS) {
                int value = coarse.getOrDefault(key(x + d[0] * GRID, z + d[1] * GRID), -1000);
                low = Math.min(low, value);
                high = Math.max(high, value);
            }
            return high - low;
        }

        /**
         * Grows the corridor in place until no four-way neighbor with a surface below the level
         * remains outside it. Existing water at the same level counts as closed. Fails past
         * min(900, size + 180) cells; for example, a 500-cell corridor may grow to 680.
         */
        private boolean closeStreamOutlets(Set<Long> corridor, int level) {
            int maximum = Math.min(900, corridor.size() + 180);
            List<Long> work = new ArrayList<>(corridor);
            for (int i = 0; i < work.size(); i++) {
                Point point = point(work.get(i));
                for (int[] d : CARDINALS) {
                    int x = point.x() + d[0], z = point.z() + d[1];
                    long next = key(x, z);
                    Cell old = cells.get(next);
                    if (corridor.contains(next) || old != null && old.hasWater() && old.waterY() == level
                            || column(x, z).top() >= level) continue;
                    if (corridor.size() >= maximum || !eligible(x, z, level)) return false;
                    corridor.add(next);
                    work.add(next);
                }
            }
            return true;
        }

        /**
         * Breadth-first over four-way neighbors within the footprint; start is always included
         * even when it is not in the footprint.
         */
        private static Set<Long> connectedTo(Set<Long> footprint, long start) {
            Set<Long> connected = new HashSet<>();
            List<Long> work = new ArrayList<>();
            connected.add(start);
            work.add(start);
            for (int i = 0; i < work.size(); i++) {
                Point point = point(work.get(i));
                for (int[] d : CARDINALS) {
                    long next = key(point.x() + d[0], point.z() + d[1]);
                    if (footprint.contains(next) && connected.add(next)) work.add(next);
                }
            }
            return connected;
        }

        private record ShoreNode(int x, int z, int level, long feature, double cost) {}

        /**
         * Multi-source cost search from every water cell at cost 0. Each dry column reached
         * inherits the level and feature of the cheapest water that reaches it and may become a
         * sediment cell.
         */
        private void addSedimentSheets() {
            Comparator<ShoreNode> order = Comparator.comparingDouble(ShoreNode::cost)
                    .thenComparingInt(ShoreNode::x).thenComparingInt(ShoreNode::z)
                    .thenComparingLong(ShoreNode::feature);
            PriorityQueue<ShoreNode> queue = new PriorityQueue<>(order);
            Map<Long, Double> best = new HashMap<>();
            for (Cell cell : cells.values()) {
                if (!cell.hasWater()) continue;
                queue.add(new ShoreNode(cell.x(), cell.z(), cell.waterY(), cell.featureId(), 0.0));
                best.put(key(cell.x(), cell.z()), 0.0);
            }

            while (!queue.isEmpty()) {
                ShoreNode node = queue.remove();
                // Stale entries are skipped, so each column is handled at most once, at its best
                // cost.
                if (node.cost() > best.getOrDefault(key(node.x(), node.z()), Double.POSITIVE_INFINITY)) continue;
                Column column = column(node.x(), node.z());
                Cell existing = cells.get(key(node.x(), node.z()));
                // Water columns and already-claimed dry columns only relay the spread; they are
                // never rewritten.
                if (existing == null) {
                    // Sheet reach varies from 9 to just under 19 cost units.
                    double extent = 9.0 + field(node.x(), node.z(), 25, 131L) * 10.0;
                    if (node.cost() > extent) continue;
                    int delta = column.top() - node.level();
                    // Only ground from the water level up to 5 blocks above it gets a sheet.
                    if (delta < 0 || delta > 5) continue;
                    int terrace = node.level() + (int) Math.floor(node.cost() / 4.5);
                    // Lowers the surface by at most 2 and never below the water level. For
                    // example, level 70, top 74 and cost 9 give terrace 72, so the bed is 72.
                    int bed = Math.max(node.level(), Math.max(column.top() - 2, Math.min(column.top(), terrace)));
                    int depth = sedimentDepth(node.x(), node.z());
                    if (column.solidBottom() > bed - depth - 1) continue;

                    boolean safe = true;
                    for (int[] d : CARDINALS) {
                        Cell next = cells.get(key(node.x() + d[0], node.z() + d[1]));
                        // A sheet lower than an adjacent water surface would leave that water
                        // unwalled, so such columns are skipped.
                        if (next != null && next.hasWater() && bed < next.waterY()) safe = false;
                    }
                    if (!safe) continue;
                    // Material depends on how far along the sheet's reach this column lies, as a
                    // fraction of its extent.
                    ShoreMaterial material = dryMaterial(node.x(), node.z(), node.cost() / extent);
                    cells.put(key(node.x(), node.z()), new Cell(node.x(), node.z(), -1,
                            bed, column.top(), material, node.feature(), depth));
                }

                for (int[] d : NEIGHBORS) {
                    int x = node.x() + d[0], z = node.z() + d[1];
                    // Spread ignores water columns and columns whose surface lies below the level
                    // or more than 5 above it.
                    if (!inside(x, z, RADIUS - 2)) continue;
                    Cell water = cells.get(key(x, z));
                    if (water != null && water.hasWater()) continue;
                    Column next = column(x, z);
                    if (next.top() < node.level() || next.top() > node.level() + 5) continue;
                    // Cost rises with step length, with 0.32 per block of slope between columns,
                    // and with noise; anything over 19 is dropped.
                    double cost = node.cost() + Math.hypot(d[0], d[1])
                            * (0.7 + Math.abs(next.top() - column.top()) * 0.32 + field(x, z, 12, 211L) * 0.6);
                    if (cost > 19.0 || cost >= best.getOrDefault(key(x, z), Double.POSITIVE_INFINITY)) continue;
                    best.put(key(x, z), cost);
                    queue.add(new ShoreNode(x, z, node.level(), node.feature(), cost));
                }
            }
        }

        private int sedimentDepth(int x, int z) {
            // field is below 1, so the truncated term is 0 to 2 and the depth ranges from 3 to 5.
            return 3 + (int) (field(x, z, 15, 319L) * 2.999);
        }

        private ShoreMaterial wetMaterial(int x, int z, boolean edge) {
            // Blends a broad and a fine noise layer; clay appears only in interior cells, never at
            // edges.
            double geology = field(x, z, 24, 503L) * 0.75 + field(x, z, 7, 509L) * 0.25;
            if (geology < 0.29) return ShoreMaterial.STONE;
            if (geology < 0.50) return ShoreMaterial.GRAVEL;
            if (!edge && geology > 0.78) return ShoreMaterial.CLAY;
            return ShoreMaterial.SAND;
        }

        private ShoreMaterial dryMaterial(int x, int z, double distance) {
            double geology = field(x, z, 24, 503L) * 0.75 + field(x, z, 7, 509L) * 0.25;
            double grass = field(x + 103, z - 137, 19, 521L);
            // Grass wins where its own noise exceeds 0.68 or far out on the sheet. With grass
            // noise 0.2, any position past 0.73 of the extent is grass.
            if (grass > 0.68 || distance > 0.60 + grass * 0.65) return ShoreMaterial.GRASS;
            if (geology < 0.29) return ShoreMaterial.STONE;
            if (geology < 0.50) return ShoreMaterial.GRAVEL;
            return ShoreMaterial.SAND;
        }

        private record Cliff(int x, int z, int dx, int dz, double score) {}
        private record FlowNode(Position position, int reach) {}
        private record Flow(Set<Position> volume, List<Position> path, FlowBounds bounds) {}

        /**
         * Finds steep coarse-grid drops out to RADIUS + 72 and searches each one for a wall niche
         * whose traced flow reaches the open side and falls at least 12 blocks.
         */
        private void addSprings() {
            List<Cliff> cliffs = new ArrayList<>();
            for (int x = -RADIUS - 72; x <= RADIUS + 72; x += GRID) {
                for (int z = -RADIUS - 72; z <= RADIUS + 72; z += GRID) {
                    if (!inside(x, z, RADIUS + 72)) continue;
                    // Coarse heights outside the candidate disc are sampled lazily here and cached
                    // for later lookups.
                    int top = coarse.computeIfAbsent(key(x, z), ignored -> coarseTop(point(ignored).x(), point(ignored).z()));
                    if (top < 88) continue;
                    for (int[] d : CARDINALS) {
                        int nx = x + d[0] * GRID, nz = z + d[1] * GRID;
                        int lower = coarse.computeIfAbsent(key(nx, nz),
                                ignored -> coarseTop(point(ignored).x(), point(ignored).z()));
                        // Needs a drop of at least 16 from a point at y 88 or higher. The score
                        // caps the drop at 64; a 40-block drop scores 2.4 plus up to 3 from noise.
                        if (top - lower >= 16) {
                            cliffs.add(new Cliff(x, z, d[0], d[1], Math.min(64, top - lower) * 0.06
                                    + random(seed + 811L, x + d[0], z + d[1]) * 3.0));
                        }
                    }
                }
            }
            cliffs.sort(Comparator.comparingDouble(Cliff::score).reversed()
                    .thenComparingInt(Cliff::x).thenComparingInt(Cliff::z)
                    .thenComparingInt(Cliff::dx).thenComparingInt(Cliff::dz));

            int attempts = 0;
            for (Cliff cliff : cliffs) {
                // Stops at three springs or 160 examined cliffs.
                if (springs.size() >= 3 || attempts++ >= 160) break;
                boolean placed = false;
                // Tangent shifts sideways along the cliff face through the perpendicular (-dz,
                // dx), and along moves toward the lower side, trying the centerline first.
                for (int tangent : new int[] {0, -2, 2, -4, 4}) {
                    for (int along = 0; along < 8; along++) {
                        int x = cliff.x() + cliff.dx() * along - cliff.dz() * tangent;
                        int z = cliff.z() + cliff.dz() * along + cliff.dx() * tangent;
                        // Springs keep 32 blocks from any claimed water or shore column.
                        if (!inside(x, z, RADIUS + 74) || nearModifiedGround(x, z, 32)) continue;
                        int ox = x + cliff.dx(), oz = z + cliff.dz();
                        Column rock = column(x, z), outletColumn = column(ox, oz);
                        // The source column needs a surface at y 80 or above, standing at least 14
                        // above the outlet column.
                        if (rock.top() < 80 || rock.top() - outletColumn.top() < 14) continue;
                        int floor = Math.max(64, Math.max(rock.top() - 20, outletColumn.top() + 8));
                        // Tries heights every 3 blocks from 5 below the rock top down to floor, so
                        // the source stays at least 8 above the outlet side and no lower than 64.
                        for (int y = rock.top() - 5; y >= floor; y -= 3) {
                            Position source = new Position(x, y, z), outlet = new Position(ox, y, oz);
                            if (!separatedSpring(source) || !springNiche(source, cliff.dx(), cliff.dz())) continue;
                            Flow flow = traceSpring(source, outlet);
                            // The flow must descend at least 12 blocks below the source to count.
                            if (flow == null || flow.bounds().minY() > y - 12) continue;
                            // Addition binds tighter than xor, so the seed is xored with the
                            // constant plus the spring index times the multiplier.
                            long id = mix(seed ^ 6259110L + springs.size() * 0x9e3779b97f4a7c15L);
                            springs.add(new Spring(id, source, outlet, flow.path(), flow.bounds()));
                            springFlow.addAll(flow.volume());
                            placed = true;
                            break;
                        }
                        if (placed) break;
                    }
                    if (placed) break;
                }
            }
        }

        /**
         * Linear scan over every claimed cell, using horizontal distance only.
         */
        private boolean nearModifiedGround(int x, int z, int distance) {
            for (Cell cell : cells.values()) if (Math.hypot(x - cell.x(), z - cell.z()) < distance) return true;
            return false;
        }

        private boolean separatedSpring(Position source) {
            for (Spring spring : springs) {
                // A new source is rejected if it is within 64 blocks horizontally or within 12
                // blocks vertically of any spring, so it must clear both distances.
                if (Math.hypot(source.x() - spring.source().x(), source.z() - spring.source().z()) < 64.0
                        || Math.abs(source.y() - spring.source().y()) < 12) return false;
            }
            return true;
        }

        /**
         * Requires solid rock from 3 below to 1 above the source, solid sides except toward the
         * outlet, and an open drop of 9 blocks on the outlet side.
         */
        private boolean springNiche(Position source, int dx, int dz) {
            for (int y = source.y() - 3; y <= source.y() + 1; y++) {
                if (!solid(source.x(), y, source.z())) return false;
            }
            for (int[] d : CARDINALS) {
                if ((d[0] != dx || d[1] != dz) && !solid(source.x() + d[0], source.y(), source.z() + d[1])) return false;
            }
            for (int y = source.y(); y >= source.y() - 8; y--) {
                if (solid(source.x() + dx, y, source.z() + dz)) return false;
            }
            return true;
        }

        /**
         * Breadth-first flow in the manner of spreading fluid. Falling resets the horizontal
         * budget to 7, and each sideways step spends one. Returns null if the outlet is never
         * reached or more than 24000 positions are touched.
         */
        private Flow traceSpring(Position source, Position outlet) {
            Map<Position, Integer> reach = new HashMap<>();
            Map<Position, Position> parent = new HashMap<>();
            ArrayDeque<FlowNode> queue = new ArrayDeque<>();
            reach.put(source, 7);
            queue.add(new FlowNode(source, 7));
            Position lowest = source;
            while (!queue.isEmpty()) {
                FlowNode node = queue.removeFirst();
                Position at = node.position();
                // Skips entries whose position was later reached with more budget.
                if (node.reach() < reach.getOrDefault(at, -1)) continue;
                // Keeps the first position found at each new lowest y; the returned path ends
                // there.
                if (at.y() < lowest.y()) lowest = at;
                if (reach.size() > 24000) return null;
                if (at.y() <= 0) continue;
                Position below = new Position(at.x(), at.y() - 1, at.z());
                // Open space below takes priority, so a block that can fall does not also spread
                // sideways.
                if (!flowSolid(below, source)) {
                    enqueueFlow(below, 7, at, queue, reach, parent);
                    continue;
                }
                if (node.reach() <= 0) continue;
                for (int[] d : CARDINALS) {
                    Position next = new Position(at.x() + d[0], at.y(), at.z() + d[1]);
                    if (!flowSolid(next, source)) enqueueFlow(next, node.reach() - 1, at, queue, reach, parent);
                }
            }
            if (!reach.containsKey(outlet)) return null;
            int minX = source.x(), maxX = minX, minY = source.y(), maxY = minY, minZ = source.z(), maxZ = minZ;
            for (Position position : reach.keySet()) {
                minX = Math.min(minX, position.x());
                maxX = Math.max(maxX, position.x());
                minY = Math.min(minY, position.y());
                maxY = Math.max(maxY, position.y());
                minZ = Math.min(minZ, position.z());
                maxZ = Math.max(maxZ, position.z());
            }
            List<Position> path = new ArrayList<>();
            // Parent links point back to the source, which has none, so the loop ends there.
            for (Position at = lowest; at != null; at = parent.get(at)) path.add(at);
            Collections.reverse(path);
            return new Flow(Set.copyOf(reach.keySet()), path,
                    new FlowBounds(minX, minY, minZ, maxX, maxY, maxZ));
        }

        private boolean flowSolid(Position at, Position source) {
            // The source block itself is always treated as open.
            if (at.equals(source)) return false;
            Cell cell = cells.get(key(at.x(), at.z()));
            // Space between a cell's bed and carveTop will be carved out or filled with water, so
            // it counts as open.
            if (cell != null && at.y() > cell.bedY() && at.y() <= cell.carveTop()) return false;
            return solid(at.x(), at.y(), at.z());
        }

        private static void enqueueFlow(Position next, int available, Position from, ArrayDeque<FlowNode> queue,
                                        Map<Position, Integer> reach, Map<Position, Position> parent) {
            // Only a strictly larger budget re-queues a position, which bounds the revisits of
            // each one.
            if (available <= reach.getOrDefault(next, -1)) return;
            // Parents are recorded only on first discovery, so the path follows the first route
            // found.
            if (!reach.containsKey(next)) parent.put(next, from);
            reach.put(next, available);
            queue.addLast(new FlowNode(next, available));
        }

        private boolean nearWater(int x, int z, int distance) {
            for (Feature feature : features) {
                // Distance is measured from a feature's first path point, which is the center of a
                // basin or the start of a stream.
                Point point = feature.path().getFirst();
                if (Math.hypot(x - point.x(), z - point.z()) < distance) return true;
            }
            return false;
        }

        private boolean solid(int x, int y, int z) {
            // Every density query is counted for Plan.densitySamples.
            samples++;
            return sampler.sample(x, y, z) > 0.0F;
        }

        private long featureId(int index) {
            // Depends only on the seed and the feature index, so a rolled-back plateau pond's
            // index is reused by the next feature.
            return mix(seed ^ 5351399L + index * 0x9e3779b97f4a7c15L);
        }

        private double terrainNoise(int x, int z) {
            return field(x, z, 8, 31L);
        }

        /**
         * Value noise in [0,1): random values on a lattice of the given scale, blended bilinearly
         * with smoothstep weights. floorDiv and floorMod keep negative coordinates continuous; for
         * scale 8 and x = -3, the cell is -1 and t = 5/8, smoothed to about 0.684.
         */
        private double field(int x, int z, int scale, long salt) {
            int gx = Math.floorDiv(x, scale), gz = Math.floorDiv(z, scale);
            double tx = smooth((double) Math.floorMod(x, scale) / scale);
            double tz = smooth((double) Math.floorMod(z, scale) / scale);
            double a = random(seed + salt, gx, gz) * (1.0 - tx) + random(seed + salt, gx + 1, gz) * tx;
            double b = random(seed + salt, gx, gz + 1) * (1.0 - tx)
                    + random(seed + salt, gx + 1, gz + 1) * tx;
            return a * (1.0 - tz) + b * tz;
        }
    }

    /**
     * Strict inequality, so points exactly at the radius are outside.
     */
    private static boolean inside(int x, int z, int radius) {
        return Math.hypot(x, z) < radius;
    }

    private static long key(int x, int z) {
        // Packs x into the high 32 bits and z into the low 32; the mask stops a negative z from
        // sign-extending over x. For example, key(1, -1) is 0x00000001FFFFFFFF.
        return (long) x << 32 | z & 0xffffffffL;
    }

    private static Point point(long key) {
        // The arithmetic shift restores a signed x, and the int cast keeps the low 32 bits as z.
        return new Point((int) (key >> 32), (int) key);
    }

    private static double smooth(double t) {
        // Smoothstep: maps 0 to 0, 1 to 1 and 0.5 to 0.5, with zero slope at both ends.
        return t * t * (3.0 - 2.0 * t);
    }

    private static double random(long seed, int x, int z) {
        // Keeps the top 53 mixed bits and scales them by 2^-53, giving a double in [0,1).
        return (mix(seed ^ key(x, z)) >>> 11) * 0x1.0p-53;
    }

    /**
     * Alternating xor-shifts and multiplications, so nearby inputs give unrelated outputs.
     */
    private static long mix(long value) {
        value = (value ^ value >>> 30) * 0xbf58476d1ce4e5b9L;
        value = (value ^ value >>> 27) * 0x94d049bb133111ebL;
        return value ^ value >>> 31;
    }
}
