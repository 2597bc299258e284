/*
 * Plans lakes, ponds, dry shore sediment and springs inside a circle around the origin, reading
 * terrain only through a density sampler where a positive value means solid. A Planner first
 * samples coarse heights on an 8-block grid and ranks hollows. It then grows up to five basins
 * with a cost-ordered flood fill, gives them depths, and keeps a basin only if the sampled rock
 * holds its water. Next it spreads dry sediment cells outward from every water cell, then places
 * springs: deep wall springs first (up to two), then cliff springs (up to three in total). Springs
 * must avoid the ground the earlier steps modified. All randomness is hashed from the seed, so
 * repeated calls with the same seed and sampler give the same result. The result is an immutable
 * Plan, indexed by column and by 16-block chunk.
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

/**
 * Deterministic hydrology (lakes, ponds, shore sediment and springs) planned from a density sampler.
 */
public final class LayeredHydrology {
    /**
     * Features stay inside this radius around the origin: candidate centers must be within RADIUS
     * - 24 and basin cells within RADIUS - 2. Spring searches reach further out, to RADIUS + 72
     * and RADIUS + 74.
     */
    public static final int RADIUS = 192;
    /**
     * waterCells caps depth at MAX_CARVE minus the height of the column top above the water level,
     * so the carve from the terrain top down to the bed is at most 4 blocks.
     */
    public static final int MAX_CARVE = 4;
    /**
     * waterCells rejects the whole basin if any cell's final depth is above this value or below 1.
     */
    public static final int MAX_DEPTH = 3;
    private static final int GRID = 8;
    /**
     * Connectivity and fill steps use only these four directions, while cost-based growth also
     * uses the diagonals in NEIGHBORS, each weighted by its Euclidean length.
     */
    private static final int[][] CARDINALS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] NEIGHBORS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    private LayeredHydrology() {
    }

    @FunctionalInterface
    public interface Sampler {
        /**
         * solid() treats any result above 0.0 as solid, so zero and negative values count as open
         * space.
         */
        float sample(int x, int y, int z);
    }

    public enum Kind {
        /**
         * build makes the first two accepted features lakes and every later one a pond.
         */
        POND,
        LAKE
    }

    /**
     * Water cells get STONE, GRAVEL, CLAY or SAND from wetMaterial, and only interior water cells
     * can be CLAY. Dry cells get STONE, GRAVEL, SAND or GRASS from dryMaterial.
     */
    public enum ShoreMaterial {
        SAND,
        GRAVEL,
        CLAY,
        STONE,
        GRASS
    }

    public record Point(int x, int z) {
    }

    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
    }

    public record Position(int x, int y, int z) {
    }

    public record FlowBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    /**
     * flowPath runs from the source to the lowest position the traced flow reached. flowBounds
     * encloses every position of the traced volume.
     */
    public record Spring(long id, Position source, Position outlet, List<Position> flowPath, FlowBounds flowBounds) {
        public Spring { flowPath = List.copyOf(flowPath); }
    }

    /**
     * waterY is -1 for dry sediment cells. For water cells, carveTop is the higher of the water
     * level and the terrain top, and open space runs from bedY + 1 up to carveTop. For dry cells,
     * carveTop is the column top. sedimentDepth is 3 to 5.
     */
    public record Cell(int x, int z, int waterY, int bedY, int carveTop, ShoreMaterial material, long featureId, int sedimentDepth) {
        public boolean hasWater() { return waterY >= 0; }
    }

    /**
     * path holds only the basin center, and nearWater reads its first element. waterCells counts
     * only the cells this feature newly claimed, while bounds cover every cell of its footprint.
     */
    public record Feature(long id, Kind kind, int waterY, List<Point> path, int waterCells, Bounds bounds) {
        public Feature { path = List.copyOf(path); }
    }

    /**
     * An immutable result. Cells are keyed by packed (x, z), and chunks by (x >> 4, z >> 4).
     * Springs are bucketed by the chunk of their source column only, so an outlet or flow may lie
     * in a neighboring chunk.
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

        private Plan(Map<Long, Cell> source, List<Feature> features, List<Spring> springs, Set<Position> springFlow,
                     int columns, long samples) {
            // Sorting by x then z gives cells() a fixed iteration order, independent of the
            // planner's hash map.
            List<Cell> sorted = source.values().stream()
                    .sorted(Comparator.comparingInt(Cell::x).thenComparingInt(Cell::z))
                    .toList();
            Map<Long, Cell> ordered = new LinkedHashMap<>();
            Map<Long, List<Cell>> byChunk = new HashMap<>();
            for (Cell cell : sorted) {
                ordered.put(key(cell.x(), cell.z()), cell);
                // The arithmetic shift floors negative coordinates, so x = -1 falls in chunk -1
                // and x = 15 in chunk 0.
                byChunk.computeIfAbsent(key(cell.x() >> 4, cell.z() >> 4), ignored -> new ArrayList<>()).add(cell);
            }
            byChunk.replaceAll((ignored, value) -> List.copyOf(value));
            this.cells = Collections.unmodifiableMap(ordered);
            this.chunks = Map.copyOf(byChunk);
            this.features = List.copyOf(features);
            this.springs = List.copyOf(springs);
            this.springFlow = Set.copyOf(springFlow);
            Map<Long, List<Spring>> groupedSprings = new HashMap<>();
            for (Spring spring : springs) {
                groupedSprings.computeIfAbsent(key(spring.source().x() >> 4, spring.source().z() >> 4),
                        ignored -> new ArrayList<>()).add(spring);
            }
            groupedSprings.replaceAll((ignored, value) -> List.copyOf(value));
            this.springChunks = Map.copyOf(groupedSprings);
            this.sampledColumns = columns;
            this.densitySamples = samples;
        }

        /**
         * Returns null when no cell was planned at that column.
         */
        public Cell cellAt(int x, int z) { return cells.get(key(x, z)); }
        public Collection<Cell> cells() { return cells.values(); }
        /**
         * Takes chunk coordinates, not block coordinates. An unplanned chunk yields an empty list.
         */
        public List<Cell> cellsInChunk(int x, int z) { return chunks.getOrDefault(key(x, z), List.of()); }
        public List<Feature> features() { return features; }
        public List<Spring> springs() { return springs; }
        public List<Spring> springsInChunk(int x, int z) { return springChunks.getOrDefault(key(x, z), List.of()); }
        /**
         * Tests exact membership in the union of all traced spring volumes, including each source
         * position.
         */
        public boolean allowsSpringFlow(int x, int y, int z) { return springFlow.contains(new Position(x, y, z)); }
        /**
         * Counts distinct full columns scanned by column(), not coarse grid points. densitySamples
         * counts every sampler call made during planning.
         */
        public int sampledColumns() { return sampledColumns; }
        public long densitySamples() { return densitySamples; }
    }

    public static Plan create(long seed, Sampler sampler) {
        // Each call uses a fresh Planner, so caches and counters are never shared between plans.
        return new Planner(seed, sampler).build();
    }

    /**
     * top is the highest solid y found scanning down from 383 to 24, or -1 if none. solidBottom is
     * the lowest y of the unbroken solid run below top, limited to 16 blocks under it.
     */
    private record Column(int top, int solidBottom) {
    }

    private record Candidate(int x, int z, double score) {
    }

    private record Node(int x, int z, double cost) {
    }

    /**
     * Ties on cost break by x then z, so equal-cost nodes always leave the queue in the same
     * order.
     */
    private static final Comparator<Node> NODE_ORDER = Comparator
            .comparingDouble(Node::cost)
            .thenComparingInt(Node::x)
            .thenComparingInt(Node::z);

    /**
     * Holds the caches (full columns, coarse heights) and the growing cells map. Later stages read
     * that map: basins check against earlier water, sediment spreads from it, and spring placement
     * avoids it.
     */
    private static final class Planner {
        private final long seed;
        private final Sampler sampler;
        private final Map<Long, Column> columns = new HashMap<>();
        private final Map<Long, Integer> coarse = new HashMap<>();
        private final Map<Long, Cell> cells = new HashMap<>();
        private final List<Feature> features = new ArrayList<>();
        private final List<Spring> springs = new ArrayList<>();
        private final Set<Position> springFlow = new HashSet<>();
        private long samples;

        Planner(long seed, Sampler sampler) {
            this.seed = seed;
            this.sampler = sampler;
        }

        /**
         * The order of stages matters. Sediment runs after all basins so it can surround every
         * water body. Springs run last, because nearModifiedGround and flowSolid read the finished
         * cells.
         */
        Plan build() {
            List<Candidate> candidates = candidates();
            int attempts = 0;
            for (Candidate candidate : candidates) {
                // attempts counts every candidate examined, including skipped ones, so at most 96
                // candidates are tried even if fewer than five features result.
                if (features.size() >= 5 || attempts++ >= 96) break;
                Point center = new Point(candidate.x(), candidate.z());
                // A center closer than 38 blocks to an existing feature's center is skipped.
                if (nearWater(center.x(), center.z(), 38)) continue;
                Column column = column(center.x(), center.z());
                // Requires a top of at least 64 and at least 7 blocks of unbroken solid below it.
                // Since solidBottom stops 16 below top, that difference is at most 16.
                if (column.top() < 64 || column.top() - column.solidBottom() < 7) continue;
                Kind kind = features.size() < 2 ? Kind.LAKE : Kind.POND;
                // random returns [0, 1), so a lake targets 190 to 319 cells and a pond 55 to 109.
                int target = kind == Kind.LAKE ? 190 + (int) (random(seed, center.x(), center.z()) * 130.0)
                        : 55 + (int) (random(seed + 1, center.x(), center.z()) * 55.0);
                // Tries a water level one above, at, and one below the center's top, and keeps the
                // first that yields a contained basin.
                for (int level : new int[] {column.top() + 1, column.top(), column.top() - 1}) {
                    Set<Long> footprint = growBasin(center, level, target);
                    if (footprint == null) continue;
                    // The id comes from the current feature count, so rejected tries do not use up
                    // ids.
                    long id = featureId(features.size());
                    Map<Long, Cell> wet = waterCells(footprint, level, id);
                    if (wet == null || !contained(wet)) continue;
                    addFeature(id, kind, level, List.of(center), wet);
                    break;
                }
            }
            addSedimentSheets();
            addLowerWallSprings();
            addSprings();
            return new Plan(cells, features, springs, springFlow, columns.size(), samples);
        }

        /**
         * Fills the coarse height map over the whole circle first, because each candidate's score
         * reads its four cardinal grid neighbors.
         */
        private List<Candidate> candidates() {
            for (int x = -RADIUS; x <= RADIUS; x += GRID) {
                for (int z = -RADIUS; z <= RADIUS; z += GRID) {
                    if (inside(x, z, RADIUS)) coarse.put(key(x, z), coarseTop(x, z));
                }
            }
            List<Candidate> result = new ArrayList<>();
            // Starting at -RADIUS + 8 stays on the same 8-block lattice as the coarse fill, which
            // starts at -192.
            for (int x = -RADIUS + 8; x < RADIUS; x += GRID) {
                for (int z = -RADIUS + 8; z < RADIUS; z += GRID) {
                    int height = coarse.getOrDefault(key(x, z), -1);
                    if (height < 64 || !inside(x, z, RADIUS - 24)) continue;
                    double average = 0;
                    boolean safe = true;
                    for (int[] d : CARDINALS) {
                        int neighbor = coarse.getOrDefault(key(x + d[0] * GRID, z + d[1] * GRID), -1);
                        // A neighbor absent from the map reads as -1, which fails the 64 test. Any
                        // neighbor below 64, or differing by more than 16 from the center,
                        // excludes the point.
                        if (neighbor < 64 || Math.abs(neighbor - height) > 16) safe = false;
                        average += neighbor * 0.25;
                    }
                    // Points lower than their neighbors score higher. For example, height 70 with
                    // neighbors 74, 74, 72 and 76 averages 74, giving 8 plus up to 3 of noise.
                    if (safe) result.add(new Candidate(x, z, (average - height) * 2.0
                            + random(seed + 2, x, z) * 3.0));
                }
            }
            // Highest score first, with ties broken by x then z.
            result.sort(Comparator.comparingDouble(Candidate::score).reversed()
                    .thenComparingInt(Candidate::x).thenComparingInt(Candidate::z));
            return result;
        }

        /**
         * Steps 4 blocks at a time from 383 down to 32, so the result can be up to 3 below the
         * true surface. It returns -1 if no sample is solid.
         */
        private int coarseTop(int x, int z) {
            for (int y = 383; y >= 32; y -= 4) if (solid(x, y, z)) return y;
            return -1;
        }

        private Column column(int x, int z) {
            long key = key(x, z);
            Column old = columns.get(key);
            if (old != null) return old;
            int top = -1;
            for (int y = 383; y >= 24; y--) if (solid(x, y, z)) {
                top = y;
                break;
            }
            int bottom = top;
            // The run stops at the first open block or at max(16, top - 16). For example, top 80
            // can give a bottom no lower than 64. A top of -1 leaves the bottom at -1.
            if (top >= 0) while (bottom > Math.max(16, top - 16) && solid(x, bottom - 1, z)) bottom--;
            Column created = new Column(top, bottom);
            columns.put(key, created);
            return created;
        }

        /**
         * A column can hold water at a level only if the level is in [32, 383) and the column lies
         * inside RADIUS - 2. It must not already hold water at another level, and its top must be
         * within 3 below to 3 above the level. Its solid run must reach 4 below min(top, level -
         * 1). For example, level 70 and top 68 need solidBottom <= 64.
         */
        private boolean eligible(int x, int z, int level) {
            if (level < 32 || level >= 383 || !inside(x, z, RADIUS - 2)) return false;
            Cell old = cells.get(key(x, z));
            if (old != null && old.hasWater() && old.waterY() != level) return false;
            Column column = column(x, z);
            return column.top() >= level - 3
                    && column.top() < level + 4
                    && column.solidBottom() <= Math.min(column.top(), level - 1) - 4;
        }

        /**
         * Grows the basin with a Dijkstra-style search from the center, stopping once target cells
         * are wet. Step cost rises by 0.8 per block that a column's top stands above the level,
         * plus two noise terms, which makes shores irregular. Returns null if the result is too
         * small or the spill fill fails.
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
                // Lazy deletion: stale queue entries with a higher cost than the recorded best are
                // skipped. Popped nodes that have become ineligible are also dropped.
                if (current.cost() > costs.getOrDefault(key(current.x(), current.z()), Double.POSITIVE_INFINITY)
                        || !eligible(current.x(), current.z(), level)) continue;
                wet.add(key(current.x(), current.z()));
                for (int[] d : NEIGHBORS) {
                    int x = current.x() + d[0];
                    int z = current.z() + d[1];
                    // Growth stops 28 blocks from the center, while the spill fill below may reach
                    // 32.
                    if (Math.hypot(x - center.x(), z - center.z()) > 28.0
                            || wet.contains(key(x, z)) || !eligible(x, z, level)) continue;
                    double step = Math.hypot(d[0], d[1]);
                    // For example, a diagonal step onto a top 2 above the level costs sqrt(2) * (1
                    // + 1.6 + noise), where the two noise terms add up to 4.5 and 3.5.
                    double cost = current.cost() + step * (1.0
                            + Math.max(0, column(x, z).top() - level) * 0.8
                            + terrainNoise(x, z) * 4.5
                            + field(x + 71, z - 93, 21, 107L) * 3.5);
                    if (cost >= costs.getOrDefault(key(x, z), Double.POSITIVE_INFINITY)) continue;
                    costs.put(key(x, z), cost);
                    queue.add(new Node(x, z, cost));
                }
            }
            // Keep only the part of the basin connected to the center.
            wet = connectedTo(wet, key(center.x(), center.z()));
            // Growth uses 8 directions but connectedTo keeps only 4-connected cells, so cells
            // joined only diagonally are dropped here. With build's targets of at least 55, the
            // minimum is always 30.
            if (wet.size() < Math.min(target, 30)) return null;
            // Absorb adjacent columns lying below the water level so the basin cannot spill;
            // reject the basin if this fill grows too large, too far or onto ineligible ground.
            List<Long> work = new ArrayList<>(wet);
            // work grows while it is being iterated, which makes this a breadth-first fill. Each
            // absorbed low column is itself checked for further low neighbors.
            for (int i = 0; i < work.size(); i++) {
                Point point = point(work.get(i));
                for (int[] d : CARDINALS) {
                    int x = point.x() + d[0];
                    int z = point.z() + d[1];
                    long neighbor = key(x, z);
                    if (wet.contains(neighbor) || column(x, z).top() >= level) continue;
                    // Any single failing neighbor rejects the entire basin.
                    if (wet.size() >= 420 || Math.hypot(x - center.x(), z - center.z()) > 32.0
                            || !eligible(x, z, level)) return null;
                    wet.add(neighbor);
                    work.add(neighbor);
                }
            }
            return wet;
        }

        /**
         * Gives each footprint column a bed and material. One failing column returns null,
         * discarding the whole basin.
         */
        private Map<Long, Cell> waterCells(Set<Long> footprint, int level, long id) {
            Map<Long, Cell> result = new HashMap<>();
            for (long key : footprint) {
                Point p = point(key);
                if (!eligible(p.x(), p.z(), level)) return null;
                boolean edge = false;
                // A column is an edge if any cardinal neighbor lies outside the footprint. Edges
                // get depth 1, while interior cells get 2 or 3 depending on noise.
                for (int[] d : CARDINALS) edge |= !footprint.contains(key(p.x() + d[0], p.z() + d[1]));
                Column column = column(p.x(), p.z());
                // The first term makes columns that dip below the level reach at least one block
                // under their own top. For example, level 70 with top 70 at an interior cell where
                // noise > 0.55 gives max(1, 3) = 3, so bed 67. With top 72, max(-1, 2) = 2, the
                // cap 4 - 2 = 2 keeps it, and the bed is 68.
                int depth = Math.max(level - column.top() + 1, edge ? 1
                        : 2 + (terrainNoise(p.x(), p.z()) > 0.55 ? 1 : 0));
                depth = Math.min(depth, MAX_CARVE - Math.max(0, column.top() - level));
                // A column whose top sits 3 below the level needs depth 4 and is rejected. A top 4
                // or more above the level leaves a cap below 1.
                if (depth < 1 || depth > MAX_DEPTH) return null;
                int bed = level - depth;
                // The bed must lie in the column's solid run, with at least two more solid blocks
                // below it.
                if (column.top() < bed || column.solidBottom() > bed - 2) return null;
                ShoreMaterial material = wetMaterial(p.x(), p.z(), edge);
                int sedimentDepth = sedimentDepth(p.x(), p.z());
                // The run must also extend one block past the sediment layer under the bed.
                if (column.solidBottom() > bed - sedimentDepth - 1) return null;
                result.put(key, new Cell(p.x(), p.z(), level, bed, Math.max(level, column.top()), material, id, sedimentDepth));
            }
            return result;
        }

        /**
         * Checks against the raw sampler, so carving by earlier features is not seen here. Each
         * cell needs solid blocks from bed - 2 to bed, and a wall from bed + 1 up to the water
         * surface on each cardinal side. A side counts as open only where it is water at the same
         * level and above that water's own bed. Adjacent water at a different level rejects the
         * basin.
         */
        private boolean contained(Map<Long, Cell> wet) {
            for (Cell cell : wet.values()) {
                for (int y = cell.bedY() - 2; y <= cell.bedY(); y++) if (!solid(cell.x(), y, cell.z())) return false;
                for (int[] d : CARDINALS) {
                    int x = cell.x() + d[0], z = cell.z() + d[1];
                    Cell neighbor = wet.get(key(x, z));
                    // Cells in this basin take precedence over already planned cells at the same
                    // column.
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
         * A column that already holds water keeps its existing cell and is not counted. Bounds
         * still cover every cell passed in.
         */
        private void addFeature(long id, Kind kind, int level, List<Point> path, Map<Long, Cell> wet) {
            int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE, count = 0;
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
         * The start column is always in the result, even when it is not in the footprint.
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

        private record ShoreNode(int x, int z, int level, long feature, double cost) {
        }

        /**
         * A multi-source Dijkstra seeded with every water cell at cost 0. It spreads over dry
         * columns whose top lies 0 to 5 above the source level, up to cost 19. Rejected positions
         * are not expanded, so a sheet grows only through accepted cells. On equal cost, the lower
         * feature id is taken first.
         */
        private void addSedimentSheets() {
            Comparator<ShoreNode> order = Comparator.comparingDouble(ShoreNode::cost)
                    .thenComparingInt(ShoreNode::x)
                    .thenComparingInt(ShoreNode::z)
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
                // Stale entries are skipped, so each position is handled at most once, at its best
                // cost.
                if (node.cost() > best.getOrDefault(key(node.x(), node.z()), Double.POSITIVE_INFINITY)) continue;
                Column column = column(node.x(), node.z());
                Cell existing = cells.get(key(node.x(), node.z()));
                if (existing == null) {
                    // Each column gets its own reach limit of 9 to 19.
                    double extent = 9.0 + field(node.x(), node.z(), 25, 131L) * 10.0;
                    if (node.cost() > extent
                            || column.top() - node.level() < 0
                            || column.top() - node.level() > 5) continue;
                    // The terrace rises one block per 4.5 of cost. For example, level 70, top 73
                    // and cost 6 give terrace 71, so bed = max(70, max(71, min(73, 71))) = 71. The
                    // bed never falls below the level or more than 2 under the top.
                    int terrace = node.level() + (int) Math.floor(node.cost() / 4.5);
                    int bed = Math.max(node.level(), Math.max(column.top() - 2, Math.min(column.top(), terrace)));
                    int depth = sedimentDepth(node.x(), node.z());
                    if (column.solidBottom() > bed - depth - 1) continue;
                    boolean safe = true;
                    for (int[] d : CARDINALS) {
                        Cell next = cells.get(key(node.x() + d[0], node.z() + d[1]));
                        // Rejects a dry bed lying below the surface of any cardinally adjacent
                        // water cell.
                        if (next != null && next.hasWater() && bed < next.waterY()) safe = false;
                    }
                    if (!safe) continue;
                    // The cost-to-extent ratio, in [0, 1], lets dryMaterial turn to grass farther
                    // from the water.
                    ShoreMaterial material = dryMaterial(node.x(), node.z(), node.cost() / extent);
                    cells.put(key(node.x(), node.z()), new Cell(node.x(), node.z(), -1, bed, column.top(),
                            material, node.feature(), depth));
                }
                // Water columns are not entered again, and only neighbors whose top lies within 0
                // to 5 above the source level are queued.
                for (int[] d : NEIGHBORS) {
                    int x = node.x() + d[0], z = node.z() + d[1];
                    if (!inside(x, z, RADIUS - 2)) continue;
                    Cell water = cells.get(key(x, z));
                    if (water != null && water.hasWater()) continue;
                    Column next = column(x, z);
                    if (next.top() < node.level() || next.top() > node.level() + 5) continue;
                    // For example, a cardinal step onto a column 2 higher, with field value 0.5,
                    // costs 0.7 + 0.64 + 0.3 = 1.64.
                    double cost = node.cost() + Math.hypot(d[0], d[1]) * (0.7
                            + Math.abs(next.top() - column.top()) * 0.32
                            + field(x, z, 12, 211L) * 0.6);
                    // 19 equals the largest possible extent, 9 + 10, so costlier positions could
                    // never be accepted.
                    if (cost > 19.0 || cost >= best.getOrDefault(key(x, z), Double.POSITIVE_INFINITY)) continue;
                    best.put(key(x, z), cost);
                    queue.add(new ShoreNode(x, z, node.level(), node.feature(), cost));
                }
            }
        }

        /**
         * The field is in [0, 1), so the truncated term is 0 to 2 and the depth is 3 to 5.
         */
        private int sedimentDepth(int x, int z) { return 3 + (int) (field(x, z, 15, 319L) * 2.999); }

        /**
         * Geology blends a broad and a fine field. Below 0.46 gives stone, below 0.65 gravel,
         * above 0.78 on an interior cell clay, and otherwise sand.
         */
        private ShoreMaterial wetMaterial(int x, int z, boolean edge) {
            double geology = field(x, z, 24, 503L) * 0.75 + field(x, z, 7, 509L) * 0.25;
            if (geology < 0.46) return ShoreMaterial.STONE;
            if (geology < 0.65) return ShoreMaterial.GRAVEL;
            return !edge && geology > 0.78 ? ShoreMaterial.CLAY : ShoreMaterial.SAND;
        }

        /**
         * Uses the same geology fields as wetMaterial, so dry shore continues the water's material
         * pattern. For example, grass noise 0.3 turns positions farther than 0.795 of the extent
         * to grass.
         */
        private ShoreMaterial dryMaterial(int x, int z, double distance) {
            double geology = field(x, z, 24, 503L) * 0.75 + field(x, z, 7, 509L) * 0.25;
            double grass = field(x + 103, z - 137, 19, 521L);
            if (grass > 0.62 || distance > 0.60 + grass * 0.65) return ShoreMaterial.GRASS;
            if (geology < 0.46) return ShoreMaterial.STONE;
            if (geology < 0.65) return ShoreMaterial.GRAVEL;
            return ShoreMaterial.SAND;
        }

        /**
         * x and z are a coarse grid point, and (dx, dz) is the cardinal direction toward the
         * neighbor at least 16 lower.
         */
        private record Cliff(int x, int z, int dx, int dz, double score) {
        }

        /**
         * reach is how many more horizontal steps the flow may spread before it must fall.
         */
        private record FlowNode(Position position, int reach) {
        }

        private record Flow(Set<Position> volume, List<Position> path, FlowBounds bounds) {
        }

        /**
         * coarse is filled lazily here, since this circle extends beyond the one candidates()
         * sampled. The score weights the drop at 0.06 per block, with the drop capped at 64 (so up
         * to 3.84), plus up to 3 of noise.
         */
        private void addSprings() {
            List<Cliff> cliffs = new ArrayList<>();
            for (int x = -RADIUS - 72; x <= RADIUS + 72; x += GRID) {
                for (int z = -RADIUS - 72; z <= RADIUS + 72; z += GRID) {
                    if (!inside(x, z, RADIUS + 72)) continue;
                    int top = coarse.computeIfAbsent(key(x, z), ignored -> coarseTop(point(ignored).x(), point(ignored).z()));
                    if (top < 88) continue;
                    for (int[] d : CARDINALS) {
                        int nx = x + d[0] * GRID, nz = z + d[1] * GRID;
                        int lower = coarse.computeIfAbsent(key(nx, nz), ignored -> coarseTop(
                                point(ignored).x(), point(ignored).z()));
                        if (top - lower >= 16) cliffs.add(new Cliff(x, z, d[0], d[1],
                                Math.min(64, top - lower) * 0.06 + random(seed + 811, x + d[0], z + d[1]) * 3.0));
                    }
                }
            }
            cliffs.sort(Comparator.comparingDouble(Cliff::score).reversed()
                    .thenComparingInt(Cliff::x).thenComparingInt(Cliff::z)
                    .thenComparingInt(Cliff::dx).thenComparingInt(Cliff::dz));

            int attempts = 0;
            for (Cliff cliff : cliffs) {
                // The count includes lower wall springs, so this stage adds springs only while
                // fewer than three exist. At most 160 cliffs are examined.
                if (springs.size() >= 3 || attempts++ >= 160) break;
                boolean placed = false;
                for (int tangent : new int[] {0, -2, 2, -4, 4}) {
                    for (int along = 0; along < GRID; along++) {
                        // Walks up to 7 blocks toward the lower side, shifted sideways by tangent.
                        // For dx = 1 and dz = 0 this is x = cx + along and z = cz + tangent.
                        int x = cliff.x() + cliff.dx() * along - cliff.dz() * tangent;
                        int z = cliff.z() + cliff.dz() * along + cliff.dx() * tangent;
                        if (!inside(x, z, RADIUS + 74)) continue;
                        int ox = x + cliff.dx(), oz = z + cliff.dz();
                        Column rock = column(x, z);
                        Column lowerColumn = column(ox, oz);
                        // The rock column must top out at 80 or higher and stand at least 14 above
                        // the column one step outward.
                        if (rock.top() < 80 || rock.top() - lowerColumn.top() < 14) continue;
                        // For example, a rock top of 100 beside a lower top of 82 gives floor
                        // max(64, 80, 90) = 90, so heights 95 and 92 are tried.
                        int floor = Math.max(64, Math.max(rock.top() - 20, lowerColumn.top() + 8));
                        for (int y = rock.top() - 5; y >= floor; y -= 3) {
                            Position source = new Position(x, y, z);
                            Position outlet = new Position(ox, y, oz);
                            if (nearModifiedGround(source, 32) || !separatedSpring(source)
                                    || !springNiche(source, cliff.dx(), cliff.dz())) continue;
                            Flow flow = traceSpring(source, outlet);
                            // The flow must descend at least 12 blocks below the source.
                            if (flow == null || flow.bounds().minY() > y - 12) continue;
                            // + binds tighter than ^, so the count times the constant is added
                            // before the xor with the seed.
                            long id = mix(seed ^ 6259110L + springs.size() * 0x9E3779B97F4A7C15L);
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
         * The vertical gap is 0 when the source height lies between the bottom of a cell's
         * sediment and its carveTop, and otherwise the distance to the nearer end. For example,
         * bed 70, sediment 3, carveTop 72 and source y 90 at 20 horizontal give dy = 18 and a
         * distance of about 26.9, which is near.
         */
        private boolean nearModifiedGround(Position source, int distance) {
            for (Cell cell : cells.values()) {
                int dy = Math.max(Math.max(cell.bedY() - cell.sedimentDepth() - source.y(), 0),
                        source.y() - cell.carveTop());
                double horizontal = Math.hypot(source.x() - cell.x(), source.z() - cell.z());
                if (Math.hypot(horizontal, dy) < distance) return true;
            }
            return false;
        }

        /**
         * A source passes only if, against every existing spring, its 3D distance is at least 64
         * and its height differs by at least 12.
         */
        private boolean separatedSpring(Position source) {
            for (Spring spring : springs) {
                double horizontal = Math.hypot(source.x() - spring.source().x(),
                        source.z() - spring.source().z());
                int dy = Math.abs(source.y() - spring.source().y());
                if (Math.hypot(horizontal, dy) >= 64 && dy >= 12) continue;
                return false;
            }
            return true;
        }

        private record Wall(int x, int y, int z, int dx, int dz, double score) {
        }

        /**
         * Samples every 16 blocks, from 32 below the coarse top down to 64. It keeps each solid
         * point with open space 4 blocks away in a cardinal direction. The score is up to 3 of
         * noise plus 0.015 per block below the top, capped at 100 blocks.
         */
        private void addLowerWallSprings() {
            List<Wall> candidates = new ArrayList<>();
            for (int x = -RADIUS - 48; x <= RADIUS + 48; x += 16) {
                for (int z = -RADIUS - 48; z <= RADIUS + 48; z += 16) {
                    if (!inside(x, z, RADIUS + 48)) continue;
                    int top = coarse.computeIfAbsent(key(x, z),
                            ignored -> coarseTop(point(ignored).x(), point(ignored).z()));
                    for (int y = top - 32; y >= 64; y -= 16) {
                        if (!solid(x, y, z)) continue;
                        for (int[] direction : CARDINALS) {
                            if (solid(x + direction[0] * 4, y, z + direction[1] * 4)) continue;
                            candidates.add(new Wall(x, y, z, direction[0], direction[1],
                                    random(seed + 1217 + y, x + direction[0], z + direction[1]) * 3
                                            + Math.min(100, top - y) * 0.015));
                        }
                    }
                }
            }
            candidates.sort(Comparator.comparingDouble(Wall::score).reversed()
                    .thenComparingInt(Wall::x).thenComparingInt(Wall::z)
                    .thenComparingInt(Wall::y).thenComparingInt(Wall::dx)
                    .thenComparingInt(Wall::dz));

            int attempts = 0;
            for (Wall candidate : candidates) {
                // Runs before addSprings, so this stage stops at two springs and leaves room for
                // cliff springs. At most 96 candidates are examined.
                if (springs.size() >= 2 || attempts++ >= 96) break;
                boolean placed = false;
                for (int tangent : new int[] {0, -2, 2}) {
                    for (int along = 0; along < 4; along++) {
                        int x = candidate.x() + candidate.dx() * along - candidate.dz() * tangent;
                        int z = candidate.z() + candidate.dz() * along + candidate.dx() * tangent;
                        for (int dy : new int[] {0, 3, -3, 6, -6}) {
                            int y = candidate.y() + dy;
                            // Keeps sources at y 56 or above and at least 24 blocks below their
                            // column top.
                            if (y < 56 || column(x, z).top() - y < 24) continue;
                            Position source = new Position(x, y, z);
                            if (nearModifiedGround(source, 32) || !separatedSpring(source)
                                    || !springNiche(source, candidate.dx(), candidate.dz())) continue;
                            Position outlet = new Position(x + candidate.dx(), y, z + candidate.dz());
                            Flow flow = traceSpring(source, outlet);
                            if (flow == null || flow.bounds().minY() > y - 12) continue;
                            long id = mix(seed ^ 6259110L + springs.size() * 0x9E3779B97F4A7C15L);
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
         * The source column must be solid from 3 below to 1 above the source. The three sides
         * other than the outlet direction must be solid at the source height. The outlet column
         * must be open for 9 blocks, from the source height down to 8 below.
         */
        private boolean springNiche(Position source, int dx, int dz) {
            for (int y = source.y() - 3; y <= source.y() + 1; y++) {
                if (!solid(source.x(), y, source.z())) return false;
            }
            for (int[] d : CARDINALS) {
                if (d[0] != dx || d[1] != dz) {
                    if (!solid(source.x() + d[0], source.y(), source.z() + d[1])) return false;
                }
            }
            for (int y = source.y(); y >= source.y() - 8; y--) {
                if (solid(source.x() + dx, y, source.z() + dz)) return false;
            }
            return true;
        }

        /**
         * Breadth-first spread resembling liquid. Falling into an open block resets reach to 7,
         * while standing on solid spreads sideways with reach reduced by one. A position is queued
         * again when it is reached with more remaining reach. Returns null if the outlet is never
         * reached.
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
                if (node.reach() < reach.getOrDefault(at, -1)) continue;
                // Strict < keeps the first position processed at the lowest height.
                if (at.y() < lowest.y()) lowest = at;
                // Give up on flows that spread over too many positions.
                if (reach.size() > 24_000) return null;
                // Positions at y 0 or below neither fall nor spread.
                if (at.y() <= 0) continue;

                Position below = new Position(at.x(), at.y() - 1, at.z());
                if (!flowSolid(below, source)) {
                    enqueueFlow(below, 7, at, queue, reach, parent);
                } else if (node.reach() > 0) {
                    for (int[] d : CARDINALS) {
                        Position next = new Position(at.x() + d[0], at.y(), at.z() + d[1]);
                        if (!flowSolid(next, source)) enqueueFlow(next, node.reach() - 1, at, queue, reach, parent);
                    }
                }
            }
            // Requiring the outlet ties the flow to the intended open face of the niche.
            if (!reach.containsKey(outlet)) return null;

            int minX = source.x(), maxX = source.x(), minY = source.y(), maxY = source.y();
            int minZ = source.z(), maxZ = source.z();
            for (Position position : reach.keySet()) {
                minX = Math.min(minX, position.x());
                maxX = Math.max(maxX, position.x());
                minY = Math.min(minY, position.y());
                maxY = Math.max(maxY, position.y());
                minZ = Math.min(minZ, position.z());
                maxZ = Math.max(maxZ, position.z());
            }
            List<Position> path = new ArrayList<>();
            // Parents are recorded only on first discovery, from an already discovered position,
            // so the chain runs back to the source, which has no parent.
            for (Position at = lowest; at != null; at = parent.get(at)) path.add(at);
            Collections.reverse(path);
            return new Flow(Set.copyOf(reach.keySet()), path, new FlowBounds(minX, minY, minZ, maxX, maxY, maxZ));
        }

        /**
         * The source counts as open even though the niche requires it to be solid. A planned
         * cell's open span, above its bed up to carveTop, also counts as open.
         */
        private boolean flowSolid(Position at, Position source) {
            if (at.equals(source)) return false;
            Cell cell = cells.get(key(at.x(), at.z()));
            if (cell != null && at.y() > cell.bedY() && at.y() <= cell.carveTop()) return false;
            return solid(at.x(), at.y(), at.z());
        }

        private static void enqueueFlow(Position next, int available, Position from,
                                        ArrayDeque<FlowNode> queue, Map<Position, Integer> reach,
                                        Map<Position, Position> parent) {
            // Only a strictly larger remaining reach replaces the recorded one.
            if (available <= reach.getOrDefault(next, -1)) return;
            if (!reach.containsKey(next)) parent.put(next, from);
            reach.put(next, available);
            queue.addLast(new FlowNode(next, available));
        }

        /**
         * Measures only to each feature's center point, not to its cells.
         */
        private boolean nearWater(int x, int z, int distance) {
            for (Feature feature : features) {
                Point point = feature.path().getFirst();
                if (Math.hypot(x - point.x(), z - point.z()) < distance) return true;
            }
            return false;
        }

        private boolean solid(int x, int y, int z) {
            // Every density query is counted, including cached-column scans and spring tracing.
            samples++;
            return sampler.sample(x, y, z) > 0.0f;
        }

        private long featureId(int index) {
            return mix(seed ^ 5351399L + index * 0x9E3779B97F4A7C15L);
        }

        private double terrainNoise(int x, int z) {
            return field(x, z, 8, 31L);
        }

        /**
         * Value noise: lattice values every scale blocks, blended bilinearly with smoothstep
         * weights, giving results in [0, 1). For example, x = 10 at scale 8 uses cell 1 with tx =
         * smooth(0.25) = 0.15625. floorDiv and floorMod put x = -1 in cell -1 at offset 7.
         */
        private double field(int x, int z, int scale, long salt) {
            int gx = Math.floorDiv(x, scale), gz = Math.floorDiv(z, scale);
            double tx = smooth((double) Math.floorMod(x, scale) / scale);
            double tz = smooth((double) Math.floorMod(z, scale) / scale);
            double low = random(seed + salt, gx, gz) * (1.0 - tx)
                    + random(seed + salt, gx + 1, gz) * tx;
            double high = random(seed + salt, gx, gz + 1) * (1.0 - tx)
                    + random(seed + salt, gx + 1, gz + 1) * tx;
            return low * (1.0 - tz) + high * tz;
        }
    }

    /**
     * Strict: a point exactly at the radius is outside.
     */
    private static boolean inside(int x, int z, int radius) { return Math.hypot(x, z) < radius; }

    /**
     * Packs x into the high 32 bits and z, unsigned, into the low 32. For example, x = -1 and z =
     * 2 give 0xFFFFFFFF00000002.
     */
    private static long key(int x, int z) { return ((long) x << 32) | (z & 0xffffffffL); }

    /**
     * Reverses key: the arithmetic shift restores x's sign, and the int cast restores z.
     */
    private static Point point(long key) { return new Point((int) (key >> 32), (int) key); }

    /**
     * 3t² - 2t³, which maps 0 to 0 and 1 to 1 with zero slope at both ends.
     */
    private static double smooth(double t) { return t * t * (3.0 - 2.0 * t); }

    private static double random(long seed, int x, int z) {
        // Keeps the top 53 bits of the hash and scales them by 2^-53, giving a double in [0, 1).
        return (mix(seed ^ key(x, z)) >>> 11) * 0x1.0p-53;
    }

    /**
     * The SplitMix64 finalizer mixes every input bit across the whole result.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
