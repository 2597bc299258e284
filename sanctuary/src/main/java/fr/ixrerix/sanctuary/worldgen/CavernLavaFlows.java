/*
 * Picks at most two lava fall sites for a world from a density sampler, keeping them away from
 * water and from existing lava pockets. create hands its inputs to a one-shot Search, which scans
 * a coarse grid inside a circle for solid cells with open air four blocks to one side, ranks them
 * by a seeded hash, and then tries nearby offsets of each. A site is kept only when niche confirms
 * a rock lip with air below the outlet, trace floods a route from source through outlet that drops
 * at least 12 blocks, and the flow box keeps its distance from water. Accepted falls accumulate
 * inside the Search, so later candidates are checked against earlier ones.
 */
package fr.ixrerix.sanctuary.worldgen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Finds lava falls: sparse cave rock lips with a flow path into empty air below them.
public final class CavernLavaFlows {
    /**
     * Inclusive height range for fall sources; both the grid scan and every nudged source position
     * must stay inside it.
     */
    public static final int MIN_SOURCE_Y = 40;
    public static final int MAX_SOURCE_Y = 160;
    public static final int MAX_FALLS = 2;
    /**
     * Horizontal steps trace lets lava run along a floor before it must drop; each drop restores
     * the full budget.
     */
    public static final int HORIZONTAL_REACH = 3;
    public static final int FIRE_CLEARANCE = 8;
    /**
     * Minimum gap, in blocks, between a source or flow box and any water column, spring or spill;
     * clearOfWater compares it squared.
     */
    public static final int WATER_CLEARANCE = 24;

    /**
     * Scan radius around the origin; grid points on or past the circle are skipped, and the
     * outermost 8 blocks on each axis are never sampled.
     */
    private static final int RADIUS = 224;
    private static final int[][] CARDINALS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /**
     * Orders by x, then z, then y, so the support list comes out the same however the HashSet in
     * niche iterates.
     */
    private static final Comparator<PopulationLavaDeposit.Position> POSITION_ORDER =
            Comparator.comparingInt(PopulationLavaDeposit.Position::x)
                    .thenComparingInt(PopulationLavaDeposit.Position::z)
                    .thenComparingInt(PopulationLavaDeposit.Position::y);

    private CavernLavaFlows() {
    }

    public record Fall(
            long id,
            PopulationLavaDeposit.Position source,
            PopulationLavaDeposit.Position outlet,
            List<PopulationLavaDeposit.Position> flowPath,
            PopulationHydrology.FlowBounds flowBounds,
            List<PopulationLavaDeposit.Position> supports
    ) {
        /**
         * Both lists are replaced by unmodifiable copies, so a Fall cannot be changed after
         * construction.
         */
        public Fall {
            flowPath = List.copyOf(flowPath);
            supports = List.copyOf(supports);
        }
    }

    public static List<Fall> create(
            long seed,
            PopulationHydrology.Sampler sampler,
            PopulationHydrology.Plan water,
            PopulationLavaDeposit.Plan pocket
    ) {
        return new Search(seed, sampler, water, pocket).find();
    }

    /**
     * A lip: a solid grid cell, the cardinal direction (dx, dz) toward open air, and its ranking
     * score.
     */
    private record Candidate(int x, int y, int z, int dx, int dz, double score) {
    }

    /**
     * Queue entry for trace carrying the horizontal budget left when it was enqueued; an entry
     * whose cell later got a larger budget is skipped as stale.
     */
    private record Node(PopulationLavaDeposit.Position at, int reach) {
    }

    /**
     * Result of trace: the path from the source to the lowest reached cell, and the box around
     * every cell the flood reached.
     */
    private record Trace(List<PopulationLavaDeposit.Position> path, PopulationHydrology.FlowBounds bounds) {
    }

    private static final class Search {
        private final long seed;
        private final PopulationHydrology.Sampler sampler;
        private final PopulationHydrology.Plan water;
        private final PopulationLavaDeposit.Plan pocket;
        /**
         * Falls accepted so far; separated reads it and the fall id uses its size, so acceptance
         * order matters.
         */
        private final List<Fall> falls = new ArrayList<>();

        Search(
                long seed,
                PopulationHydrology.Sampler sampler,
                PopulationHydrology.Plan water,
                PopulationLavaDeposit.Plan pocket
        ) {
            this.seed = seed;
            this.sampler = sampler;
            this.water = water;
            this.pocket = pocket;
        }

        List<Fall> find() {
            List<Candidate> candidates = new ArrayList<>();
            for (int x = -RADIUS + 8; x <= RADIUS - 8; x += 8) {
                for (int z = -RADIUS + 8; z <= RADIUS - 8; z += 8) {
                    // Strict circle test: the corner point (216, 216) is rejected because 2 × 216²
                    // = 93312 is at least 224² = 50176.
                    if ((long) x * x + (long) z * z >= (long) RADIUS * RADIUS) {
                        continue;
                    }
                    for (int y = MIN_SOURCE_Y; y <= MAX_SOURCE_Y; y += 8) {
                        if (!solid(x, y, z)) {
                            continue;
                        }
                        for (int[] d : CARDINALS) {
                            // A lip needs open air 4 blocks out in this direction, so one solid
                            // cell can yield up to four candidates.
                            if (solid(x + d[0] * 4, y, z + d[1] * 4)) {
                                continue;
                            }
                            // A hash in [0, 1) seeded per height, plus 0.002 for each block below
                            // MAX_SOURCE_Y (up to 0.24 at y 40), so lower lips rank slightly
                            // higher.
                            double score = random(seed + y, x + d[0], z + d[1])
                                    + (MAX_SOURCE_Y - y) * 0.002D;
                            candidates.add(new Candidate(x, y, z, d[0], d[1], score));
                        }
                    }
                }
            }
            // Highest score first; the coordinate tie-breaks keep the order fixed when scores are
            // equal.
            candidates.sort(Comparator.comparingDouble(Candidate::score).reversed()
                    .thenComparingInt(Candidate::x)
                    .thenComparingInt(Candidate::z)
                    .thenComparingInt(Candidate::y)
                    .thenComparingInt(Candidate::dx)
                    .thenComparingInt(Candidate::dz));

            int attempts = 0;
            for (Candidate candidate : candidates) {
                // Stops once two falls exist or 160 candidates have been tried; attempts counts
                // candidates, not the inner offsets.
                if (falls.size() >= MAX_FALLS || attempts++ >= 160) {
                    break;
                }
                boolean placed = false;
                // Tries the candidate's own line first, then lines shifted 2 blocks sideways; the
                // x and z formulas turn the direction 90 degrees, so for dx 1, dz 0 and tangent 2
                // the position is (x + along, z + 2).
                for (int tangent : new int[]{0, -2, 2}) {
                    for (int along = 0; along < 4 && !placed; along++) {
                        int x = candidate.x() + candidate.dx() * along - candidate.dz() * tangent;
                        int z = candidate.z() + candidate.dz() * along + candidate.dx() * tangent;
                        // Height offsets are tried nearest first; any offset that takes the source
                        // outside the allowed range is skipped.
                        for (int dy : new int[]{0, 2, -2, 4, -4}) {
                            PopulationLavaDeposit.Position source = new PopulationLavaDeposit.Position(
                                    x,
                                    candidate.y() + dy,
                                    z
                            );
                            if (source.y() < MIN_SOURCE_Y || source.y() > MAX_SOURCE_Y
                                    || !separated(source)) {
                                continue;
                            }
                            List<PopulationLavaDeposit.Position> supports = niche(
                                    source,
                                    candidate.dx(),
                                    candidate.dz()
                            );
                            if (supports == null) {
                                continue;
                            }
                            // The outlet is the cell one step toward the open side at the source's
                            // height; niche has already required it and the 8 blocks below it to
                            // be non-solid.
                            PopulationLavaDeposit.Position outlet = new PopulationLavaDeposit.Position(
                                    x + candidate.dx(),
                                    source.y(),
                                    z + candidate.dz()
                            );
                            Trace flow = trace(source, outlet);
                            // Rejects a flow that never reaches the outlet, that drops less than
                            // 12 blocks (a source at y 100 needs a reached cell at y 88 or lower),
                            // or whose box lies within WATER_CLEARANCE of water.
                            if (flow == null || flow.bounds().minY() > source.y() - 12
                                    || !clearOfWater(flow.bounds())) {
                                continue;
                            }
                            // Because + binds tighter than ^, the seed is XORed with 444267025
                            // plus the fall index times a constant and then mixed, so the id
                            // depends on both the seed and the acceptance order.
                            long id = mix(seed ^ 444267025L + falls.size() * -7046029254386353131L);
                            falls.add(new Fall(id, source, outlet, flow.path(), flow.bounds(), supports));
                            placed = true;
                            break;
                        }
                        if (placed) {
                            break;
                        }
                    }
                    if (placed) {
                        break;
                    }
                }
            }
            return List.copyOf(falls);
        }

        /**
         * Rejects a source within water clearance, closer than 80 blocks to an earlier source,
         * closer than 40 blocks to an earlier flow box, or closer than 32 blocks to any cell of
         * the lava pocket plan.
         */
        private boolean separated(PopulationLavaDeposit.Position source) {
            PopulationHydrology.FlowBounds point = bounds(source);
            if (!clearOfWater(point)) {
                return false;
            }
            for (Fall fall : falls) {
                if (distanceSquared(source, fall.source()) < 80L * 80L
                        || distanceSquared(point, fall.flowBounds()) < 40L * 40L) {
                    return false;
                }
            }
            for (PopulationLavaDeposit.Cell cell : pocket.cells()) {
                if (distanceSquared(source, new PopulationLavaDeposit.Position(
                        cell.x(), cell.y(), cell.z()
                )) < 32L * 32L) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Checks that the source forms a rock lip and returns the solid cells around it, or null
         * at the first failed check. The source, the column from 3 below to 8 above it, and 2
         * cells on each of the three closed sides must be solid, and the outlet column from source
         * height down 8 blocks must be open; a success holds 17 positions.
         */
        private List<PopulationLavaDeposit.Position> niche(
                PopulationLavaDeposit.Position source,
                int dx,
                int dz
        ) {
            if (!solid(source)) {
                return null;
            }
            Set<PopulationLavaDeposit.Position> supports = new HashSet<>();
            for (int dy = -3; dy <= 8; dy++) {
                if (dy == 0) {
                    continue;
                }
                PopulationLavaDeposit.Position at = new PopulationLavaDeposit.Position(
                        source.x(), source.y() + dy, source.z()
                );
                if (!solid(at)) {
                    return null;
                }
                supports.add(at);
            }
            for (int[] d : CARDINALS) {
                if (d[0] == dx && d[1] == dz) {
                    continue;
                }
                for (int depth = 1; depth <= 2; depth++) {
                    PopulationLavaDeposit.Position at = new PopulationLavaDeposit.Position(
                            source.x() + d[0] * depth,
                            source.y(),
                            source.z() + d[1] * depth
                    );
                    if (!solid(at)) {
                        return null;
                    }
                    supports.add(at);
                }
            }
            for (int dy = 0; dy >= -8; dy--) {
                if (solid(source.x() + dx, source.y() + dy, source.z() + dz)) {
                    return null;
                }
            }
            return supports.stream().sorted(POSITION_ORDER).toList();
        }

        /**
         * Compares the box with every water cell, spring and spill by box gap. Each cell becomes a
         * one-block-wide column from just under its sediment up to the higher of its carved top
         * and water level, and the scan is linear in the plan's size on every call.
         */
        private boolean clearOfWater(PopulationHydrology.FlowBounds bounds) {
            for (PopulationHydrology.Cell cell : water.cells()) {
                PopulationHydrology.FlowBounds column = new PopulationHydrology.FlowBounds(
                        cell.x(),
                        cell.bedY() - cell.sedimentDepth() - 1,
                        cell.z(),
                        cell.x(),
                        Math.max(cell.carveTop(), cell.waterY()),
                        cell.z()
                );
                if (distanceSquared(bounds, column) < (long) WATER_CLEARANCE * WATER_CLEARANCE) {
                    return false;
                }
            }
            for (PopulationHydrology.Spring spring : water.springs()) {
                if (distanceSquared(bounds, spring.flowBounds()) < (long) WATER_CLEARANCE * WATER_CLEARANCE) {
                    return false;
                }
            }
            for (PopulationHydrology.Spill spill : water.spills()) {
                if (distanceSquared(bounds, spill.flowBounds()) < (long) WATER_CLEARANCE * WATER_CLEARANCE) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Floods breadth first from the source. A cell over open space falls one block and regains
         * HORIZONTAL_REACH; otherwise it spreads to open cardinal neighbours, spending one unit
         * per step. Returns null if the flood records more than 12000 cells, strays more than 64
         * blocks horizontally, or never reaches the outlet.
         */
        private Trace trace(
                PopulationLavaDeposit.Position source,
                PopulationLavaDeposit.Position outlet
        ) {
            Map<PopulationLavaDeposit.Position, Integer> reach = new HashMap<>();
            Map<PopulationLavaDeposit.Position, PopulationLavaDeposit.Position> parent = new HashMap<>();
            ArrayDeque<Node> queue = new ArrayDeque<>();
            reach.put(source, HORIZONTAL_REACH);
            queue.addLast(new Node(source, HORIZONTAL_REACH));
            PopulationLavaDeposit.Position lowest = source;
            while (!queue.isEmpty()) {
                Node node = queue.removeFirst();
                PopulationLavaDeposit.Position at = node.at();
                // Stale entry: a later enqueue gave this cell a larger budget, and that entry does
                // the expansion instead.
                if (node.reach() < reach.getOrDefault(at, -1)) {
                    continue;
                }
                // Strict < keeps the first cell found at the lowest height, and that cell becomes
                // the end of the path.
                if (at.y() < lowest.y()) {
                    lowest = at;
                }
                if (reach.size() > 12_000 || Math.abs(at.x() - source.x()) > 64
                        || Math.abs(at.z() - source.z()) > 64) {
                    return null;
                }
                // Cells at y 0 or below do not expand, which bounds how far a fall can go down.
                if (at.y() <= 0) {
                    continue;
                }
                PopulationLavaDeposit.Position below = new PopulationLavaDeposit.Position(
                        at.x(), at.y() - 1, at.z()
                );
                // Falling takes priority, and a cell over open space never spreads sideways. At
                // the source the cell below is solid by niche, so with a budget of 3 the only open
                // neighbour is the outlet; it gets 2 and then drops.
                if (!flowSolid(below, source)) {
                    enqueue(below, HORIZONTAL_REACH, at, reach, parent, queue);
                    continue;
                }
                if (node.reach() <= 0) {
                    continue;
                }
                for (int[] d : CARDINALS) {
                    PopulationLavaDeposit.Position next = new PopulationLavaDeposit.Position(
                            at.x() + d[0], at.y(), at.z() + d[1]
                    );
                    if (!flowSolid(next, source)) {
                        enqueue(next, node.reach() - 1, at, reach, parent, queue);
                    }
                }
            }
            if (!reach.containsKey(outlet)) {
                return null;
            }

            // Bounds start at the source and grow over every reached cell, not just the cells on
            // the path.
            int minX = source.x();
            int maxX = minX;
            int minY = source.y();
            int maxY = minY;
            int minZ = source.z();
            int maxZ = minZ;
            for (PopulationLavaDeposit.Position at : reach.keySet()) {
                minX = Math.min(minX, at.x());
                maxX = Math.max(maxX, at.x());
                minY = Math.min(minY, at.y());
                maxY = Math.max(maxY, at.y());
                minZ = Math.min(minZ, at.z());
                maxZ = Math.max(maxZ, at.z());
            }
            List<PopulationLavaDeposit.Position> path = new ArrayList<>();
            // Walks parents from the lowest cell back to the source, which has no parent, then
            // reverses the list so the path starts at the source.
            for (PopulationLavaDeposit.Position at = lowest; at != null; at = parent.get(at)) {
                path.add(at);
            }
            Collections.reverse(path);
            return new Trace(List.copyOf(path), new PopulationHydrology.FlowBounds(
                    minX, minY, minZ, maxX, maxY, maxZ
            ));
        }

        /**
         * Solidity as the flood sees it: the source counts as open although rock surrounds it, and
         * a cell inside a water cell's carved span (above its bed, up to carveTop) counts as open
         * whatever the sampler says.
         */
        private boolean flowSolid(PopulationLavaDeposit.Position at, PopulationLavaDeposit.Position source) {
            if (at.equals(source)) {
                return false;
            }
            PopulationHydrology.Cell cell = water.cellAt(at.x(), at.y(), at.z());
            if (cell != null && at.y() > cell.bedY() && at.y() <= cell.carveTop()) {
                return false;
            }
            return solid(at);
        }

        private boolean solid(PopulationLavaDeposit.Position at) {
            return solid(at.x(), at.y(), at.z());
        }

        /**
         * Positive density means solid; zero or negative means open.
         */
        private boolean solid(int x, int y, int z) {
            return sampler.sample(x, y, z) > 0.0f;
        }
    }

    /**
     * Records a cell only when the new budget beats the stored one, or −1 if the cell is unseen.
     * The parent is set on first discovery only, so parents form a tree rooted at the source, and
     * later budget raises never redirect the path.
     */
    private static void enqueue(
            PopulationLavaDeposit.Position next,
            int available,
            PopulationLavaDeposit.Position from,
            Map<PopulationLavaDeposit.Position, Integer> reach,
            Map<PopulationLavaDeposit.Position, PopulationLavaDeposit.Position> parent,
            ArrayDeque<Node> queue
    ) {
        if (available <= reach.getOrDefault(next, -1)) {
            return;
        }
        if (!reach.containsKey(next)) {
            parent.put(next, from);
        }
        reach.put(next, available);
        queue.addLast(new Node(next, available));
    }

    /**
     * A one-block box, so a single position can be measured with the box gap distance.
     */
    private static PopulationHydrology.FlowBounds bounds(PopulationLavaDeposit.Position at) {
        return new PopulationHydrology.FlowBounds(at.x(), at.y(), at.z(), at.x(), at.y(), at.z());
    }

    private static long distanceSquared(
            PopulationLavaDeposit.Position a,
            PopulationLavaDeposit.Position b
    ) {
        long dx = a.x() - b.x();
        long dy = a.y() - b.y();
        long dz = a.z() - b.z();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Squared gap between two boxes, zero on any axis where they overlap; for x spans 0..2 and
     * 5..9 the x gap is 3. The long casts keep the subtractions from overflowing int.
     */
    private static long distanceSquared(
            PopulationHydrology.FlowBounds a,
            PopulationHydrology.FlowBounds b
    ) {
        long dx = Math.max(0, Math.max((long) a.minX() - b.maxX(), (long) b.minX() - a.maxX()));
        long dy = Math.max(0, Math.max((long) a.minY() - b.maxY(), (long) b.minY() - a.maxY()));
        long dz = Math.max(0, Math.max((long) a.minZ() - b.maxZ(), (long) b.minZ() - a.maxZ()));
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Hashes the seed with x in the high 32 bits and z in the low 32 bits, then keeps the top 53
     * bits scaled by 2^-53 to give a double in [0, 1).
     */
    private static double random(long seed, int x, int z) {
        return (mix(seed ^ ((long) x << 32) ^ (z & 0xFFFF_FFFFL)) >>> 11)
                * 0x1.0p-53D;
    }

    /**
     * Two shift-xor and multiply rounds followed by a final shift-xor, scrambling the 64-bit
     * value.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }
}
