/*
 * Picks up to two lava fall sites inside a circle of radius 224 around the origin, using a density
 * sampler and keeping them away from the water plan and the lava pocket's cells. create hands
 * everything to a Search. Its find scans a coarse grid for solid spots that face open space, ranks
 * them by a seeded score, and tries small offsets around each until a source passes the
 * separation, niche and flow tests. The flow test is a breadth-first flood that lets lava fall
 * freely but spread only a few blocks sideways on each floor. Falls accepted earlier feed the
 * separation test for later ones, so acceptance order shapes the result.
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

public final class PopulationLavaFlows {
    /**
     * Inclusive band of source heights. Candidates are scanned in steps of 8 inside it, and nudged
     * sources that leave it are skipped.
     */
    public static final int MIN_SOURCE_Y = 40;
    public static final int MAX_SOURCE_Y = 160;
    /**
     * find stops placing once this many falls exist.
     */
    public static final int MAX_FALLS = 2;
    /**
     * Sideways budget of the flow trace: a node can spread this many blocks across a floor, and
     * every drop into an open block below resets the budget to this value.
     */
    public static final int HORIZONTAL_REACH = 3;
    public static final int FIRE_CLEARANCE = 8;
    /**
     * Minimum box-to-box gap, in blocks, between a source or flow and any water column, spring or
     * spill; it is compared squared, as 576.
     */
    public static final int WATER_CLEARANCE = 24;

    /**
     * Grid points are kept only when strictly inside this distance from the origin, so a point
     * with x² + z² equal to 224² is excluded.
     */
    private static final int RADIUS = 224;
    /**
     * Horizontal unit steps. Their order decides which neighbour the trace queues first, and so
     * which parent a block keeps.
     */
    private static final int[][] CARDINALS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /**
     * Sorts niche supports by x, then z, then y, so the list does not depend on HashSet iteration
     * order.
     */
    private static final Comparator<PopulationLavaDeposit.Position> POSITION_ORDER =
            Comparator.comparingInt(PopulationLavaDeposit.Position::x)
                    .thenComparingInt(PopulationLavaDeposit.Position::z)
                    .thenComparingInt(PopulationLavaDeposit.Position::y);

    /**
     * One accepted fall: an id from the seed and the fall's index, the solid niche block the lava
     * starts in, the block beside it on the open side, the path from the source down to the lowest
     * block reached, the box around every reached block, and the wall blocks of the niche.
     */
    public record Fall(
            long id,
            PopulationLavaDeposit.Position source,
            PopulationLavaDeposit.Position outlet,
            List<PopulationLavaDeposit.Position> flowPath,
            PopulationHydrology.FlowBounds flowBounds,
            List<PopulationLavaDeposit.Position> supports
    ) {
        /**
         * Copies both lists so later changes to the caller's lists do not reach the fall;
         * List.copyOf also rejects a null list or null elements.
         */
        public Fall {
            flowPath = List.copyOf(flowPath);
            supports = List.copyOf(supports);
        }
    }

    private PopulationLavaFlows() {
    }

    /**
     * Each call builds a fresh Search, so no accepted falls carry over between calls.
     */
    public static List<Fall> create(
            long seed,
            PopulationHydrology.Sampler sampler,
            PopulationHydrology.Plan water,
            PopulationLavaDeposit.Plan pocket
    ) {
        return new Search(seed, sampler, water, pocket).find();
    }

    /**
     * A grid point that is solid, with a non-solid block four blocks away along (dx, dz), plus its
     * ranking score.
     */
    private record Candidate(int x, int y, int z, int dx, int dz, double score) {
    }

    /**
     * Holds the inputs of one run and the falls accepted so far, which separated consults for
     * every new source.
     */
    private static final class Search {
        private final long seed;
        private final PopulationHydrology.Sampler sampler;
        private final PopulationHydrology.Plan water;
        private final PopulationLavaDeposit.Plan pocket;
        /**
         * Grows in acceptance order, and its current size also feeds each new fall's id.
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
            // Grid steps of 8 from -216 to 216 on both axes. For example, (216, 216) is dropped by
            // the circle test because 216² + 216² = 93312 is not below 224² = 50176.
            for (int x = -RADIUS + 8; x <= RADIUS - 8; x += 8) {
                for (int z = -RADIUS + 8; z <= RADIUS - 8; z += 8) {
                    if ((long) x * x + (long) z * z >= (long) RADIUS * RADIUS) {
                        continue;
                    }
                    // y runs through 40, 48, … 160, all inside the source band.
                    for (int y = MIN_SOURCE_Y; y <= MAX_SOURCE_Y; y += 8) {
                        if (!solid(x, y, z)) {
                            continue;
                        }
                        for (int[] d : CARDINALS) {
                            // A non-solid block four blocks out marks a face toward open space,
                            // and each such direction yields its own candidate.
                            if (!solid(x + d[0] * 4, y, z + d[1] * 4)) {
                                // The score is a seeded value in [0, 1) plus a bonus for low
                                // sources: y = 40 adds (160 - 40) × 0.002 = 0.24, while y = 160
                                // adds nothing.
                                double score = random(seed + y, x + d[0], z + d[1])
                                        + (MAX_SOURCE_Y - y) * 0.002;
                                candidates.add(new Candidate(x, y, z, d[0], d[1], score));
                            }
                        }
                    }
                }
            }
            // Highest score comes first, and the coordinate and direction keys break ties so equal
            // scores always sort the same way.
            candidates.sort(Comparator.comparingDouble(Candidate::score).reversed()
                    .thenComparingInt(Candidate::x)
                    .thenComparingInt(Candidate::z)
                    .thenComparingInt(Candidate::y)
                    .thenComparingInt(Candidate::dx)
                    .thenComparingInt(Candidate::dz));
            // At most 160 candidates are examined, because the post-increment lets attempts 0 to
            // 159 through. The loop also ends once MAX_FALLS falls exist.
            int attempts = 0;
            for (Candidate candidate : candidates) {
                if (falls.size() >= MAX_FALLS || attempts++ >= 160) {
                    break;
                }
                boolean placed = false;
                // Tries the candidate's own column first, then columns two blocks to either side
                // across the facing direction. For example, facing (1, 0) with tangent 2 shifts z
                // by +2.
                for (int tangent : new int[]{0, -2, 2}) {
                    // Steps 0 to 3 blocks along the facing direction, toward the open side.
                    for (int along = 0; along < 4; along++) {
                        int x = candidate.x() + candidate.dx() * along - candidate.dz() * tangent;
                        int z = candidate.z() + candidate.dz() * along + candidate.dx() * tangent;
                        // Height nudges are tried nearest first, alternating up and down.
                        for (int dy : new int[]{0, 2, -2, 4, -4}) {
                            PopulationLavaDeposit.Position source =
                                    new PopulationLavaDeposit.Position(
                                            x, candidate.y() + dy, z);
                            // A nudge can leave the band: candidate y = 40 with dy = -2 gives 38,
                            // which is skipped.
                            if (source.y() < MIN_SOURCE_Y
                                    || source.y() > MAX_SOURCE_Y
                                    || !separated(source)) {
                                continue;
                            }
                            // Null when the spot is not a walled niche with a clear drop in front.
                            List<PopulationLavaDeposit.Position> supports =
                                    niche(source, candidate.dx(), candidate.dz());
                            if (supports == null) {
                                continue;
                            }
                            // The block directly beside the source in the facing direction; the
                            // flood must reach it.
                            PopulationLavaDeposit.Position outlet =
                                    new PopulationLavaDeposit.Position(
                                            x + candidate.dx(), source.y(),
                                            z + candidate.dz());
                            Trace flow = trace(source, outlet);
                            // Rejects a trace that fails or drops less than 12 blocks (a source at
                            // y 100 needs a reached block at y 88 or lower). It also rejects a
                            // trace whose whole box comes within WATER_CLEARANCE of water.
                            if (flow == null
                                    || flow.bounds().minY() > source.y() - 12
                                    || !clearOfWater(flow.bounds())) {
                                continue;
                            }
                            // Because + binds tighter than ^, the index term is added to the
                            // constant before the xor with the seed, so each fall index yields its
                            // own id.
                            long id = mix(seed ^ 444267025L
                                    + falls.size() * 0x9E3779B97F4A7C15L);
                            falls.add(new Fall(
                                    id, source, outlet, flow.path(), flow.bounds(), supports));
                            placed = true;
                            // The first accepted source ends this candidate, and the placed flags
                            // below also break the along and tangent loops.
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
            // Returns an unmodifiable copy, so callers cannot alter the search's list.
            return List.copyOf(falls);
        }

        /**
         * Accepts a source only when the point itself clears water, lies at least 80 blocks (6400
         * squared) from every earlier source, at least 40 blocks (1600) from every earlier flow
         * box, and at least 32 blocks (1024) from every lava pocket cell.
         */
        private boolean separated(PopulationLavaDeposit.Position source) {
            PopulationHydrology.FlowBounds point = bounds(source);
            if (!clearOfWater(point)) {
                return false;
            }
            for (Fall fall : falls) {
                if (distanceSquared(source, fall.source()) < 6400L
                        || distanceSquared(point, fall.flowBounds()) < 1600L) {
                    return false;
                }
            }
            for (PopulationLavaDeposit.Cell cell : pocket.cells()) {
                if (distanceSquared(source, new PopulationLavaDeposit.Position(
                        cell.x(), cell.y(), cell.z())) < 1024L) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns the walls of the niche, or null. The source must be solid, as must the 11 blocks
         * from 3 below to 8 above it and the two blocks outward on each of the three non-facing
         * sides. The 9 blocks in front, from source level down to 8 below, must all be open. The
         * 17 returned positions exclude the source itself.
         */
        private List<PopulationLavaDeposit.Position> niche(
                PopulationLavaDeposit.Position source, int dx, int dz) {
            if (!solid(source)) {
                return null;
            }
            Set<PopulationLavaDeposit.Position> supports = new HashSet<>();
            // dy = 0 is the source, which is already checked above.
            for (int dy = -3; dy <= 8; dy++) {
                if (dy == 0) {
                    continue;
                }
                PopulationLavaDeposit.Position at =
                        new PopulationLavaDeposit.Position(
                                source.x(), source.y() + dy, source.z());
                if (!solid(at)) {
                    return null;
                }
                supports.add(at);
            }
            for (int[] d : CARDINALS) {
                // The facing side stays open and is tested separately below.
                if (d[0] == dx && d[1] == dz) {
                    continue;
                }
                for (int depth = 1; depth <= 2; depth++) {
                    PopulationLavaDeposit.Position at =
                            new PopulationLavaDeposit.Position(
                                    source.x() + d[0] * depth,
                                    source.y(),
                                    source.z() + d[1] * depth);
                    if (!solid(at)) {
                        return null;
                    }
                    supports.add(at);
                }
            }
            // Any solid block in the column in front rejects the spot, so the lava has a clear
            // first drop of at least nine blocks.
            for (int dy = 0; dy >= -8; dy--) {
                if (solid(source.x() + dx, source.y() + dy, source.z() + dz)) {
                    return null;
                }
            }
            return supports.stream().sorted(POSITION_ORDER).toList();
        }

        /**
         * Each water cell counts as a one-block-wide column from one block under its sediment up
         * to the higher of its carve top and water level. For example, bedY 60, sediment 2,
         * carveTop 63 and waterY 62 span y 57 to 63. The box must stay at least WATER_CLEARANCE
         * from every column, spring and spill.
         */
        private boolean clearOfWater(PopulationHydrology.FlowBounds bounds) {
            for (PopulationHydrology.Cell cell : water.cells()) {
                PopulationHydrology.FlowBounds column = new PopulationHydrology.FlowBounds(
                        cell.x(), cell.bedY() - cell.sedimentDepth() - 1, cell.z(),
                        cell.x(), Math.max(cell.carveTop(), cell.waterY()), cell.z());
                if (distanceSquared(bounds, column)
                        < (long) WATER_CLEARANCE * WATER_CLEARANCE) {
                    return false;
                }
            }
            for (PopulationHydrology.Spring spring : water.springs()) {
                if (distanceSquared(bounds, spring.flowBounds())
                        < (long) WATER_CLEARANCE * WATER_CLEARANCE) {
                    return false;
                }
            }
            for (PopulationHydrology.Spill spill : water.spills()) {
                if (distanceSquared(bounds, spill.flowBounds())
                        < (long) WATER_CLEARANCE * WATER_CLEARANCE) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Breadth-first flood from the source that returns the path and bounding box, or null when
         * the flood runs away or misses the outlet. Each node carries a sideways budget that costs
         * one per sideways step and is restored to HORIZONTAL_REACH on every drop.
         */
        private Trace trace(
                PopulationLavaDeposit.Position source,
                PopulationLavaDeposit.Position outlet
        ) {
            // Best budget seen for each position; its key set is every block the lava reaches.
            Map<PopulationLavaDeposit.Position, Integer> reach = new HashMap<>();
            // First predecessor of each position, used to walk back from the lowest block.
            Map<PopulationLavaDeposit.Position, PopulationLavaDeposit.Position> parent =
                    new HashMap<>();
            ArrayDeque<Node> queue = new ArrayDeque<>();
            reach.put(source, HORIZONTAL_REACH);
            queue.addLast(new Node(source, HORIZONTAL_REACH));
            // Lowest block popped so far; on equal heights the first one reached is kept.
            PopulationLavaDeposit.Position lowest = source;
            while (!queue.isEmpty()) {
                Node node = queue.removeFirst();
                PopulationLavaDeposit.Position at = node.at();
                // Stale entry: a later enqueue raised this position's budget, and the newer node
                // will handle it instead.
                if (node.reach() < reach.getOrDefault(at, -1)) {
                    continue;
                }
                if (at.y() < lowest.y()) {
                    lowest = at;
                }
                // Gives up once more than 12000 positions are known, or once the flood strays more
                // than 64 blocks horizontally from the source. This bounds the work per candidate.
                if (reach.size() > 12000
                        || Math.abs(at.x() - source.x()) > 64
                        || Math.abs(at.z() - source.z()) > 64) {
                    return null;
                }
                // A node at y 0 or lower neither falls nor spreads.
                if (at.y() <= 0) {
                    continue;
                }
                PopulationLavaDeposit.Position below =
                        new PopulationLavaDeposit.Position(at.x(), at.y() - 1, at.z());
                // When the block below is open, the lava drops straight down with a fresh budget
                // and does not spread sideways from here.
                if (!flowSolid(below, source)) {
                    enqueue(below, HORIZONTAL_REACH, at, reach, parent, queue);
                    continue;
                }
                // A node with no budget left rests on its floor.
                if (node.reach() <= 0) {
                    continue;
                }
                for (int[] d : CARDINALS) {
                    PopulationLavaDeposit.Position next =
                            new PopulationLavaDeposit.Position(
                                    at.x() + d[0], at.y(), at.z() + d[1]);
                    if (!flowSolid(next, source)) {
                        enqueue(next, node.reach() - 1, at, reach, parent, queue);
                    }
                }
            }
            // The flood must have passed through the outlet block beside the source.
            if (!reach.containsKey(outlet)) {
                return null;
            }
            // The box starts at the source and grows over every reached position.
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
            // Follows parents from the lowest block back to the source, which has no parent, then
            // reverses so the path runs from the source downward.
            List<PopulationLavaDeposit.Position> path = new ArrayList<>();
            PopulationLavaDeposit.Position at = lowest;
            while (at != null) {
                path.add(at);
                at = parent.get(at);
            }
            Collections.reverse(path);
            return new Trace(List.copyOf(path), new PopulationHydrology.FlowBounds(
                    minX, minY, minZ, maxX, maxY, maxZ));
        }

        /**
         * The source counts as open, so the flood can start inside the solid niche block. Inside a
         * water cell's column, heights above bedY up to carveTop also count as open; for example,
         * bedY 60 and carveTop 63 open y 61 to 63. Everything else goes to the sampler.
         */
        private boolean flowSolid(
                PopulationLavaDeposit.Position at, PopulationLavaDeposit.Position source) {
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

        private boolean solid(int x, int y, int z) {
            // Density above zero is solid, and exactly zero counts as open.
            return sampler.sample(x, y, z) > 0f;
        }
    }

    /**
     * Records a position only when the new budget beats the stored one; a missing entry counts as
     * -1, so a budget of 0 still enters. The parent is set only on the first visit. A block first
     * reached with budget 1 and later with 2 is queued again but keeps its first parent.
     */
    private static void enqueue(
            PopulationLavaDeposit.Position next, int available,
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
     * Queue entry pairing a position with the budget it had when queued, which the trace compares
     * against reach to skip stale copies.
     */
    private record Node(PopulationLavaDeposit.Position at, int reach) {
    }

    private record Trace(
            List<PopulationLavaDeposit.Position> path,
            PopulationHydrology.FlowBounds bounds
    ) {
    }

    /**
     * Zero-size box at one position, so box distances also serve point tests.
     */
    private static PopulationHydrology.FlowBounds bounds(
            PopulationLavaDeposit.Position at) {
        return new PopulationHydrology.FlowBounds(
                at.x(), at.y(), at.z(), at.x(), at.y(), at.z());
    }

    /**
     * Squared Euclidean distance, computed in long so large coordinate differences cannot
     * overflow.
     */
    private static long distanceSquared(
            PopulationLavaDeposit.Position a, PopulationLavaDeposit.Position b) {
        long dx = a.x() - b.x();
        long dy = a.y() - b.y();
        long dz = a.z() - b.z();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Squared gap between two boxes, measured per axis between the nearer faces and zero where the
     * boxes overlap. For example, x spans 0..5 and 10..12 give 5.
     */
    private static long distanceSquared(
            PopulationHydrology.FlowBounds a, PopulationHydrology.FlowBounds b) {
        long dx = Math.max(0L, Math.max((long) a.minX() - b.maxX(), (long) b.minX() - a.maxX()));
        long dy = Math.max(0L, Math.max((long) a.minY() - b.maxY(), (long) b.minY() - a.maxY()));
        long dz = Math.max(0L, Math.max((long) a.minZ() - b.maxZ(), (long) b.minZ() - a.maxZ()));
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Seeded hash of (x, z), with x in the high 32 bits and z in the low 32 bits; the top 53 bits
     * of the mixed value scale to [0, 1).
     */
    private static double random(long seed, int x, int z) {
        return (mix(seed ^ ((long) x << 32) ^ (z & 0xffffffffL))
                >>> 11) * 0x1.0p-53;
    }

    /**
     * Each xor-shift and each multiply by an odd constant can be undone, so distinct inputs always
     * give distinct outputs.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * -0x40A7B892E31B1A47L;
        value = (value ^ (value >>> 27)) * -0x6B2FB644ECCEEE15L;
        return value ^ (value >>> 31);
    }
}
