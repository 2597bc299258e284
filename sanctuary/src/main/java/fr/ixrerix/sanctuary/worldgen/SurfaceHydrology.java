/*
 * Plans lakes, ponds and one stream inside a disc of radius RADIUS around the origin from a
 * density Sampler, where a positive sample means solid, and returns an immutable Plan of
 * per-column cells. create builds a Planner, which ranks depressions on a coarse 8-block height
 * grid, grows basins from them with a cost-ordered flood, and checks that each footprint has solid
 * terrain for its floor and walls. It then tries to run a stream from an existing feature, or from
 * a new plateau pond, out to a second pool at the same water level. All randomness comes from
 * hashing the seed with coordinates, and queues and sorts break ties on coordinates, so equal
 * seeds and samplers give equal plans.
 */
package fr.ixrerix.sanctuary.worldgen;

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

public final class SurfaceHydrology {
    /**
     * Planning stays strictly inside this distance from the origin; candidate centres keep 24
     * blocks further in and water columns 2 blocks.
     */
    public static final int RADIUS = 192;
    /**
     * Largest number of blocks a water cell may lower a column, counted from the higher of the
     * column top and the water level down to the bed.
     */
    public static final int MAX_CARVE = 6;
    /**
     * Largest water depth, waterY minus bedY; waterCells rejects a whole footprint if any column
     * would need more.
     */
    public static final int MAX_DEPTH = 4;

    /**
     * Spacing of the coarse height grid and of the noise lattice; half of it is the stream search
     * step and the coarse vertical scan step.
     */
    private static final int GRID = 8;
    private static final int[][] CARDINALS = {{1,0},{-1,0},{0,1},{0,-1}};
    private static final int[][] NEIGHBORS = {{1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}};

    private SurfaceHydrology() {}

    @FunctionalInterface
    public interface Sampler { float sample(int x, int y, int z); }

    public enum Kind { POND, LAKE, STREAM }
    public enum ShoreMaterial { SAND, GRAVEL, CLAY }

    public record Point(int x, int z) {}
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {}
    /**
     * Water cells have waterY above bedY, while bank cells use waterY -1 with bedY and carveTop
     * both at the column top; for water, carveTop is the higher of the level and the original top.
     */
    public record Cell(int x, int z, int waterY, int bedY, int carveTop, ShoreMaterial material, long featureId) {
        public boolean hasWater() { return waterY >= 0; }
    }
    /**
     * waterCells counts only the columns this feature stored, not ones already claimed by earlier
     * water, while bounds span its whole footprint; path holds the centre for ponds and lakes and
     * the 4-block-spaced route from the source centre for a stream.
     */
    public record Feature(long id, Kind kind, int waterY, List<Point> path, int waterCells, Bounds bounds) {
        public Feature { path = List.copyOf(path); }
    }

    public static final class Plan {
        private final Map<Long, Cell> cells;
        private final Map<Long, List<Cell>> chunks;
        private final List<Feature> features;
        private final int sampledColumns;
        private final long densitySamples;

        /**
         * Sorting by x then z before inserting gives cells() and each chunk list a fixed order;
         * chunk keys use x >> 4 and z >> 4, which floor negatives, so x = -1 falls in chunk -1,
         * not 0.
         */
        private Plan(Map<Long, Cell> source, List<Feature> features, int columns, long samples) {
            List<Cell> sorted = source.values().stream().sorted(Comparator.comparingInt(Cell::x).thenComparingInt(Cell::z)).toList();
            Map<Long, Cell> ordered = new LinkedHashMap<>();
            Map<Long, List<Cell>> byChunk = new HashMap<>();
            for (Cell cell : sorted) {
                ordered.put(key(cell.x(), cell.z()), cell);
                byChunk.computeIfAbsent(key(cell.x() >> 4, cell.z() >> 4), ignored -> new ArrayList<>()).add(cell);
            }
            byChunk.replaceAll((ignored, values) -> List.copyOf(values));
            this.cells = Collections.unmodifiableMap(ordered);
            this.chunks = Map.copyOf(byChunk);
            this.features = List.copyOf(features);
            this.sampledColumns = columns;
            this.densitySamples = samples;
        }

        /**
         * Takes block coordinates and returns null for columns the plan leaves untouched.
         */
        public Cell cellAt(int x, int z) { return cells.get(key(x, z)); }
        public Collection<Cell> cells() { return cells.values(); }
        /**
         * Takes chunk coordinates, not block ones, and returns an empty list for chunks without
         * cells.
         */
        public List<Cell> cellsInChunk(int x, int z) { return chunks.getOrDefault(key(x, z), List.of()); }
        public List<Feature> features() { return features; }
        /**
         * Number of distinct columns scanned exactly, which is the size of the planner's column
         * cache.
         */
        public int sampledColumns() { return sampledColumns; }
        /**
         * Total sampler calls, coarse grid scans and containment checks included.
         */
        public long densitySamples() { return densitySamples; }
    }

    /**
     * Each call uses a fresh Planner, so caches, cells and counters never carry over between
     * plans.
     */
    public static Plan create(long seed, Sampler sampler) { return new Planner(seed, sampler).build(); }

    /**
     * top is the highest solid block found, or -1; solidBottom is the lowest block of the solid
     * run beneath it, never more than 16 blocks down and never below y 16.
     */
    private record Column(int top, int solidBottom) {}
    private record Candidate(int x, int z, double score) {}
    private record Node(int x, int z, double cost) {}
    /**
     * Ties on cost are broken by x then z so the queues pop in the same order on every run.
     */
    private static final Comparator<Node> NODE_ORDER = Comparator
            .comparingDouble(Node::cost)
            .thenComparingInt(Node::x)
            .thenComparingInt(Node::z);

    /**
     * Holds the mutable state of one planning run; build calls the steps in order and they all
     * read and extend the same caches, cell map and feature list.
     */
    private static final class Planner {
        private final long seed;
        private final Sampler sampler;
        private final Map<Long, Column> columns = new HashMap<>();
        /**
         * Coarse top heights at grid points, filled once by candidates and read again by flatness.
         */
        private final Map<Long, Integer> coarse = new HashMap<>();
        /**
         * Every placed cell by packed key; water here vetoes other levels in eligible and counts
         * as an existing water wall in contained.
         */
        private final Map<Long, Cell> cells = new HashMap<>();
        private final List<Feature> features = new ArrayList<>();
        private long samples;

        Planner(long seed, Sampler sampler) { this.seed = seed; this.sampler = sampler; }

        Plan build() {
            List<Candidate> candidates = candidates();
            int attempts = 0;
            for (Candidate candidate : candidates) {
                // Stops at five features or after 96 candidates, since attempts also counts
                // candidates skipped below.
                if (features.size() >= 5 || attempts++ >= 96) break;
                Point center = new Point(candidate.x(), candidate.z());
                // Distance is measured only to each feature's first path point.
                if (nearWater(center.x(), center.z(), 38)) continue;
                Column column = column(center.x(), center.z());
                // Needs a surface at y 64 or higher with at least 8 contiguous solid blocks from
                // the top down.
                if (column.top() < 64 || column.top() - column.solidBottom() < 7) continue;
                // The first two features are lakes aiming at 150 to 249 cells and later ones ponds
                // aiming at 40 to 84, since random lies in [0, 1).
                Kind kind = features.size() < 2 ? Kind.LAKE : Kind.POND;
                int target = kind == Kind.LAKE
                        ? 150 + (int) (random(seed, center.x(), center.z()) * 100)
                        : 40 + (int) (random(seed + 1, center.x(), center.z()) * 45);
                // Tries one above the surface first, then one and two below; the first level whose
                // basin grows, fills and is contained wins.
                for (int level : new int[]{column.top() + 1, column.top() - 1, column.top() - 2}) {
                    Set<Long> footprint = growBasin(center, level, target);
                    if (footprint == null) continue;
                    long id = featureId(features.size());
                    Map<Long, Cell> wet = waterCells(footprint, level, id);
                    if (wet == null || !contained(wet)) continue;
                    addFeature(id, kind, level, List.of(center), wet);
                    break;
                }
            }

            boolean stream = false;
            // Iterates over a copy because addStream appends to features; the first success ends
            // the loop, so at most one stream is added here.
            for (Feature source : List.copyOf(features)) {
                if (addStream(source)) {
                    stream = true;
                    break;
                }
            }
            // Falls back to a new pond on flat ground that must itself take a stream.
            if (!stream) addPlateauStream(candidates);

            // Banks run after all water so they ring the final footprints and skip any column that
            // already has a cell.
            addBanks();
            return new Plan(cells, features, columns.size(), samples);
        }

        /**
         * Fills the coarse grid, then keeps interior points whose four neighbours 8 blocks out are
         * all at y 64 or above and within 16 of its height, scoring how far it sits below their
         * average, doubled, plus up to 3 of jitter. Example: height 70, neighbours averaging 74,
         * jitter 0.5 gives 8 + 1.5 = 9.5. Highest scores come first, ties by x then z.
         */
        private List<Candidate> candidates() {
            for (int x = -RADIUS; x <= RADIUS; x += GRID) {
                for (int z = -RADIUS; z <= RADIUS; z += GRID) {
                    if (inside(x, z, RADIUS)) coarse.put(key(x, z), coarseTop(x, z));
                }
            }
            List<Candidate> result = new ArrayList<>();
            for (int x = -RADIUS + GRID; x < RADIUS; x += GRID) {
                for (int z = -RADIUS + GRID; z < RADIUS; z += GRID) {
                    int height = coarse.getOrDefault(key(x, z), -1);
                    // Keeping centres 24 inside the edge means their neighbours 8 blocks out still
                    // lie in the coarse disc.
                    if (height < 64 || !inside(x, z, RADIUS - 24)) continue;
                    double average = 0;
                    boolean safe = true;
                    for (int[] d : CARDINALS) {
                        int neighbor = coarse.getOrDefault(key(x + d[0] * GRID, z + d[1] * GRID), -1);
                        if (neighbor < 64 || Math.abs(neighbor - height) > 16) safe = false;
                        average += neighbor * .25;
                    }
                    if (safe) result.add(new Candidate(x, z, (average - height) * 2 + random(seed + 2, x, z) * 3));
                }
            }
            result.sort(Comparator.comparingDouble(Candidate::score).reversed()
                    .thenComparingInt(Candidate::x)
                    .thenComparingInt(Candidate::z));
            return result;
        }

        private int coarseTop(int x, int z) {
            // Scans every 4 blocks from y 383 down to y 35, so the result can be up to 3 below the
            // true top; -1 means nothing solid was hit.
            for (int y = 383; y >= 32; y -= GRID / 2) if (solid(x, y, z)) return y;
            return -1;
        }

        /**
         * Memoises one exact scan per column: top is the first solid block from y 383 down to 24,
         * then bottom walks down while the block below stays solid.
         */
        private Column column(int x, int z) {
            long key = key(x, z);
            Column old = columns.get(key);
            if (old != null) return old;
            int top = -1;
            for (int y = 383; y >= 24; y--) {
                if (solid(x, y, z)) { top = y; break; }
            }
            int bottom = top;
            // Example: top 70 over deep solid ground stops at 54; top 30 stops at 16.
            if (top >= 0) while (bottom > Math.max(16, top - 16) && solid(x, bottom - 1, z)) bottom--;
            Column created = new Column(top, bottom);
            columns.put(key, created);
            return created;
        }

        /**
         * A column may hold water at level when level lies in [32, 383), it lies within RADIUS -
         * 2, it is not water at another level, its top is from level - 3 to level + 5, and enough
         * solid lies under it. Example: level 70, top 68 needs solidBottom at most 66; top 73
         * needs at most 67.
         */
        private boolean eligible(int x, int z, int level) {
            if (level < 32 || level >= 383 || !inside(x, z, RADIUS - 2)) return false;
            Cell old = cells.get(key(x, z));
            if (old != null && old.hasWater()) {
                if (old.waterY() != level) return false;
            }
            Column column = column(x, z);
            return column.top() >= level - 3
                    && column.top() < level + MAX_CARVE
                    && column.solidBottom() <= Math.min(column.top(), level - 1) - 2;
        }

        /**
         * Floods from center over eight neighbours within 24 blocks, each step costing its length
         * times 1 plus 0.8 per block the ground rises above level plus up to 2 of noise, so low
         * smooth ground fills first. It stops at target cells and returns null for an ineligible
         * center or a 4-connected part below min(target, 30) cells, then adds every lower cardinal
         * neighbour so water cannot spill.
         */
        private Set<Long> growBasin(Point center, int level, int target) {
            if (!eligible(center.x(), center.z(), level)) return null;
            Set<Long> wet = new HashSet<>();
            Map<Long, Double> costs = new HashMap<>();
            PriorityQueue<Node> queue = new PriorityQueue<>(NODE_ORDER);
            queue.add(new Node(center.x(), center.z(), 0));
            costs.put(key(center.x(), center.z()), 0.0);
            while (!queue.isEmpty() && wet.size() < target) {
                Node current = queue.remove();
                // Skips stale queue entries already superseded by a cheaper cost.
                if (current.cost() > costs.getOrDefault(key(current.x(), current.z()), Double.POSITIVE_INFINITY)) continue;
                if (!eligible(current.x(), current.z(), level)) continue;
                wet.add(key(current.x(), current.z()));
                for (int[] d : NEIGHBORS) {
                    int x = current.x() + d[0], z = current.z() + d[1];
                    if (Math.hypot(x - center.x(), z - center.z()) > 24) continue;
                    if (wet.contains(key(x, z)) || !eligible(x, z, level)) continue;
                    double step = Math.hypot(d[0], d[1]) * (1 + Math.max(0, column(x, z).top() - level) * .8 + terrainNoise(x, z) * 2);
                    double cost = current.cost() + step;
                    if (cost >= costs.getOrDefault(key(x, z), Double.POSITIVE_INFINITY)) continue;
                    costs.put(key(x, z), cost);
                    queue.add(new Node(x, z, cost));
                }
            }
            // Diagonal steps can join cells that touch only at corners, so only the part
            // 4-connected to the center is kept.
            wet = connectedTo(wet, key(center.x(), center.z()));
            if (wet.size() < Math.min(target, 30)) return null;
            List<Long> work = new ArrayList<>(wet);
            // The work list grows while it is walked, so added cells get their own neighbours
            // checked; a needed neighbour that would pass 420 cells, lie beyond 28 blocks or be
            // ineligible rejects the basin.
            for (int i = 0; i < work.size(); i++) {
                Point point = point(work.get(i));
                for (int[] d : CARDINALS) {
                    int x = point.x() + d[0], z = point.z() + d[1];
                    long neighbor = key(x, z);
                    if (wet.contains(neighbor) || column(x, z).top() >= level) continue;
                    if (wet.size() >= 420 || Math.hypot(x - center.x(), z - center.z()) > 28 || !eligible(x, z, level)) return null;
                    wet.add(neighbor);
                    work.add(neighbor);
                }
            }
            return wet;
        }

        /**
         * Turns a footprint into cells at level, returning null if any column fails. Depth reaches
         * at least one below the top; edge cells need at least 1 and inner ones 2, or 3 on high
         * noise; then it is capped so the carve from max(top, level) stays within MAX_CARVE.
         * Example: level 70, top 72, inner: depth 2, cap 4, bed 68, carveTop 72.
         */
        private Map<Long, Cell> waterCells(Set<Long> footprint, int level, long id) {
            Map<Long, Cell> result = new HashMap<>();
            for (long key : footprint) {
                Point p = point(key);
                if (!eligible(p.x(), p.z(), level)) return null;
                boolean edge = false;
                for (int[] d : CARDINALS) edge |= !footprint.contains(key(p.x() + d[0], p.z() + d[1]));
                Column column = column(p.x(), p.z());
                // Example with ground below the level: level 70, top 67 gives max(4, 2) = 4, so
                // the bed at 66 sits one under the old top.
                int depth = Math.max(level - column.top() + 1, edge ? 1 : 2 + (terrainNoise(p.x(), p.z()) > .55 ? 1 : 0));
                depth = Math.min(depth, MAX_CARVE - Math.max(0, column.top() - level));
                if (depth < 1 || depth > MAX_DEPTH) return null;
                int bed = level - depth;
                // The bed must not be above the top, and the solid run must reach at least two
                // blocks under the bed.
                if (column.top() < bed || column.solidBottom() > bed - 2) return null;
                // Edges become sand; inner cells take clay where a shifted noise sample exceeds
                // 0.65, gravel otherwise.
                ShoreMaterial material = edge ? ShoreMaterial.SAND
                        : terrainNoise(p.x() + 73, p.z() - 19) > .65 ? ShoreMaterial.CLAY : ShoreMaterial.GRAVEL;
                result.put(key, new Cell(p.x(), p.z(), level, bed, Math.max(level, column.top()), material, id));
            }
            return result;
        }

        /**
         * Samples the terrain to verify each cell has solid blocks from bed - 2 to bed, and that
         * each cardinal side is solid from bed + 1 up to waterY unless that side is water at the
         * same level, above whose own bed no wall is needed. A side at another water level rejects
         * the whole set.
         */
        private boolean contained(Map<Long, Cell> wet) {
            for (Cell cell : wet.values()) {
                for (int y = cell.bedY() - 2; y <= cell.bedY(); y++) if (!solid(cell.x(), y, cell.z())) return false;
                for (int[] d : CARDINALS) {
                    int x = cell.x() + d[0], z = cell.z() + d[1];
                    Cell neighbor = wet.get(key(x, z));
                    // Cells of this candidate take precedence over already placed ones at the same
                    // key.
                    if (neighbor == null) neighbor = cells.get(key(x, z));
                    for (int y = cell.bedY() + 1; y <= cell.waterY(); y++) {
                        if (neighbor != null && neighbor.hasWater()) {
                            if (neighbor.waterY() != cell.waterY()) return false;
                            if (y > neighbor.bedY()) continue;
                        }
                        if (!solid(x, y, z)) return false;
                    }
                }
            }
            return true;
        }

        /**
         * Stores only columns that are not yet water, so overlap with an earlier feature keeps the
         * earlier cell and its featureId; the bounds still cover the whole footprint.
         */
        private void addFeature(long id, Kind kind, int level, List<Point> path, Map<Long, Cell> wet) {
            int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            int count = 0;
            for (Cell cell : wet.values()) {
                Cell old = cells.get(key(cell.x(), cell.z()));
                if (old == null || !old.hasWater()) { cells.put(key(cell.x(), cell.z()), cell); count++; }
                minX = Math.min(minX, cell.x()); minZ = Math.min(minZ, cell.z());
                maxX = Math.max(maxX, cell.x()); maxZ = Math.max(maxZ, cell.z());
            }
            features.add(new Feature(id, kind, level, path, count, new Bounds(minX, minZ, maxX, maxZ)));
        }

        /**
         * Searches by cost from the source centre on a 4-block lattice within 88 blocks, keeping
         * parent links and collecting refuges 44 to 76 blocks out whose top is at most 3 above the
         * level. Up to 24 refuges are tried, best cost per block of straight distance first; each
         * route becomes a corridor joined to a pool grown at the refuge, and the first that closes
         * its outlets, fills and is contained is stored at the source's level.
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
            // Caps the search at 1200 queue pops, stale ones included.
            while (!queue.isEmpty() && visited++ < 1_200) {
                Node node = queue.remove();
                long at = key(node.x(), node.z());
                if (node.cost() > costs.getOrDefault(at, Double.POSITIVE_INFINITY)) continue;
                double distance = Math.hypot(node.x() - start.x(), node.z() - start.z());
                if (distance >= 44 && distance <= 76 && column(node.x(), node.z()).top() <= level + 3) refuges.add(node);
                for (int[] d : NEIGHBORS) {
                    int x = node.x() + d[0] * GRID / 2, z = node.z() + d[1] * GRID / 2;
                    if (Math.hypot(x - start.x(), z - start.z()) > 88 || !eligible(x, z, level)) continue;
                    long next = key(x, z);
                    // Each step costs 4, plus 1.4 per block the ground differs from the level,
                    // plus up to 4 of noise, times about 1.414 on diagonals; eligibility is tested
                    // only at lattice points.
                    double cost = node.cost() + Math.hypot(d[0], d[1]) * (GRID / 2.0 + Math.abs(column(x, z).top() - level) * 1.4 + terrainNoise(x, z) * 4);
                    if (cost >= costs.getOrDefault(next, Double.POSITIVE_INFINITY)) continue;
                    costs.put(next, cost);
                    parent.put(next, at);
                    queue.add(new Node(x, z, cost));
                }
            }
            // Example: a refuge 60 blocks away at cost 120 rates 2.0 and is tried before one 50
            // away at cost 110, which rates 2.2.
            refuges.sort(Comparator.<Node>comparingDouble(n -> n.cost() / Math.hypot(n.x() - start.x(), n.z() - start.z()))
                    .thenComparingInt(Node::x).thenComparingInt(Node::z));
            int attempts = 0;
            for (Node refuge : refuges) {
                if (attempts++ >= 24) break;
                List<Point> path = new ArrayList<>();
                long cursor = key(refuge.x(), refuge.z());
                // Every node reached after the start has a parent, and refuges lie at least 44
                // blocks out, so this walk always ends at the start.
                while (cursor != startKey) {
                    path.add(point(cursor));
                    cursor = parent.get(cursor);
                }
                path.add(start);
                Collections.reverse(path);

                Set<Long> corridor = new HashSet<>();
                // Consecutive path points differ by 4 in x, z or both, so each segment is walked
                // in 4 unit steps using integer interpolation.
                for (int i = 1; i < path.size(); i++) {
                    Point a = path.get(i - 1), b = path.get(i);
                    int length = Math.max(Math.abs(b.x() - a.x()), Math.abs(b.z() - a.z()));
                    for (int step = 0; step <= length; step++) {
                        int x = a.x() + (b.x() - a.x()) * step / length;
                        int z = a.z() + (b.z() - a.z()) * step / length;
                        // The corridor widens where the noise is high.
                        int width = terrainNoise(x + 17, z + 29) > .65 ? 2 : 1;
                        for (int dx = -width; dx <= width; dx++) {
                            for (int dz = -width; dz <= width; dz++) {
                                // The test dx² + dz² ≤ width² + 1 gives a full 3 by 3 square at
                                // width 1 and a 21-cell square without its corners at width 2.
                                if (dx * dx + dz * dz <= width * width + 1) corridor.add(key(x + dx, z + dz));
                            }
                        }
                    }
                }
                // A refuge whose pool of up to 36 cells cannot grow at this level is skipped.
                Set<Long> refugePool = growBasin(new Point(refuge.x(), refuge.z()), level, 36);
                if (refugePool == null) continue;
                corridor.addAll(refugePool);
                // closeStreamOutlets may add cells to the corridor before waterCells fills it.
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
         * Tries up to 20 candidates whose coarse height range is at most 6, flattest first with up
         * to 2 of jitter, plants a 40-cell pond one or two below the surface and keeps it only if
         * addStream succeeds from it.
         */
        private boolean addPlateauStream(List<Candidate> candidates) {
            List<Candidate> plateaus = candidates.stream()
                    .filter(candidate -> flatness(candidate.x(), candidate.z()) <= 6)
                    .sorted(Comparator.comparingDouble((Candidate c) -> flatness(c.x(), c.z()) - random(seed + 91, c.x(), c.z()) * 2)
                            .thenComparingInt(Candidate::x)
                            .thenComparingInt(Candidate::z))
                    .toList();
            int attempts = 0;
            for (Candidate candidate : plateaus) {
                if (attempts++ >= 20) break;
                Point center = new Point(candidate.x(), candidate.z());
                // Uses a 24-block spacing here, tighter than the 38 blocks build requires.
                if (nearWater(center.x(), center.z(), 24)) continue;
                Column column = column(center.x(), center.z());
                if (column.top() < 64 || column.top() - column.solidBottom() < 7) continue;
                for (int level : new int[]{column.top() - 1, column.top() - 2}) {
                    Set<Long> footprint = growBasin(center, level, 40);
                    if (footprint == null) continue;
                    long id = featureId(features.size());
                    Map<Long, Cell> wet = waterCells(footprint, level, id);
                    if (wet == null || !contained(wet)) continue;
                    addFeature(id, Kind.POND, level, List.of(center), wet);
                    if (addStream(features.getLast())) return true;
                    // No stream could be attached: drop the pond again.
                    features.removeLast();
                    // Removing by featureId drops exactly the cells this pond stored, since
                    // addFeature never replaces earlier water; the next level then receives the
                    // same id.
                    cells.values().removeIf(cell -> cell.featureId() == id);
                }
            }
            return false;
        }

        /**
         * A missing coarse value reads -1000, which makes the range far exceed the plateau cutoff
         * of 6.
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
         * Same spill closure as in growBasin, but neighbours already holding water at level count
         * as closed, and the corridor may grow by at most 180 cells and never past 900; it extends
         * corridor in place and returns false on the first neighbour it cannot add.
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
                    if (corridor.contains(next) || old != null && old.hasWater() && old.waterY() == level) continue;
                    if (column(x, z).top() >= level) continue;
                    if (corridor.size() >= maximum || !eligible(x, z, level)) return false;
                    corridor.add(next);
                    work.add(next);
                }
            }
            return true;
        }

        /**
         * Breadth-first walk over 4-neighbours inside footprint; start is always in the result
         * even if footprint lacks it.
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

        /**
         * Adds a dry sand cell beside water where an unplanned column's top lies from waterY to
         * waterY + 2 over at least three solid blocks; visiting water in x, z order decides which
         * feature's id a bank beside two features receives.
         */
        private void addBanks() {
            List<Cell> water = cells.values().stream().filter(Cell::hasWater)
                    .sorted(Comparator.comparingInt(Cell::x).thenComparingInt(Cell::z)).toList();
            for (Cell cell : water) {
                for (int[] d : CARDINALS) {
                    int x = cell.x() + d[0], z = cell.z() + d[1];
                    if (cells.containsKey(key(x, z))) continue;
                    Column column = column(x, z);
                    if (column.top() >= cell.waterY() && column.top() <= cell.waterY() + 2 && column.solidBottom() <= column.top() - 2) {
                        // waterY -1 makes hasWater false; bedY and carveTop both stay at the
                        // existing top.
                        cells.put(key(x, z), new Cell(x, z, -1, column.top(), column.top(), ShoreMaterial.SAND, cell.featureId()));
                    }
                }
            }
        }

        /**
         * Compares against each feature's first path point only, not its whole footprint.
         */
        private boolean nearWater(int x, int z, int distance) {
            for (Feature feature : features) {
                Point point = feature.path().getFirst();
                if (Math.hypot(x - point.x(), z - point.z()) < distance) return true;
            }
            return false;
        }

        /**
         * Every density query passes here so densitySamples counts it; exact columns are cached,
         * coarse and containment samples are not.
         */
        private boolean solid(int x, int y, int z) {
            samples++;
            return sampler.sample(x, y, z) > 0;
        }

        /**
         * Because + binds tighter than ^, the seed is XORed with the constant plus the scaled
         * index and then mixed, so equal indexes give equal ids.
         */
        private long featureId(int index) { return mix(seed ^ 0x51A7E7L + index * 0x9E37_79B9_7F4A_7C15L); }

        /**
         * Value noise in [0, 1): hashed values at the four corners of the 8-block cell holding x,
         * z, blended by smoothstep weights. Example: x = 12 lies in cell 1 at fraction 0.5, whose
         * weight stays 0.5; floorMod puts x = -3 in cell -1 at 0.625.
         */
        private double terrainNoise(int x, int z) {
            int gx = Math.floorDiv(x, GRID), gz = Math.floorDiv(z, GRID);
            double tx = smooth(Math.floorMod(x, GRID) / (double) GRID);
            double tz = smooth(Math.floorMod(z, GRID) / (double) GRID);
            double a = random(seed + 31, gx, gz) * (1 - tx) + random(seed + 31, gx + 1, gz) * tx;
            double b = random(seed + 31, gx, gz + 1) * (1 - tx) + random(seed + 31, gx + 1, gz + 1) * tx;
            return a * (1 - tz) + b * tz;
        }
    }

    private static boolean inside(int x, int z, int radius) { return Math.hypot(x, z) < radius; }
    /**
     * Puts x in the high 32 bits and z in the low 32; masking z keeps a negative z from setting
     * the high half, and point reverses the packing exactly.
     */
    private static long key(int x, int z) { return ((long) x << 32) | ((long) z & 0xFFFF_FFFFL); }
    private static Point point(long key) { return new Point((int) (key >> 32), (int) key); }
    private static double smooth(double t) { return t * t * (3 - 2 * t); }
    /**
     * Keeps the top 53 bits of the mixed hash and scales by 2^-53, giving a double in [0, 1).
     */
    private static double random(long seed, int x, int z) { return (mix(seed ^ key(x, z)) >>> 11) * 0x1.0p-53; }
    /**
     * Xor-shifts around two odd multiplications spread every input bit across the whole output.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58_476D_1CE4_E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D0_49BB_1331_11EBL;
        return value ^ (value >>> 31);
    }
}
