/*
 * Searches a disc of radius 192 around the origin for a hillside where a small lava pool can be
 * hollowed out behind a ledge, and returns a Plan of cells to carve or fill plus rock positions
 * that must stay solid. Search rates ledges on an 8-block grid, keeping those with a hill at least
 * 12 blocks higher 8 blocks behind and far from water. It then tries niches near the best-scored
 * ledges until tryNiche accepts one, with every terrain test going through the sampler's density.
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

public final class StarterLavaDeposit {
    public static final int RADIUS = 192;
    /**
     * Used with an extra 10 blocks, so water must stay at least 42 blocks from the niche centre.
     */
    public static final int WATER_CLEARANCE = 32;
    public static final int LAVA_VOLUME = 18;

    private static final int ENTRY_DISTANCE = 8;
    private static final int[][] DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final Comparator<Position> POSITION_ORDER = Comparator.comparingInt(Position::x)
            .thenComparingInt(Position::z).thenComparingInt(Position::y);
    private static final Comparator<Cell> CELL_ORDER = Comparator.comparingInt(Cell::x)
            .thenComparingInt(Cell::z).thenComparingInt(Cell::y);

    private StarterLavaDeposit() {}

    public record Position(int x, int y, int z) {}

    public record Cell(int x, int y, int z, boolean lava) {}

    public static final class Plan {
        private final List<Cell> cells;
        private final List<Cell> lavaCells;
        private final List<Position> supports;
        private final Optional<Position> access;
        private final Map<Long, List<Cell>> chunks;
        private final Map<Long, List<Position>> supportChunks;

        /**
         * Sorts the inputs into fixed x, z, y order and groups cells and supports by chunk key
         * into immutable maps for per-chunk lookups; a null access becomes an empty Optional, as
         * in the empty plan returned when no site is found.
         */
        private Plan(List<Cell> cells, Set<Position> supports, Position access) {
            this.cells = cells.stream().sorted(CELL_ORDER).toList();
            this.lavaCells = this.cells.stream().filter(Cell::lava).toList();
            this.supports = supports.stream().sorted(POSITION_ORDER).toList();
            this.access = Optional.ofNullable(access);

            Map<Long, List<Cell>> byChunk = new HashMap<>();
            for (Cell cell : this.cells)
                byChunk.computeIfAbsent(key(cell.x() >> 4, cell.z() >> 4), ignored -> new ArrayList<>()).add(cell);
            byChunk.replaceAll((ignored, values) -> List.copyOf(values));
            this.chunks = Map.copyOf(byChunk);

            Map<Long, List<Position>> bySupportChunk = new HashMap<>();
            for (Position support : this.supports)
                bySupportChunk.computeIfAbsent(key(support.x() >> 4, support.z() >> 4), ignored -> new ArrayList<>()).add(support);
            bySupportChunk.replaceAll((ignored, values) -> List.copyOf(values));
            this.supportChunks = Map.copyOf(bySupportChunk);
        }

        public List<Cell> cells() { return cells; }
        public List<Cell> lavaCells() { return lavaCells; }
        public List<Position> supports() { return supports; }
        public Optional<Position> access() { return access; }

        public List<Cell> cellsInChunk(int x, int z) {
            return chunks.getOrDefault(key(x, z), List.of());
        }

        public List<Position> supportsInChunk(int x, int z) {
            return supportChunks.getOrDefault(key(x, z), List.of());
        }
    }

    public static Plan create(
        long seed,
        NaturalHydrology.Sampler sampler,
        NaturalHydrology.Plan hydrology
    ) {
        return new Search(seed, sampler, hydrology).find();
    }

    private record Candidate(int x, int z, int dx, int dz, double score) {}

    private static final class Search {
        private final long seed;
        private final NaturalHydrology.Sampler sampler;
        private final NaturalHydrology.Plan hydrology;
        private final Map<Long, Integer> heights = new HashMap<>();

        Search(long seed, NaturalHydrology.Sampler sampler, NaturalHydrology.Plan hydrology) {
            this.seed = seed;
            this.sampler = sampler;
            this.hydrology = hydrology;
        }

        Plan find() {
            List<Candidate> candidates = new ArrayList<>();
            for (int x = -RADIUS + 8; x <= RADIUS - 8; x += 8) {
                for (int z = -RADIUS + 8; z <= RADIUS - 8; z += 8) {
                    if (!inside(x, z, RADIUS - 8)) continue;
                    int ledge = top(x, z);
                    if (ledge < 64 || ledge > 300) continue;
                    for (int[] direction : DIRECTIONS) {
                        // The niche centre sits 8 blocks opposite the direction, so direction (1,
                        // 0) at ledge (40, 16) looks into the hill at (32, 16).
                        int cx = x - direction[0] * ENTRY_DISTANCE;
                        int cz = z - direction[1] * ENTRY_DISTANCE;
                        if (!inside(cx, cz, RADIUS - 12) || !clearOfWater(cx, cz)) continue;
                        int rise = top(cx, cz) - ledge;
                        // Score is a seeded value in [0, 1) plus a rise bonus capped at 40 blocks,
                        // so a rise of 20 adds 0.3 and the bonus never exceeds 0.6.
                        if (rise >= 12) candidates.add(new Candidate(x, z, direction[0], direction[1],
                            random(seed, cx, cz) + Math.min(rise, 40) * 0.015));
                    }
                }
            }
            // Ties in score fall back to coordinates and direction, so the chosen site depends
            // only on seed and terrain.
            candidates.sort(Comparator.comparingDouble(Candidate::score).reversed()
                .thenComparingInt(Candidate::x).thenComparingInt(Candidate::z)
                .thenComparingInt(Candidate::dx).thenComparingInt(Candidate::dz));

            int attempts = 0;
            for (Candidate candidate : candidates) {
                // At most 192 candidates are tried, each with 8 steps toward the hill times 3
                // sideways offsets, so up to 4608 tryNiche calls.
                if (attempts++ >= 192) break;
                for (int along = 0; along < ENTRY_DISTANCE; along++) {
                    for (int tangent : new int[]{0, -3, 3}) {
                        // For (dx, dz) = (1, 0) the tangent shifts z by 0, -3 or 3 while along
                        // moves x back toward the hill.
                        int x = candidate.x() - candidate.dx() * along - candidate.dz() * tangent;
                        int z = candidate.z() - candidate.dz() * along + candidate.dx() * tangent;
                        Plan plan = tryNiche(x, z, candidate.dx(), candidate.dz());
                        if (plan != null) return plan;
                    }
                }
            }
            return new Plan(List.of(), Set.of(), null);
        }

        /**
         * Checks the centre's distance and hill height, open sky above the entry, rock under it, a
         * fully solid 3x3 core, then the rock shell; any failure returns null and discards the
         * niche.
         */
        private Plan tryNiche(int entryX, int entryZ, int dx, int dz) {
            int cx = entryX - dx * ENTRY_DISTANCE;
            int cz = entryZ - dz * ENTRY_DISTANCE;
            if (!inside(cx, cz, RADIUS - 12) || !clearOfWater(cx, cz)) return null;
            int level = top(entryX, entryZ);
            if (level < 64 || level > 300 || top(cx, cz) < level + 12) return null;
            for (int y = level + 1; y < 384; y++) if (solid(entryX, y, entryZ)) return null;
            for (int y = level - 2; y <= level; y++) if (!solid(entryX, y, entryZ)) return null;

            List<Cell> cells = new ArrayList<>();
            Set<Position> changed = new HashSet<>();
            Set<Position> supports = new HashSet<>();
            for (int x = cx - 1; x <= cx + 1; x++) for (int z = cz - 1; z <= cz + 1; z++) {
                for (int y = level - 1; y <= level + 2; y++) {
                    if (!solid(x, y, z)) return null;
                    // The core spans level - 1 to level + 2; the two lower layers become lava and
                    // the two upper layers air, giving 18 lava cells.
                    add(cells, changed, x, y, z, y <= level);
                }
            }
            // Starts at distance 2 because distance 1 is inside the core; only solid blocks become
            // air, and distance 8 is the open entry itself.
            for (int distance = 2; distance < ENTRY_DISTANCE; distance++) {
                int x = cx + dx * distance;
                int z = cz + dz * distance;
                for (int y = level + 1; y <= level + 2; y++) {
                    if (solid(x, y, z)) add(cells, changed, x, y, z, false);
                }
            }
            // Every carved column needs 8 solid blocks above its highest carved cell, keeping a
            // roof over lava and tunnel.
            Map<Long, Integer> highest = new HashMap<>();
            for (Cell cell : cells)
                highest.merge(key(cell.x(), cell.z()), cell.y(), Math::max);
            for (var column : highest.entrySet()) {
                int x = (int) (column.getKey() >> 32);
                int z = (int) (long) column.getKey();
                for (int y = column.getValue() + 1; y <= column.getValue() + 8; y++)
                    if (!requireRock(supports, x, y, z)) return null;
            }

            // The shell: a 7x7 block from level - 4 to level + 2 minus carved cells, a 9x9 cap
            // from level + 3 to level + 10, and the tunnel floor down to level - 2 must all be
            // solid.
            for (int x = cx - 3; x <= cx + 3; x++) for (int z = cz - 3; z <= cz + 3; z++)
                for (int y = level - 4; y <= level + 2; y++)
                    if (!changed.contains(new Position(x, y, z)) && !requireRock(supports, x, y, z)) return null;
            for (int x = cx - 4; x <= cx + 4; x++) for (int z = cz - 4; z <= cz + 4; z++)
                for (int y = level + 3; y <= level + 10; y++)
                    if (!requireRock(supports, x, y, z)) return null;
            for (int distance = 2; distance <= ENTRY_DISTANCE; distance++) {
                int x = cx + dx * distance;
                int z = cz + dz * distance;
                for (int y = level - 2; y <= level; y++)
                    if (!requireRock(supports, x, y, z)) return null;
            }
            supports.removeAll(changed);
            return new Plan(cells, supports, new Position(entryX, level + 1, entryZ));
        }

        /**
         * Records each rock it confirms, so the supports are the roof, shell and floor blocks this
         * niche depends on.
         */
        private boolean requireRock(Set<Position> supports, int x, int y, int z) {
            if (!solid(x, y, z)) return false;
            supports.add(new Position(x, y, z));
            return true;
        }

        /**
         * Rejects points within 42 blocks of a hydrology cell or of a spring's flow-bounds
         * rectangle, the latter measured to the rectangle with zero inside it; long arithmetic
         * keeps the squares from overflowing.
         */
        private boolean clearOfWater(int x, int z) {
            int clearance = WATER_CLEARANCE + 10;
            for (NaturalHydrology.Cell cell : hydrology.cells()) {
                long dx = x - cell.x();
                long dz = z - cell.z();
                if (dx * dx + dz * dz < (long) clearance * clearance) return false;
            }
            for (NaturalHydrology.Spring spring : hydrology.springs()) {
                NaturalHydrology.FlowBounds bounds = spring.flowBounds();
                long dx = Math.max(Math.max((long) bounds.minX() - x, 0), (long) x - bounds.maxX());
                long dz = Math.max(Math.max((long) bounds.minZ() - z, 0), (long) z - bounds.maxZ());
                if (dx * dx + dz * dz < (long) clearance * clearance) return false;
            }
            return true;
        }

        /**
         * Returns the highest solid y, cached per column: it probes every fourth y down from 383,
         * then checks the three blocks above the first hit. With ground top at 101, the probe at
         * 103 is open, 99 is solid, and the refinement finds 101; a column with nothing solid
         * gives -1.
         */
        private int top(int x, int z) {
            return heights.computeIfAbsent(key(x, z), ignored -> {
                for (int y = 383; y >= 32; y -= 4) {
                    if (!solid(x, y, z)) continue;
                    for (int exact = Math.min(383, y + 3); exact > y; exact--)
                        if (solid(x, exact, z)) return exact;
                    return y;
                }
                return -1;
            });
        }

        private boolean solid(int x, int y, int z) { return sampler.sample(x, y, z) > 0.0F; }
    }

    private static void add(List<Cell> cells, Set<Position> changed, int x, int y, int z, boolean lava) {
        if (changed.add(new Position(x, y, z))) cells.add(new Cell(x, y, z, lava));
    }

    private static boolean inside(int x, int z, int radius) {
        return (long) x * x + (long) z * z < (long) radius * radius;
    }

    /**
     * Packs x into the high 32 bits and z, masked as unsigned, into the low 32 bits, so a negative
     * z cannot overwrite x.
     */
    private static long key(int x, int z) { return ((long) x << 32) | (z & 0xffff_ffffL); }

    /**
     * Mixes seed and column through xor-shift and multiply rounds and keeps the top 53 bits,
     * giving a deterministic double in [0, 1).
     */
    private static double random(long seed, int x, int z) {
        long value = seed ^ key(x, z) ^ 0x1a7a5eedL;
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return (((value ^ (value >>> 31)) >>> 11) * 0x1.0p-53d);
    }
}
