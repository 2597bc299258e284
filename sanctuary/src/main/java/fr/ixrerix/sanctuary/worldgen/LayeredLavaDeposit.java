/*
 * Searches a disc around the origin for one cliff niche and returns it as a Plan of cells and
 * supporting rock. create builds a Search, whose find scans an 8-block grid for ledges with a
 * cliff at least 12 blocks higher behind them, ranks those candidates by a seeded hash plus a
 * bonus for the rise, and offers nearby entry points to tryNiche until one passes every solidity
 * check. All solidity comes from the hydrology sampler, and column heights are cached once per
 * search and reused by every probe. Plan sorts the result and indexes it by chunk so callers can
 * read one chunk's share; an empty access marks failure.
 */
package fr.ixrerix.sanctuary.worldgen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * One small natural lava niche in a valley cliff.
 *
 * <p>All cell and support positions are computed before the first block
 * write. A failed safety check rejects the whole niche instead of leaving a
 * partial one behind.
 */
public final class LayeredLavaDeposit {
    /**
     * Radius of the search disc: grid ledges must lie strictly inside RADIUS - 8 and cliff probes
     * and pocket centres inside RADIUS - 12.
     */
    public static final int RADIUS = 192;
    public static final int WATER_CLEARANCE = 32;

    /**
     * Equals the lava cells tryNiche produces: a 3x3 pocket with two lava layers gives 9 × 2 = 18.
     */
    public static final int LAVA_VOLUME = 18;
    /**
     * Horizontal distance from the open entry column back into the cliff to the pocket centre.
     */
    private static final int ENTRY_DISTANCE = 8;

    /**
     * Unit steps in x and z; a direction points from the cliff toward the ledge, since the cliff
     * is probed at the ledge minus eight steps.
     */
    private static final int[][] DIRECTIONS = {
            { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 }
    };

    /**
     * Orders by x, then z, then y so lists built from hash sets come out in a repeatable order.
     */
    private static final Comparator<Position> POSITION_ORDER = Comparator
            .comparingInt(Position::x).thenComparingInt(Position::z)
            .thenComparingInt(Position::y);
    private static final Comparator<Cell> CELL_ORDER = Comparator
            .comparingInt(Cell::x).thenComparingInt(Cell::z)
            .thenComparingInt(Cell::y);

    private LayeredLavaDeposit() {
    }

    public record Position(int x, int y, int z) {
    }

    /** Exactly one block of the final stone-and-lava niche. */
    public record Cell(int x, int y, int z, boolean lava) {
    }

    /** An empty {@link #access()} means no safe niche was found. */
    public static final class Plan {
        /**
         * Sorted by CELL_ORDER; lavaCells is the lava-only subset in the same order.
         */
        private final List<Cell> cells;
        private final List<Cell> lavaCells;
        private final List<Position> supports;
        private final Optional<Position> access;
        /**
         * Keyed by key(chunkX, chunkZ), with each list immutable.
         */
        private final Map<Long, List<Cell>> chunks;
        private final Map<Long, List<Position>> supportChunks;

        /**
         * A null access becomes an empty Optional, which is how find reports that no niche passed.
         */
        private Plan(List<Cell> cells, Set<Position> supports, Position access) {
            this.cells = cells.stream().sorted(CELL_ORDER).toList();
            this.lavaCells = this.cells.stream().filter(Cell::lava).toList();
            this.supports = supports.stream().sorted(POSITION_ORDER).toList();
            this.access = Optional.ofNullable(access);

            Map<Long, List<Cell>> byChunk = new HashMap<>();
            for (Cell cell : this.cells) {
                // Arithmetic shift floors, so block -1 maps to chunk -1 and block 15 to chunk 0.
                byChunk.computeIfAbsent(key(cell.x() >> 4, cell.z() >> 4),
                        ignored -> new ArrayList<>()).add(cell);
            }
            // Each per-chunk list is frozen before the map itself is copied, so neither level can
            // be changed by callers.
            byChunk.replaceAll((ignored, values) -> List.copyOf(values));
            this.chunks = Map.copyOf(byChunk);

            Map<Long, List<Position>> bySupportChunk = new HashMap<>();
            for (Position support : this.supports) {
                bySupportChunk.computeIfAbsent(key(support.x() >> 4,
                        support.z() >> 4), ignored -> new ArrayList<>()).add(support);
            }
            bySupportChunk.replaceAll((ignored, values) -> List.copyOf(values));
            this.supportChunks = Map.copyOf(bySupportChunk);
        }

        public List<Cell> cells() {
            return cells;
        }

        public List<Cell> lavaCells() {
            return lavaCells;
        }

        public List<Position> supports() {
            return supports;
        }

        public Optional<Position> access() {
            return access;
        }

        /**
         * Takes chunk coordinates, not block coordinates; a chunk with no cells gives an empty
         * list.
         */
        public List<Cell> cellsInChunk(int x, int z) {
            return chunks.getOrDefault(key(x, z), List.of());
        }

        public List<Position> supportsInChunk(int x, int z) {
            return supportChunks.getOrDefault(key(x, z), List.of());
        }
    }

    /**
     * Every call builds a fresh Search, so the height cache is never shared between calls.
     */
    public static Plan create(long seed, LayeredHydrology.Sampler sampler,
            LayeredHydrology.Plan hydrology) {
        return new Search(seed, sampler, hydrology).find();
    }

    /**
     * A ledge column (x, z), the direction from its cliff toward it, and a ranking score.
     */
    private record Candidate(int x, int z, int dx, int dz, double score) {
    }

    private static final class Search {
        private final long seed;
        private final LayeredHydrology.Sampler sampler;
        private final LayeredHydrology.Plan hydrology;
        /**
         * Column tops by key(x, z), filled lazily by top and reused across all tryNiche calls of
         * this search.
         */
        private final Map<Long, Integer> heights = new HashMap<>();

        Search(long seed, LayeredHydrology.Sampler sampler,
                LayeredHydrology.Plan hydrology) {
            this.seed = seed;
            this.sampler = sampler;
            this.hydrology = hydrology;
        }

        Plan find() {
            List<Candidate> candidates = new ArrayList<>();
            // Grid points run from -184 to 184 in steps of 8 on both axes.
            for (int x = -RADIUS + 8;
                    x <= RADIUS - 8; x += 8) {
                for (int z = -RADIUS + 8;
                        z <= RADIUS - 8; z += 8) {
                    if (!inside(x, z, RADIUS - 8)) {
                        continue;
                    }
                    int ledge = top(x, z);
                    // top returns -1 for a column with no solid block, so such columns fail here
                    // too.
                    if (ledge < 64 || ledge > 300) {
                        continue;
                    }
                    // Probe from the ledge back into the cliff face in each
                    // direction; the cliff must rise at least 12 blocks.
                    for (int[] direction : DIRECTIONS) {
                        int cx = x - direction[0] * 8;
                        int cz = z - direction[1] * 8;
                        if (inside(cx, cz, RADIUS - 12)
                                && clearOfWater(cx, cz)) {
                            // Example: ledge at 70 and cliff top at 85 gives rise 15, accepted;
                            // the score is the hash in [0, 1) plus min(15, 40) × 0.015 = 0.225,
                            // and rise can add at most 0.6.
                            int rise = top(cx, cz) - ledge;
                            if (rise >= 12) {
                                candidates.add(new Candidate(x, z, direction[0],
                                        direction[1],
                                        random(seed, cx, cz)
                                                + Math.min(rise, 40) * 0.015));
                            }
                        }
                    }
                }
            }
            // Best score first; coordinates and direction break ties so equal scores still give a
            // fixed order.
            candidates.sort(Comparator.comparingDouble(Candidate::score).reversed()
                    .thenComparingInt(Candidate::x)
                    .thenComparingInt(Candidate::z)
                    .thenComparingInt(Candidate::dx)
                    .thenComparingInt(Candidate::dz));

            int attempts = 0;
            for (Candidate candidate : candidates) {
                // attempts is incremented before the test, so at most 192 candidates are tried.
                if (attempts++ >= 192) {
                    break;
                }
                // Each candidate offers 24 entries: 0 to 7 blocks back toward the cliff, crossed
                // with a sideways offset of -3, 0 or 3 along the perpendicular (-dz, dx). Example:
                // candidate (16, 0) with direction (1, 0), along 2 and tangent 3, gives entry (14,
                // 3).
                for (int along = 0; along < 8; along++) {
                    for (int tangent : new int[] { 0, -3, 3 }) {
                        int x = candidate.x() - candidate.dx() * along
                                - candidate.dz() * tangent;
                        int z = candidate.z() - candidate.dz() * along
                                + candidate.dx() * tangent;
                        Plan plan = tryNiche(x, z, candidate.dx(), candidate.dz());
                        if (plan != null) {
                            return plan;
                        }
                    }
                }
            }
            // Reached when the candidates run out or the attempt cap is hit.
            return new Plan(List.of(), Set.of(), null);
        }

        /**
         * Returns null at the first failed check and a complete Plan otherwise; the pocket centre
         * lies ENTRY_DISTANCE blocks behind the entry, against the direction.
         */
        private Plan tryNiche(int entryX, int entryZ, int dx, int dz) {
            int cx = entryX - dx * ENTRY_DISTANCE;
            int cz = entryZ - dz * ENTRY_DISTANCE;
            if (!inside(cx, cz, RADIUS - 12) || !clearOfWater(cx, cz)) {
                return null;
            }
            int level = top(entryX, entryZ);
            // The cliff above the pocket must stand at least 12 blocks higher than the entry
            // floor.
            if (level < 64 || level > 300 || top(cx, cz) < level + 12) {
                return null;
            }
            for (int y = level + 1; y < 384; y++) {
                if (solid(entryX, y, entryZ)) {
                    // The entry column must be open to the sky.
                    return null;
                }
            }
            // The entry stands on at least three solid blocks.
            for (int y = level - 2; y <= level; y++) {
                if (!solid(entryX, y, entryZ)) {
                    return null;
                }
            }

            // cells keeps insertion order, changed deduplicates cell positions, and supports
            // collects every rock position a check has confirmed.
            List<Cell> cells = new ArrayList<>();
            Set<Position> changed = new HashSet<>();
            Set<Position> supports = new HashSet<>();

            // A bounded 3x3 source pocket under one continuous solid capstone.
            for (int x = cx - 1; x <= cx + 1; x++) {
                for (int z = cz - 1; z <= cz + 1; z++) {
                    // Four layers, level-1 to level+2, must all be solid now; the lower two become
                    // lava and the upper two non-lava cells, 36 cells in all.
                    for (int y = level - 1; y <= level + 2; y++) {
                        if (!solid(x, y, z)) {
                            return null;
                        }
                        add(cells, changed, x, y, z, y <= level);
                    }
                }
            }

            // Non-lava cells along the two-block-high path from the pocket
            // toward the entry.
            for (int distance = 2; distance < ENTRY_DISTANCE; distance++) {
                int x = cx + dx * distance;
                int z = cz + dz * distance;
                for (int y = level + 1; y <= level + 2; y++) {
                    if (solid(x, y, z)) {
                        add(cells, changed, x, y, z, false);
                    }
                }
            }

            // Highest cell y in each (x, z) column, packed with key.
            Map<Long, Integer> highest = new HashMap<>();
            for (Cell cell : cells) {
                highest.merge(key(cell.x(), cell.z()), cell.y(), Math::max);
            }
            for (Map.Entry<Long, Integer> column : highest.entrySet()) {
                // The high 32 bits hold x; casting the long to int keeps the low 32 bits, so z =
                // -5 stored as 0xFFFFFFFB comes back as -5.
                int x = (int) (column.getKey() >> 32);
                int z = (int) (long) column.getKey();
                // Eight blocks of rock must sit over the top cell of every touched column.
                for (int y = column.getValue() + 1; y <= column.getValue() + 8; y++) {
                    if (!requireRock(supports, x, y, z)) {
                        return null;
                    }
                }
            }
            // A 7x7 box from level-4 to level+2 around the pocket must be rock wherever it is not
            // a cell; path steps 2 and 3 fall inside it, so those path blocks must be rock unless
            // they became cells.
            for (int x = cx - 3; x <= cx + 3; x++) {
                for (int z = cz - 3; z <= cz + 3; z++) {
                    for (int y = level - 4; y <= level + 2; y++) {
                        if (!changed.contains(new Position(x, y, z))
                                && !requireRock(supports, x, y, z)) {
                            return null;
                        }
                    }
                }
            }
            // Solid roof above the whole niche.
            for (int x = cx - 4; x <= cx + 4; x++) {
                for (int z = cz - 4; z <= cz + 4; z++) {
                    for (int y = level + 3; y <= level + 10; y++) {
                        if (!requireRock(supports, x, y, z)) {
                            return null;
                        }
                    }
                }
            }
            // Three-block floor under each path step from 2 up to the entry column itself at 8.
            for (int distance = 2; distance <= ENTRY_DISTANCE; distance++) {
                int x = cx + dx * distance;
                int z = cz + dz * distance;
                for (int y = level - 2; y <= level; y++) {
                    if (!requireRock(supports, x, y, z)) {
                        return null;
                    }
                }
            }

            // Keeps supports and cells disjoint, so a support is never a position that is itself
            // rewritten.
            supports.removeAll(changed);
            // Access is the air block just above the entry's top solid block.
            return new Plan(cells, supports,
                    new Position(entryX, level + 1, entryZ));
        }

        /**
         * Records the position as a support only when it is solid; the caller abandons the niche
         * on false.
         */
        private boolean requireRock(Set<Position> supports, int x, int y, int z) {
            if (!solid(x, y, z)) {
                return false;
            }
            supports.add(new Position(x, y, z));
            return true;
        }

        /**
         * Rejects any point within 42 blocks of a hydrology cell, or within 42 blocks of a
         * spring's flow rectangle, measured to the rectangle's nearest point and 0 inside it.
         * Example: minX 10, maxX 20 and x = 5 give dx = 5. Longs keep the squares from
         * overflowing.
         */
        private boolean clearOfWater(int x, int z) {
            int clearance = 42;
            for (LayeredHydrology.Cell cell : hydrology.cells()) {
                long dx = x - cell.x();
                long dz = z - cell.z();
                if (dx * dx + dz * dz < (long) clearance * clearance) {
                    return false;
                }
            }
            for (LayeredHydrology.Spring spring : hydrology.springs()) {
                LayeredHydrology.FlowBounds bounds = spring.flowBounds();
                long dx = Math.max(Math.max((long) bounds.minX() - x, 0),
                        (long) x - bounds.maxX());
                long dz = Math.max(Math.max((long) bounds.minZ() - z, 0),
                        (long) z - bounds.maxZ());
                if (dx * dx + dz * dz < (long) clearance * clearance) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Coarse scan from 383 down to 35 in steps of 4, then a walk down from y + 3 to the first
         * solid block above the hit. Example: 383 open and 379 solid checks 382, 381 and 380 and
         * returns the first solid, else 379. Returns -1 if nothing is found, and the result is
         * cached per column.
         */
        private int top(int x, int z) {
            return heights.computeIfAbsent(key(x, z), ignored -> {
                for (int y = 383; y >= 32;
                        y -= 4) {
                    if (!solid(x, y, z)) {
                        continue;
                    }
                    for (int exact = Math.min(383, y + 3);
                            exact > y; exact--) {
                        if (solid(x, exact, z)) {
                            return exact;
                        }
                    }
                    return y;
                }
                return -1;
            });
        }

        /**
         * A positive density sample counts as solid; zero and below count as open.
         */
        private boolean solid(int x, int y, int z) {
            return sampler.sample(x, y, z) > 0.0F;
        }
    }

    /**
     * Adds a cell only for a new position, so a repeated position keeps its first lava flag.
     */
    private static void add(List<Cell> cells, Set<Position> changed, int x,
            int y, int z, boolean lava) {
        if (changed.add(new Position(x, y, z))) {
            cells.add(new Cell(x, y, z, lava));
        }
    }

    /**
     * Strict comparison on longs, so a point exactly on the radius is outside and large
     * coordinates cannot overflow.
     */
    private static boolean inside(int x, int z, int radius) {
        return (long) x * x + (long) z * z < (long) radius * radius;
    }

    /**
     * x fills the high 32 bits; masking z stops a negative z from sign-extending over x.
     */
    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFF_FFFFL);
    }

    /**
     * Mixes the seed and packed coordinates through xor-shift-multiply rounds; the final >>> 11
     * keeps 53 bits, and scaling by 2^-53 gives a double in [0, 1).
     */
    private static double random(long seed, int x, int z) {
        long value = seed ^ key(x, z) ^ 0x1A7A_5EEDL;
        value = (value ^ (value >>> 30)) * 0xBF58_476D_1CE4_E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D0_49BB_1331_11EBL;
        return ((value ^ (value >>> 31)) >>> 11) * 0x1.0p-53;
    }
}
