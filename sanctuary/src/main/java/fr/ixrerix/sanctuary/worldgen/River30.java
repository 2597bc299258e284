/*
 * Plans a river by sampling terrain column tops on an 8-block grid and linking neighbouring grid
 * points whose heights and intermediate columns allow passage. Only the largest connected group of
 * points is kept. Dijkstra then runs from the extreme node along four directions derived from the
 * seed, and the path whose far endpoint lies farthest from its start is kept. That path is widened
 * into a five-column strip of water cells and wrapped in a plan, which openBanks extends with
 * short stone outlets. The Rock cache of column tops is shared by node sampling, edge checks and
 * cell building.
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
import java.util.TreeMap;
import java.util.TreeSet;

/** Routes a river across the largest connected set of terrain columns and cuts outlets through its banks. */
public final class River30 {
    /**
     * Grid spacing between nodes, and also the number of single-block steps walked between
     * consecutive path nodes.
     */
    private static final int STEP = 8;
    /**
     * The four axis directions; their order fixes neighbour list order and which outlet direction
     * is tried first.
     */
    private static final int[][] DIR = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /**
     * Priority queue entry; an entry whose cost no longer matches the recorded cost is stale and
     * gets skipped.
     */
    private record Node(long key, double cost) {}

    /**
     * Caches each column's top by packed key and counts every sampler call, including calls made
     * while filling the cache.
     */
    private static final class Rock {
        final PopulationHydrology.Sampler sampler;
        final Map<Long, Integer> tops = new HashMap<>();
        int samples;

        Rock(PopulationHydrology.Sampler sampler) {
            this.sampler = sampler;
        }

        boolean solid(int x, int y, int z) {
            samples++;
            // Heights at or below 1 and at or above 384 count as open, yet still increment the
            // sample count.
            return y > 1 && y < 384 && sampler.sample(x, y, z) > 0;
        }

        /**
         * Scans down from 358 to 140 for the first solid block, which must have six solid blocks
         * beneath it. Example: solid at 200 but open at 197 gives -1 with no further search lower
         * down. A -1 result is cached too.
         */
        int top(int x, int z) {
            return tops.computeIfAbsent(key(x, z), ignored -> {
                for (int y = 358; y >= 140; y--) {
                    if (solid(x, y, z)) {
                        for (int d = 1; d <= 6; d++) {
                            if (!solid(x, y - d, z)) {
                                return -1;
                            }
                        }
                        return y;
                    }
                }
                return -1;
            });
        }
    }

    public static PopulationHydrology.Plan create(
            long seed, int radius, PopulationHydrology.Sampler sampler) {
        var rock = new Rock(sampler);
        var nodes = new TreeMap<Long, Integer>();
        // Rounds radius down to a multiple of STEP so that grid points fall on multiples of 8;
        // radius 100 gives limit 96.
        int limit = (radius / STEP) * STEP;
        for (int x = -limit; x <= limit; x += STEP)
            for (int z = -limit; z <= limit; z += STEP) {
                // Keeps only points in the ring between 52 blocks and 95% of the radius.
                if (Math.hypot(x, z) > radius * .95 || Math.hypot(x, z) < 52) {
                    continue;
                }
                int y = rock.top(x, z);
                if (y >= 140) {
                    nodes.put(key(x, z), y);
                }
            }
        // An edge needs an existing neighbour, a height difference of at most 48, and at most two
        // of the seven columns in between without a valid top. These checks give the same answer
        // from either end, so edges are symmetric.
        var adjacency = new HashMap<Long, List<Long>>();
        for (long k : nodes.keySet()) {
            List<Long> neighbours = new ArrayList<>();
            for (int[] d : DIR) {
                long next = key(x(k) + d[0] * STEP, z(k) + d[1] * STEP);
                if (!nodes.containsKey(next) || Math.abs(nodes.get(next) - nodes.get(k)) > 48) {
                    continue;
                }
                int gaps = 0;
                for (int i = 1; i < STEP; i++) {
                    if (rock.top(x(k) + d[0] * i, z(k) + d[1] * i) < 140) {
                        gaps++;
                    }
                }
                if (gaps <= 2) {
                    neighbours.add(next);
                }
            }
            adjacency.put(k, neighbours);
        }
        // Keep only the largest connected component of nodes.
        var remaining = new TreeSet<>(nodes.keySet());
        Set<Long> largest = Set.of();
        // Flood-fills from the smallest remaining key. Because the size test is strict, a later
        // component of equal size never replaces the first.
        while (!remaining.isEmpty()) {
            var component = new HashSet<Long>();
            var queue = new ArrayDeque<Long>();
            queue.add(remaining.first());
            while (!queue.isEmpty()) {
                long k = queue.remove();
                // A key can be queued more than once; repeats are dropped here.
                if (!component.add(k)) {
                    continue;
                }
                queue.addAll(adjacency.get(k));
            }
            remaining.removeAll(component);
            if (component.size() > largest.size()) {
                largest = component;
            }
        }
        // Drops the other components from nodes only; adjacency still lists them, which is why
        // Dijkstra checks membership.
        nodes.keySet().retainAll(largest);
        List<Long> best = List.of();
        double longest = 0;
        for (int phase = 0; phase < 4; phase++) {
            // The low 10 bits of the seed pick a base angle in steps of π/512, and each phase adds
            // 45°. For example, 256 gives π/2, 3π/4, π and 5π/4.
            double angle = (seed & 1023) * Math.PI / 512 + phase * Math.PI / 4;
            double dx = Math.cos(angle), dz = Math.sin(angle);
            // Orders nodes by projection onto the direction, with ties broken by key; the first
            // node becomes the start.
            List<Long> ordered = nodes.keySet().stream()
                    .sorted(Comparator.comparingDouble((Long k) -> x(k) * dx + z(k) * dz)
                            .thenComparingLong(k -> k))
                    .toList();
            if (ordered.isEmpty()) {
                break;
            }
            long start = ordered.getFirst();
            var costs = new HashMap<Long, Double>();
            var parent = new HashMap<Long, Long>();
            var queue = new PriorityQueue<Node>(Comparator.comparingDouble(Node::cost).thenComparingLong(Node::key));
            costs.put(start, 0.);
            parent.put(start, start);
            queue.add(new Node(start, 0));
            while (!queue.isEmpty()) {
                var at = queue.remove();
                // Exact double comparison is valid because the queued cost is the same value
                // stored in costs.
                if (at.cost() != costs.get(at.key())) {
                    continue;
                }
                for (long next : adjacency.get(at.key())) {
                    if (!nodes.containsKey(next)) {
                        continue;
                    }
                    int difference = Math.abs(nodes.get(next) - nodes.get(at.key()));
                    // Each step costs STEP, plus 0.18 times the squared height change, plus 0.13
                    // per block above 215. Example: going from 210 to 220 costs 8 + 18 + 0.65 =
                    // 26.65.
                    double cost = at.cost()
                            + STEP
                            + difference * difference * 0.18
                            + Math.max(0, nodes.get(next) - 215) * 0.13;
                    if (cost >= costs.getOrDefault(next, Double.POSITIVE_INFINITY)) {
                        continue;
                    }
                    costs.put(next, cost);
                    parent.put(next, at.key());
                    queue.add(new Node(next, cost));
                }
            }
            // Takes the farthest-projected node reached; with one component, the last node in the
            // order is reachable. The score is straight-line span, not path cost, and it must
            // strictly beat earlier phases.
            for (int i = ordered.size() - 1; i >= 0; i--) {
                long end = ordered.get(i);
                if (!parent.containsKey(end)) {
                    continue;
                }
                double span = Math.hypot(x(end) - x(start), z(end) - z(start));
                if (span > longest) {
                    var path = new ArrayList<Long>();
                    // Walks parents back to the start, whose parent is itself, and then reverses
                    // the list.
                    for (long k = end; ; k = parent.get(k)) {
                        path.add(k);
                        if (k == start) {
                            break;
                        }
                    }
                    Collections.reverse(path);
                    best = path;
                    longest = span;
                }
                break;
            }
        }
        var cells = new LinkedHashMap<Long, PopulationHydrology.Cell>();
        var path = new ArrayList<PopulationHydrology.Point>();
        long id = 3L << 32;
        // A river is built only when the span reaches 70% of the radius; otherwise the plan has no
        // cells.
        if (longest >= radius * .7)
            for (int i = 1; i < best.size(); i++) {
                long a = best.get(i - 1), b = best.get(i);
                // Consecutive nodes differ by STEP on one axis, so signum gives a unit step.
                // Walking s from 0 to STEP includes both ends, so each shared node appears twice
                // in path.
                int dx = Integer.signum(x(b) - x(a)), dz = Integer.signum(z(b) - z(a));
                for (int s = 0; s <= STEP; s++) {
                    int cx = x(a) + dx * s, cz = z(a) + dz * s;
                    path.add(new PopulationHydrology.Point(cx, cz));
                    int center = rock.top(cx, cz);
                    for (int lateral = -2; lateral <= 2; lateral++) {
                        // Offsets perpendicular to the flow: for dx=1 and dz=0, lateral moves
                        // along z.
                        int px = cx + dz * lateral, pz = cz - dx * lateral;
                        int top = rock.top(px, pz);
                        // Columns without a top, or more than 5 blocks off the centre column, get
                        // no cell.
                        if (top < 140 || Math.abs(top - center) > 5) {
                            continue;
                        }
                        // Example: top 200 and centre 198 give level 197 and bed 195, with support
                        // checked at y 192 to 195.
                        int level = Math.min(top - 1, center - 1), bed = level - 2;
                        boolean support = true;
                        // Stops at the first open block, so every block from bed-3 to bed must be
                        // solid.
                        for (int y = bed - 3; y <= bed && support; y++) {
                            support = rock.solid(px, y, pz);
                        }
                        if (support) {
                            // A column hit again from a neighbouring step overwrites the earlier
                            // cell but keeps its first insertion position. The centre column gets
                            // gravel and the sides get clay.
                            cells.put(
                                    key(px, pz),
                                    new PopulationHydrology.Cell(
                                            px,
                                            pz,
                                            level,
                                            bed,
                                            top,
                                            lateral == 0
                                                    ? PopulationHydrology.ShoreMaterial.GRAVEL
                                                    : PopulationHydrology.ShoreMaterial.CLAY,
                                            id,
                                            2));
                        }
                    }
                }
            }
        // Reports the connected node count, chosen span and number of cached columns.
        System.getLogger(River30.class.getName())
                .log(System.Logger.Level.INFO, "River30 connectedNodes=" + nodes.size() + " span=" + longest + " columns=" + rock.tops.size());
        var features = new ArrayList<PopulationHydrology.Feature>();
        // An empty river yields no feature.
        if (!cells.isEmpty()) {
            features.add(feature(id, PopulationHydrology.Kind.RIVER, cells.values(), path));
        }
        var plan = PopulationHydrology.additional30(
                cells, features, List.of(), rock.tops.size(), rock.samples);
        return openBanks(seed, plan, sampler, 6);
    }

    /**
     * Adds up to maximum outlets. Each outlet runs from a water cell on the edge of the plan to
     * the nearest open column within five blocks in one axis direction.
     */
    public static PopulationHydrology.Plan openBanks(
            long seed,
            PopulationHydrology.Plan water,
            PopulationHydrology.Sampler sampler,
            int maximum) {
        var cuts = new LinkedHashMap<Long, PopulationHydrology.Cell>();
        var features = new ArrayList<PopulationHydrology.Feature>();
        var spills = new ArrayList<PopulationHydrology.Spill>();
        var mouths = new ArrayList<PopulationHydrology.Point>();
        // Mixing the seed with each cell key gives a seed-dependent yet repeatable visiting order,
        // with ties broken by x and then z.
        var candidates = water.cells().stream()
                .filter(PopulationHydrology.Cell::hasWater)
                .sorted(Comparator.comparingLong((PopulationHydrology.Cell c) -> mix(seed ^ key(c.x(), c.z())))
                        .thenComparingInt(PopulationHydrology.Cell::x)
                        .thenComparingInt(PopulationHydrology.Cell::z))
                .toList();
        for (var wet : candidates) {
            if (mouths.size() >= maximum) {
                break;
            }
            // Outlet sources must be at least 48 blocks apart.
            if (mouths.stream().anyMatch(p -> Math.hypot(p.x() - wet.x(), p.z() - wet.z()) < 48)) {
                continue;
            }
            for (var d : DIR) {
                // Only directions where the adjacent column has no plan cell at all are tried.
                if (water.cellAt(wet.x() + d[0], wet.z() + d[1]) != null) {
                    continue;
                }
                // Distance to the first open column within five blocks.
                int reach = 0;
                for (int i = 1; i <= 5; i++) {
                    int x = wet.x() + d[0] * i, z = wet.z() + d[1] * i;
                    // A column counts as open when the sampler reads at most zero at water level
                    // and at 3 and 6 blocks below it.
                    if (sampler.sample(x, wet.waterY(), z) <= 0
                            && sampler.sample(x, wet.waterY() - 3, z) <= 0
                            && sampler.sample(x, wet.waterY() - 6, z) <= 0) {
                        reach = i;
                        break;
                    }
                }
                if (reach == 0) {
                    continue;
                }
                // The mouth index sits in the low four bits, so ids stay distinct while fewer than
                // 16 outlets exist.
                long id = (3L << 32) + (1L << 28) + (mix(seed) & 0xFFFFFFFL) * 16L + mouths.size();
                var local = new LinkedHashMap<Long, PopulationHydrology.Cell>();
                boolean conflict = false;
                // The cut is three columns wide and reach columns long, centred on the direction
                // line.
                for (int i = 1; i <= reach; i++)
                    for (int lateral = -1; lateral <= 1; lateral++) {
                        int x = wet.x() + d[0] * i + d[1] * lateral,
                                z = wet.z() + d[1] * i - d[0] * lateral;
                        var old = water.cellAt(x, z);
                        // Any existing water cell inside the cut rejects this direction. Dry
                        // existing cells are overwritten by the cut.
                        if (old != null && old.hasWater()) {
                            conflict = true;
                            continue;
                        }
                        local.put(
                                key(x, z),
                                new PopulationHydrology.Cell(
                                        x,
                                        z,
                                        -1,
                                        wet.waterY() - 1,
                                        wet.waterY() + 2,
                                        PopulationHydrology.ShoreMaterial.STONE,
                                        id,
                                        0));
                    }
                // A rejected direction falls through to the next one in DIR.
                if (conflict) {
                    continue;
                }
                cuts.putAll(local);
                features.add(feature(id, PopulationHydrology.Kind.OUTLET, local.values(), List.of()));
                mouths.add(new PopulationHydrology.Point(wet.x(), wet.z()));
                var source = new PopulationHydrology.Position(wet.x(), wet.waterY(), wet.z());
                var outlet = new PopulationHydrology.Position(
                        wet.x() + d[0] * reach, wet.waterY(), wet.z() + d[1] * reach);
                // The flow box extends 3 blocks past both ends horizontally and runs from y 0 to 3
                // above the water.
                var bounds = new PopulationHydrology.FlowBounds(
                        Math.min(source.x(), outlet.x()) - 3,
                        0,
                        Math.min(source.z(), outlet.z()) - 3,
                        Math.max(source.x(), outlet.x()) + 3,
                        wet.waterY() + 3,
                        Math.max(source.z(), outlet.z()) + 3);
                spills.add(new PopulationHydrology.Spill(
                        id,
                        wet.featureId(),
                        -1L,
                        source,
                        outlet,
                        List.of(source, outlet),
                        bounds));
                // Each source cell gets at most one outlet.
                break;
            }
        }
        // The outlets are layered over the given plan rather than replacing it.
        return water.overlay30(PopulationHydrology.additional30(cuts, features, spills, 0, 0));
    }

    /**
     * Bounds cover every cell, wet or not. The height comes from the last wet cell, or -1 if there
     * is none, and only wet cells are counted.
     */
    private static PopulationHydrology.Feature feature(
            long id, PopulationHydrology.Kind kind, Collection<PopulationHydrology.Cell> cells, List<PopulationHydrology.Point> path) {
        int minX = Integer.MAX_VALUE, minZ = minX, maxX = Integer.MIN_VALUE, maxZ = maxX, y = -1, count = 0;
        for (var cell : cells) {
            minX = Math.min(minX, cell.x());
            minZ = Math.min(minZ, cell.z());
            maxX = Math.max(maxX, cell.x());
            maxZ = Math.max(maxZ, cell.z());
            if (cell.hasWater()) {
                y = cell.waterY();
                count++;
            }
        }
        return new PopulationHydrology.Feature(id, kind, y, path, count, new PopulationHydrology.Bounds(minX, minZ, maxX, maxZ));
    }

    private static long key(int x, int z) {
        // Puts x in the high 32 bits and z unsigned in the low 32. Example: key(-1, 2) is
        // 0xFFFFFFFF00000002.
        return ((long) x << 32) ^ (z & 0xFFFF_FFFFL);
    }

    private static int x(long k) {
        // An arithmetic shift restores the sign of x.
        return (int) (k >> 32);
    }

    private static int z(long k) {
        // Truncation to int recovers z with its sign.
        return (int) k;
    }

    /**
     * Two xor-shift-multiply rounds spread every input bit across the output, so nearby keys sort
     * far apart.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Only static methods exist, so instances are blocked.
     */
    private River30() {}
}
