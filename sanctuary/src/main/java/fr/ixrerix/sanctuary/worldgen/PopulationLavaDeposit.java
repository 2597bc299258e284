/*
 * Finds a small lava pocket dug into solid rock near the origin, away from planned water, and
 * packs it with lava falls into a plan indexed by chunk. Search first looks underground for a rock
 * floor with rock behind it. If none works, it looks at surface ledges with higher ground behind
 * them. tryNiche tests each site: it lays out a 3 by 3 lava basin and a short tunnel out to an
 * entry column, and records the rock it depends on as supports. create runs the search, passes the
 * pocket-only plan to a Falls planner and merges the falls in through Plan.compose.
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
import java.util.stream.Collectors;

public final class PopulationLavaDeposit {
    public static final int RADIUS = 192;
    /**
     * Used in two ways: Plan's ownership checks pass it as a margin, and the water tests use it as
     * a 3D gap or, plus 10, as a horizontal radius.
     */
    public static final int WATER_CLEARANCE = 32;
    /**
     * Equals the lava a niche lays down: a 3 by 3 footprint times the two layers at level - 1 and
     * level gives 18 cells.
     */
    public static final int LAVA_VOLUME = 18;

    /**
     * Horizontal distance from a niche's center column to its entry column; the tunnel between
     * them runs along one direction.
     */
    private static final int ENTRY_DISTANCE = 8;
    private static final int[][] DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /**
     * Sorts by x, then z, then y, so each column's blocks sit together from bottom to top.
     */
    private static final Comparator<Position> POSITION_ORDER =
            Comparator.comparingInt(Position::x).thenComparingInt(Position::z).thenComparingInt(Position::y);
    private static final Comparator<Cell> CELL_ORDER =
            Comparator.comparingInt(Cell::x).thenComparingInt(Cell::z).thenComparingInt(Cell::y);

    private PopulationLavaDeposit() {
    }

    public record Position(int x, int y, int z) {
    }

    /**
     * When lava is false, the cell is a headroom or tunnel block that tryNiche marks for carving
     * rather than filling.
     */
    public record Cell(int x, int y, int z, boolean lava) {
    }

    /**
     * Immutable result with chunk indexes. pocketCells and pocketSupports hold the niche alone;
     * cells and supports also hold each fall's source cell and supports added by compose.
     */
    public static final class Plan {
        private final List<Cell> cells;
        private final List<Cell> lavaCells;
        private final List<Position> supports;
        private final Optional<Position> access;
        /**
         * Keys are key(chunkX, chunkZ), with chunk coordinates taken as block coordinates shifted
         * right by 4; block x -1 falls in chunk -1 and x 17 in chunk 1.
         */
        private final Map<Long, List<Cell>> chunks;
        private final Map<Long, List<Position>> supportChunks;
        private final List<PopulationLavaFlows.Fall> falls;
        /**
         * Each fall is indexed only by the chunk of its source, even when its path or bounds reach
         * into other chunks.
         */
        private final Map<Long, List<PopulationLavaFlows.Fall>> fallChunks;
        private final List<Cell> pocketCells;
        private final Set<Position> pocketSupports;

        /**
         * Pocket-only form used by the search: no falls, and the pocket parts are the whole plan.
         */
        private Plan(List<Cell> cells, Set<Position> supports, Position access) {
            this(cells, supports, access, List.of(), cells, supports);
        }

        private Plan(
                List<Cell> cells,
                Set<Position> supports,
                Position access,
                List<PopulationLavaFlows.Fall> falls,
                List<Cell> pocketCells,
                Set<Position> pocketSupports
        ) {
            // Every input is copied or re-collected, so later changes to the caller's collections
            // cannot reach the plan.
            this.pocketCells = pocketCells.stream().sorted(CELL_ORDER).toList();
            this.pocketSupports = Set.copyOf(pocketSupports);
            this.falls = List.copyOf(falls);
            Map<Long, List<PopulationLavaFlows.Fall>> groupedFalls = new HashMap<>();
            for (PopulationLavaFlows.Fall fall : falls) {
                groupedFalls.computeIfAbsent(
                        key(fall.source().x() >> 4, fall.source().z() >> 4),
                        ignored -> new ArrayList<>()
                ).add(fall);
            }
            // Each grouped list is frozen before Map.copyOf, so neither the index nor its lists
            // can be changed.
            groupedFalls.replaceAll((ignored, values) -> List.copyOf(values));
            fallChunks = Map.copyOf(groupedFalls);
            this.cells = cells.stream().sorted(CELL_ORDER).toList();
            // Filtered after sorting, so lava cells keep the x, z, y order.
            lavaCells = this.cells.stream().filter(Cell::lava).toList();
            this.supports = supports.stream().sorted(POSITION_ORDER).toList();
            this.access = Optional.ofNullable(access);
            Map<Long, List<Cell>> byChunk = new HashMap<>();
            for (Cell cell : this.cells) {
                byChunk.computeIfAbsent(
                        key(cell.x() >> 4, cell.z() >> 4),
                        ignored -> new ArrayList<>()
                ).add(cell);
            }
            byChunk.replaceAll((ignored, values) -> List.copyOf(values));
            chunks = Map.copyOf(byChunk);

            Map<Long, List<Position>> bySupportChunk = new HashMap<>();
            for (Position support : this.supports) {
                bySupportChunk.computeIfAbsent(
                        key(support.x() >> 4, support.z() >> 4),
                        ignored -> new ArrayList<>()
                ).add(support);
            }
            bySupportChunk.replaceAll((ignored, values) -> List.copyOf(values));
            supportChunks = Map.copyOf(bySupportChunk);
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

        public List<PopulationLavaFlows.Fall> falls() {
            return falls;
        }

        /**
         * Takes chunk coordinates, not block coordinates; returns an empty list for chunks with no
         * fall source.
         */
        public List<PopulationLavaFlows.Fall> fallsInChunk(int x, int z) {
            return fallChunks.getOrDefault(key(x, z), List.of());
        }

        public List<Position> flowSources() {
            return falls.stream().map(PopulationLavaFlows.Fall::source).toList();
        }

        public List<PopulationHydrology.FlowBounds> flowBounds() {
            return falls.stream().map(PopulationLavaFlows.Fall::flowBounds).toList();
        }

        public Optional<Position> access() {
            return access;
        }

        /**
         * Chunk coordinates; empty list for chunks the plan does not touch.
         */
        public List<Cell> cellsInChunk(int x, int z) {
            return chunks.getOrDefault(key(x, z), List.of());
        }

        public List<Position> supportsInChunk(int x, int z) {
            return supportChunks.getOrDefault(key(x, z), List.of());
        }

        /**
         * The pocket is kept or dropped as a whole: cells, supports and access must all be owned.
         * Falls are judged one by one on every position and their bounds. compose then rebuilds
         * the combined lists, so a dropped fall's source cell and supports disappear too. A
         * dropped pocket also empties access.
         */
        public Plan admitted() {
            boolean keepPocket = pocketCells.stream().allMatch(c -> owned(c.x(), c.z()))
                    && pocketSupports.stream().allMatch(Plan::owned)
                    && access.map(Plan::owned).orElse(true);
            List<PopulationLavaFlows.Fall> keptFalls = falls.stream()
                    .filter(f -> owned(f.source()) && owned(f.outlet()) && owned(f.flowBounds())
                            && f.supports().stream().allMatch(Plan::owned)
                            && f.flowPath().stream().allMatch(Plan::owned))
                    .toList();
            return compose(
                    keepPocket ? pocketCells : List.of(),
                    keepPocket ? pocketSupports : Set.of(),
                    keepPocket ? access.orElse(null) : null,
                    keptFalls
            );
        }

        /**
         * Shifts every part horizontally and leaves y alone. Math.addExact throws
         * ArithmeticException if a coordinate would overflow int instead of wrapping. Falls keep
         * their id. Recomposing moves each fall's source cell with its source.
         */
        public Plan translated(int dx, int dz) {
            List<Cell> movedPocket = pocketCells.stream()
                    .map(c -> new Cell(Math.addExact(c.x(), dx), c.y(), Math.addExact(c.z(), dz), c.lava()))
                    .toList();
            Set<Position> movedSupports = pocketSupports.stream()
                    .map(p -> move(p, dx, dz))
                    .collect(Collectors.toUnmodifiableSet());
            List<PopulationLavaFlows.Fall> movedFalls = falls.stream()
                    .map(f -> new PopulationLavaFlows.Fall(
                            f.id(),
                            move(f.source(), dx, dz),
                            move(f.outlet(), dx, dz),
                            f.flowPath().stream().map(p -> move(p, dx, dz)).toList(),
                            move(f.flowBounds(), dx, dz),
                            f.supports().stream().map(p -> move(p, dx, dz)).toList()
                    ))
                    .toList();
            return compose(
                    movedPocket,
                    movedSupports,
                    access.map(p -> move(p, dx, dz)).orElse(null),
                    movedFalls
            );
        }

        /**
         * The pocket lists are passed again as pocketCells and pocketSupports, so a later admitted
         * or translated call starts from the niche alone and does not add fall source cells a
         * second time.
         */
        private static Plan compose(
                List<Cell> pocket,
                Set<Position> support,
                Position access,
                List<PopulationLavaFlows.Fall> selectedFalls
        ) {
            List<Cell> combined = new ArrayList<>(pocket);
            Set<Position> combinedSupports = new HashSet<>(support);
            for (PopulationLavaFlows.Fall fall : selectedFalls) {
                Position source = fall.source();
                combined.add(new Cell(source.x(), source.y(), source.z(), true));
                combinedSupports.addAll(fall.supports());
            }
            return new Plan(combined, combinedSupports, access, selectedFalls, pocket, support);
        }

        /**
         * Ownership itself is decided by PopulationOwnership; WATER_CLEARANCE goes in as the
         * margin argument.
         */
        private static boolean owned(int x, int z) {
            return PopulationOwnership.contains(x, z, WATER_CLEARANCE);
        }

        private static boolean owned(Position p) {
            return owned(p.x(), p.z());
        }

        /**
         * Tests the whole horizontal rectangle of the bounds in one call; its y range plays no
         * part.
         */
        private static boolean owned(PopulationHydrology.FlowBounds b) {
            return PopulationOwnership.contains(b.minX(), b.minZ(), b.maxX(), b.maxZ(), WATER_CLEARANCE);
        }

        private static Position move(Position p, int dx, int dz) {
            return new Position(Math.addExact(p.x(), dx), p.y(), Math.addExact(p.z(), dz));
        }

        private static PopulationHydrology.FlowBounds move(PopulationHydrology.FlowBounds b, int dx, int dz) {
            return new PopulationHydrology.FlowBounds(
                    Math.addExact(b.minX(), dx),
                    b.minY(),
                    Math.addExact(b.minZ(), dz),
                    Math.addExact(b.maxX(), dx),
                    b.maxY(),
                    Math.addExact(b.maxZ(), dz)
            );
        }
    }

    /** Plans the lava falls of a pocket; the cavern and rift worlds bring their own search. */
    @FunctionalInterface
    public interface Falls {
        /**
         * pocket is the plan from the search before any falls are added; it may have no cells and
         * no access.
         */
        List<PopulationLavaFlows.Fall> plan(long seed, PopulationHydrology.Sampler sampler, PopulationHydrology.Plan hydrology, Plan pocket);
    }

    public static Plan create(
            long seed,
            PopulationHydrology.Sampler sampler,
            PopulationHydrology.Plan hydrology
    ) {
        // Uses PopulationLavaFlows::create as the default falls planner.
        return create(seed, sampler, hydrology, PopulationLavaFlows::create);
    }

    public static Plan create(
            long seed,
            PopulationHydrology.Sampler sampler,
            PopulationHydrology.Plan hydrology,
            Falls flows
    ) {
        // The search can return an empty plan; flows is still called with it.
        Plan pocket = new Search(seed, sampler, hydrology).find();
        List<PopulationLavaFlows.Fall> falls = flows.plan(seed, sampler, hydrology, pocket);
        return Plan.compose(
                pocket.pocketCells,
                pocket.pocketSupports,
                pocket.access().orElse(null),
                falls
        );
    }

    /**
     * x, z is the ledge column; dx, dz points from the planned niche center out toward it.
     */
    private record Candidate(int x, int z, int dx, int dz, double score) {
    }

    /**
     * y is the rock floor level that was found in the column x, z.
     */
    private record LowerCandidate(int x, int y, int z, int dx, int dz, double score) {
    }

    private static final class Search {
        private final long seed;
        private final PopulationHydrology.Sampler sampler;
        private final PopulationHydrology.Plan hydrology;
        /**
         * Column tops cached by key(x, z) and shared by every tryNiche call in one search, since
         * top scans up to 88 samples per column.
         */
        private final Map<Long, Integer> heights = new HashMap<>();

        Search(long seed, PopulationHydrology.Sampler sampler, PopulationHydrology.Plan hydrology) {
            this.seed = seed;
            this.sampler = sampler;
            this.hydrology = hydrology;
        }

        Plan find() {
            // An underground pocket, when one is found, always wins over a surface one.
            Plan lower = findLowerPocket();
            if (lower != null) {
                return lower;
            }

            List<Candidate> candidates = new ArrayList<>();
            // Ledges are sampled every 8 blocks in a disc of radius 184, and their top must lie
            // between 64 and 300.
            for (int x = -184; x <= 184; x += 8) {
                for (int z = -184; z <= 184; z += 8) {
                    if (!inside(x, z, 184)) {
                        continue;
                    }
                    int ledge = top(x, z);
                    if (ledge < 64 || ledge > 300) {
                        continue;
                    }
                    for (int[] direction : DIRECTIONS) {
                        // The niche center sits 8 blocks behind the ledge. It must be inside
                        // radius 180 and clear of water, and its ground must stand at least 12
                        // above the ledge, so the niche cuts into a slope.
                        int cx = x - direction[0] * ENTRY_DISTANCE;
                        int cz = z - direction[1] * ENTRY_DISTANCE;
                        if (!inside(cx, cz, 180) || !clearOfWater(cx, cz)) {
                            continue;
                        }
                        int rise = top(cx, cz) - ledge;
                        if (rise < 12) {
                            continue;
                        }
                        candidates.add(new Candidate(
                                x,
                                z,
                                direction[0],
                                direction[1],
                                random(seed, cx, cz) + Math.min(rise, 40) * 0.015
                        ));
                    }
                }
            }
            // reversed applies to the score alone, so higher scores come first and ties break
            // ascending by x, z, dx, dz.
            candidates.sort(Comparator.comparingDouble(Candidate::score)
                    .reversed()
                    .thenComparingInt(Candidate::x)
                    .thenComparingInt(Candidate::z)
                    .thenComparingInt(Candidate::dx)
                    .thenComparingInt(Candidate::dz));

            int attempts = 0;
            for (Candidate candidate : candidates) {
                // At most 192 candidates are tried, each with up to 24 entry positions.
                if (attempts++ >= 192) {
                    break;
                }
                for (int along = 0; along < ENTRY_DISTANCE; along++) {
                    for (int tangent : new int[] {0, -3, 3}) {
                        // Entries step back along the direction and 3 blocks to either side. For
                        // candidate (40, 0) with direction (1, 0), along 2 and tangent -3 give
                        // entry (38, -3), and tryNiche centers the niche at (30, -3).
                        int x = candidate.x() - candidate.dx() * along - candidate.dz() * tangent;
                        int z = candidate.z() - candidate.dz() * along + candidate.dx() * tangent;
                        Plan plan = tryNiche(x, z, candidate.dx(), candidate.dz());
                        if (plan != null) {
                            return plan;
                        }
                    }
                }
            }
            // No site passed: an empty plan with no access.
            return new Plan(List.of(), Set.of(), null);
        }

        private Plan findLowerPocket() {
            List<LowerCandidate> candidates = new ArrayList<>();
            // A coarser 16-block grid within radius 184.
            for (int x = -176; x <= 176; x += 16) {
                for (int z = -176; z <= 176; z += 16) {
                    if (!inside(x, z, 184)) {
                        continue;
                    }
                    for (int coarseY = 64; coarseY <= 160; coarseY += 8) {
                        // Needs solid at coarseY and non-solid 8 above it, so a floor surface lies
                        // somewhere in between.
                        if (!solid(x, coarseY, z) || solid(x, coarseY + 8, z)) {
                            continue;
                        }
                        // Takes the highest solid block in the 7 above coarseY. With coarseY 96,
                        // solid at 99 and open at 100 to 104, level becomes 99.
                        int level = coarseY;
                        for (int y = coarseY + 7; y > coarseY; y--) {
                            if (solid(x, y, z)) {
                                level = y;
                                break;
                            }
                        }
                        // level can reach 167 when coarseY is 160, so it is checked again. The
                        // column must also reach at least 12 above the floor.
                        if (level > 160 || top(x, z) < level + 12) {
                            continue;
                        }
                        for (int[] direction : DIRECTIONS) {
                            // The spot 16 blocks inward must be solid at level + 2 and level + 10,
                            // where the niche and its roof would be dug.
                            int inwardX = x - direction[0] * 16;
                            int inwardZ = z - direction[1] * 16;
                            if (!inside(inwardX, inwardZ, 180)
                                    || !solid(inwardX, level + 2, inwardZ)
                                    || !solid(inwardX, level + 10, inwardZ)) {
                                continue;
                            }
                            candidates.add(new LowerCandidate(
                                    x,
                                    level,
                                    z,
                                    direction[0],
                                    direction[1],
                                    random(seed + level + 67_810L, x - direction[0], z - direction[1])
                                            + (160 - level) * 0.002
                            ));
                        }
                    }
                }
            }
            candidates.sort(Comparator.comparingDouble(LowerCandidate::score)
                    .reversed()
                    .thenComparingInt(LowerCandidate::x)
                    .thenComparingInt(LowerCandidate::z)
                    .thenComparingInt(LowerCandidate::y)
                    .thenComparingInt(LowerCandidate::dx)
                    .thenComparingInt(LowerCandidate::dz));

            int attempts = 0;
            for (LowerCandidate candidate : candidates) {
                if (attempts++ >= 128) {
                    break;
                }
                // Entries reach up to 15 blocks back, twice the surface search's reach, to match
                // the 16-block inward probe.
                for (int along = 0; along < 2 * ENTRY_DISTANCE; along++) {
                    for (int tangent : new int[] {0, -3, 3}) {
                        int x = candidate.x() - candidate.dx() * along - candidate.dz() * tangent;
                        int z = candidate.z() - candidate.dz() * along + candidate.dx() * tangent;
                        // Tries each level within 5 of the candidate floor, clamped to 64 to 160
                        // and scanned top down, that is a solid block with a non-solid one above
                        // it.
                        for (int level = Math.min(160, candidate.y() + 5);
                             level >= Math.max(64, candidate.y() - 5);
                             level--) {
                            if (!solid(x, level, z) || solid(x, level + 1, z)) {
                                continue;
                            }
                            Plan plan = tryNiche(x, z, candidate.dx(), candidate.dz(), level, true);
                            if (plan != null) {
                                return plan;
                            }
                        }
                    }
                }
            }
            return null;
        }

        private Plan tryNiche(int entryX, int entryZ, int dx, int dz) {
            // Surface niches sit on the column's top block.
            return tryNiche(entryX, entryZ, dx, dz, top(entryX, entryZ), false);
        }

        private Plan tryNiche(
                int entryX,
                int entryZ,
                int dx,
                int dz,
                int level,
                boolean underground
        ) {
            // The center lies 8 blocks behind the entry, against the direction.
            int cx = entryX - dx * ENTRY_DISTANCE;
            int cz = entryZ - dz * ENTRY_DISTANCE;
            // Ground at the center must rise at least 12 blocks above level, so the basin has rock
            // over it.
            if (!inside(cx, cz, 180)
                    || level < 64
                    || level > (underground ? 160 : 300)
                    || top(cx, cz) < level + 12) {
                return null;
            }
            if (underground && top(entryX, entryZ) < level + 12) {
                return null;
            }

            // A surface entry needs every block from level + 1 up to 383 open; an underground one
            // needs only three blocks of headroom.
            int airLimit = underground ? level + 3 : 383;
            for (int y = level + 1; y <= airLimit; y++) {
                if (solid(entryX, y, entryZ)) {
                    return null;
                }
            }
            // The entry stands on three solid blocks, level - 2 to level.
            for (int y = level - 2; y <= level; y++) {
                if (!solid(entryX, y, entryZ)) {
                    return null;
                }
            }
            // Underground sites use the 3D box test; surface sites use the wider horizontal test.
            if (underground ? !clearOfWater(cx, level, cz) : !clearOfWater(cx, cz)) {
                return null;
            }

            List<Cell> cells = new ArrayList<>();
            Set<Position> changed = new HashSet<>();
            Set<Position> supports = new HashSet<>();
            // A 3 by 3 by 4 block must be all solid. Its lower two layers become lava and its
            // upper two carved headroom, so the basin is dug only from rock.
            for (int x = cx - 1; x <= cx + 1; x++) {
                for (int z = cz - 1; z <= cz + 1; z++) {
                    for (int y = level - 1; y <= level + 2; y++) {
                        if (!solid(x, y, z)) {
                            return null;
                        }
                        add(cells, changed, x, y, z, y <= level);
                    }
                }
            }
            // Tunnel at headroom height for distances 2 to 7. Distance 1 lies in the basin, and
            // distance 8 is the entry whose air was already checked. Only solid blocks are
            // recorded.
            for (int distance = 2; distance < ENTRY_DISTANCE; distance++) {
                int x = cx + dx * distance;
                int z = cz + dz * distance;
                for (int y = level + 1; y <= level + 2; y++) {
                    if (solid(x, y, z)) {
                        add(cells, changed, x, y, z, false);
                    }
                }
            }

            // Highest carved y per column, keyed like the chunk indexes but with block
            // coordinates.
            Map<Long, Integer> highest = new HashMap<>();
            for (Cell cell : cells) {
                highest.merge(key(cell.x(), cell.z()), cell.y(), Math::max);
            }
            for (Map.Entry<Long, Integer> column : highest.entrySet()) {
                // Unpacks key: the high 32 bits are x, and the low 32 bits cast back to int are z.
                int x = (int) (column.getKey() >> 32);
                int z = (int) (long) column.getKey();
                // Each carved column needs 8 solid blocks directly above it as a roof.
                for (int y = column.getValue() + 1; y <= column.getValue() + 8; y++) {
                    if (!requireRock(supports, x, y, z)) {
                        return null;
                    }
                }
            }

            // A 7 by 7 shell from level - 4 to level + 2 must be rock wherever it is not carved.
            for (int x = cx - 3; x <= cx + 3; x++) {
                for (int z = cz - 3; z <= cz + 3; z++) {
                    for (int y = level - 4; y <= level + 2; y++) {
                        if (!changed.contains(new Position(x, y, z)) && !requireRock(supports, x, y, z)) {
                            return null;
                        }
                    }
                }
            }
            // A 9 by 9 cap from level + 3 to level + 10, just over the highest carved layer, must
            // be rock.
            for (int x = cx - 4; x <= cx + 4; x++) {
                for (int z = cz - 4; z <= cz + 4; z++) {
                    for (int y = level + 3; y <= level + 10; y++) {
                        if (!requireRock(supports, x, y, z)) {
                            return null;
                        }
                    }
                }
            }
            // Rock under the tunnel and entry, distances 2 to 8, from level - 2 to level.
            for (int distance = 2; distance <= ENTRY_DISTANCE; distance++) {
                int x = cx + dx * distance;
                int z = cz + dz * distance;
                for (int y = level - 2; y <= level; y++) {
                    if (!requireRock(supports, x, y, z)) {
                        return null;
                    }
                }
            }
            // Keeps the rule that no carved position is also a support.
            supports.removeAll(changed);
            // Access is the first open block above the entry floor.
            return new Plan(cells, supports, new Position(entryX, level + 1, entryZ));
        }

        /**
         * Returns false on non-solid; otherwise records the block as a support.
         */
        private boolean requireRock(Set<Position> supports, int x, int y, int z) {
            if (!solid(x, y, z)) {
                return false;
            }
            supports.add(new Position(x, y, z));
            return true;
        }

        /**
         * Horizontal test with radius 42. Cells count as points, while springs and spills use
         * their bounds rectangle. For bounds x 100 to 110 with z inside, x 80 gives dx 20 and 400
         * < 1764, so the site is rejected.
         */
        private boolean clearOfWater(int x, int z) {
            int clearance = WATER_CLEARANCE + 10;
            for (PopulationHydrology.Cell cell : hydrology.cells()) {
                long dx = x - cell.x();
                long dz = z - cell.z();
                if (dx * dx + dz * dz < (long) clearance * clearance) {
                    return false;
                }
            }
            for (PopulationHydrology.Spring spring : hydrology.springs()) {
                PopulationHydrology.FlowBounds bounds = spring.flowBounds();
                long dx = Math.max(Math.max((long) bounds.minX() - x, 0), (long) x - bounds.maxX());
                long dz = Math.max(Math.max((long) bounds.minZ() - z, 0), (long) z - bounds.maxZ());
                if (dx * dx + dz * dz < (long) clearance * clearance) {
                    return false;
                }
            }
            for (PopulationHydrology.Spill spill : hydrology.spills()) {
                PopulationHydrology.FlowBounds bounds = spill.flowBounds();
                long dx = Math.max(Math.max((long) bounds.minX() - x, 0), (long) x - bounds.maxX());
                long dz = Math.max(Math.max((long) bounds.minZ() - z, 0), (long) z - bounds.maxZ());
                if (dx * dx + dz * dz < (long) clearance * clearance) {
                    return false;
                }
            }
            return true;
        }

        private boolean clearOfWater(int x, int level, int z) {
            // The pocket's box reaches 10 blocks out horizontally, 4 below level and 10 above.
            PopulationHydrology.FlowBounds pocket = new PopulationHydrology.FlowBounds(
                    x - 10, level - 4, z - 10,
                    x + 10, level + 10, z + 10
            );
            for (PopulationHydrology.Cell cell : hydrology.cells()) {
                // Each hydrology cell becomes a one-block-wide column from just below its sediment
                // up to the higher of its carve top and water level.
                PopulationHydrology.FlowBounds ground = new PopulationHydrology.FlowBounds(
                        cell.x(),
                        cell.bedY() - cell.sedimentDepth() - 1,
                        cell.z(),
                        cell.x(),
                        Math.max(cell.carveTop(), cell.waterY()),
                        cell.z()
                );
                if (distanceSquared(pocket, ground) < (long) WATER_CLEARANCE * WATER_CLEARANCE) {
                    return false;
                }
            }
            for (PopulationHydrology.Spring spring : hydrology.springs()) {
                if (distanceSquared(pocket, spring.flowBounds()) < (long) WATER_CLEARANCE * WATER_CLEARANCE) {
                    return false;
                }
            }
            for (PopulationHydrology.Spill spill : hydrology.spills()) {
                if (distanceSquared(pocket, spill.flowBounds()) < (long) WATER_CLEARANCE * WATER_CLEARANCE) {
                    return false;
                }
            }
            return true;
        }

        private static long distanceSquared(
                PopulationHydrology.FlowBounds a,
                PopulationHydrology.FlowBounds b
        ) {
            // Gap between boxes on each axis, zero where they overlap. Boxes x 0 to 5 and x 9 to
            // 12 give dx 4.
            long dx = Math.max(0, Math.max((long) a.minX() - b.maxX(), (long) b.minX() - a.maxX()));
            long dy = Math.max(0, Math.max((long) a.minY() - b.maxY(), (long) b.minY() - a.maxY()));
            long dz = Math.max(0, Math.max((long) a.minZ() - b.maxZ(), (long) b.minZ() - a.maxZ()));
            return dx * dx + dy * dy + dz * dz;
        }

        private int top(int x, int z) {
            return heights.computeIfAbsent(key(x, z), ignored -> {
                // Samples every 4 blocks from 383 down to 35. At the first solid sample it checks
                // the three blocks above it, from the top down, and returns the highest solid one;
                // -1 means no sample was solid.
                for (int y = 383; y >= 32; y -= 4) {
                    if (!solid(x, y, z)) {
                        continue;
                    }
                    for (int exact = Math.min(383, y + 3); exact > y; exact--) {
                        if (solid(x, exact, z)) {
                            return exact;
                        }
                    }
                    return y;
                }
                return -1;
            });
        }

        private boolean solid(int x, int y, int z) {
            // Positive sampler density counts as solid.
            return sampler.sample(x, y, z) > 0.0F;
        }
    }

    private static void add(List<Cell> cells, Set<Position> changed, int x, int y, int z, boolean lava) {
        // Skips positions already recorded, so the basin and tunnel never list a block twice.
        if (changed.add(new Position(x, y, z))) {
            cells.add(new Cell(x, y, z, lava));
        }
    }

    private static boolean inside(int x, int z, int radius) {
        // Strict test on squared distance in long; a point exactly at the radius is outside.
        return (long) x * x + (long) z * z < (long) radius * radius;
    }

    private static long key(int x, int z) {
        // Packs x into the high 32 bits and z into the low 32 bits; masking keeps a negative z
        // from filling the high bits, so key(-1, 2) is 0xFFFFFFFF00000002.
        return ((long) x << 32) | ((long) z & 0xFFFF_FFFFL);
    }

    private static double random(long seed, int x, int z) {
        // Mixes the seed and packed position with xor-shift-multiply steps, then scales the top 53
        // bits by 2^-53 into [0, 1).
        long value = seed ^ key(x, z) ^ 0x1A7A5EEDL;
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return ((value ^ (value >>> 31)) >>> 11) * 0x1.0p-53;
    }
}
