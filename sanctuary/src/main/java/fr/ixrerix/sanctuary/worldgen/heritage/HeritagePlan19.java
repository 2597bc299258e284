/*
 * Holds a fixed, checked plan of heritage sites, landmarks, route centerlines (links) and
 * chunk-local route cells (segments), plus two lookup indexes built from them. The constructor
 * copies every input, enforces size budgets, gives sites and landmarks one shared id namespace,
 * requires links and segments to name known ids, and forbids two route cells on the same column
 * anywhere in the plan. It then indexes padded vertical ranges per column and padded boxes per
 * chunk for sites, their supports, route cells and the entries of linked landmarks. protects reads
 * the column index and intersectsProtection reads the chunk index, while contains scans the
 * unpadded site and cell volumes directly.
 */
package fr.ixrerix.sanctuary.worldgen.heritage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Immutable plan of heritage sites, landmarks and the routes between them. */
public final class HeritagePlan19 {
    public static final int MAX_COLUMNS = 16_000;
    public static final int MAX_SAMPLES = 800_000;
    /**
     * Passes every constructor check with empty lists and zero counters, so isEmpty is true and
     * every query on it returns false.
     */
    public static final HeritagePlan19 EMPTY = new HeritagePlan19(List.of(), List.of(), List.of(), List.of(), 0, 0,
            Map.of());

    public enum Kind {
        FREIGHT_STATION,
        POST_OFFICE,
        COMMUNAL_DEPOT,
        EXPEDITION_OFFICE,
        OBSERVATORY,
        RAIL_WORKSHOP,
        PUMP_STATION,
        SUBSTATION,
        GREENHOUSE,
        VOID_DOCK,
        RADIO_RELAY,
        PHOTO_CLUB,
        IMPOSSIBLE_SERVICE,
        CONSTRUCTION_REFUGE
    }

    public enum RouteKind {
        FREIGHT,
        PATH
    }

    public enum LandmarkKind {
        CITY,
        MINE,
        UTILITY
    }

    public enum Rail {
        NONE,
        NORTH_SOUTH,
        EAST_WEST,
        ASCENDING_EAST,
        ASCENDING_WEST,
        ASCENDING_NORTH,
        ASCENDING_SOUTH,
        SOUTH_EAST,
        SOUTH_WEST,
        NORTH_WEST,
        NORTH_EAST
    }

    /** A named destination that routes may lead to, reached through its entry. */
    public record Landmark(String id, LandmarkKind kind, Entry entry) {
        public Landmark {
            // An id is accepted only when non-null, not blank and at most 128 characters; see
            // identifier.
            if (!identifier(id) || kind == null || entry == null) {
                throw new IllegalArgumentException("Invalid heritage landmark");
            }
        }
    }

    /** Border dock: y is the walkable top, and facing 0/1/2/3 is north/east/south/west. */
    public record Entry(int x, int y, int z, int facing) {
        public Entry {
            // Horizontal coordinates must lie within plus or minus 29,999,000, y within 2..380,
            // and facing within 0..3.
            if (!coordinate(x) || !coordinate(z) || y < 2 || y > 380 || facing < 0 || facing > 3) {
                throw new IllegalArgumentException("Invalid heritage entry");
            }
        }
    }

    /** Buried footing column below a site's foundation, spanning minY to maxY inclusive. */
    public record Support(int x, int minY, int z, int maxY) {
        public Support {
            // The column may span at most 12 blocks: minY 40 with maxY 51 is accepted, maxY 52 is
            // rejected because 52 - 40 = 12.
            if (!coordinate(x) || !coordinate(z) || minY < 2 || maxY < minY || maxY - minY >= 12 || maxY > 370) {
                throw new IllegalArgumentException("Invalid heritage support");
            }
        }
    }

    /** One fixed 17x17 local template; floorY is the top of its foundation. */
    public record Site(
            String id,
            Kind kind,
            int minX,
            int floorY,
            int minZ,
            int width,
            int depth,
            int height,
            int facing,
            long seed,
            int foundationDepth,
            List<Support> supports,
            Entry entry
    ) {
        public Site {
            // Copied before validation so the checked list is the one stored; List.copyOf also
            // rejects a null list or null elements.
            supports = List.copyOf(supports);
            // Size is fixed at 17 by 17, height 7..24, foundation 3..8, at most nine supports, and
            // the roof (floorY + height) may not pass 380.
            if (!identifier(id) || !coordinate(minX) || !coordinate(minZ) || kind == null
                    || width != 17 || depth != 17 || height < 7 || height > 24
                    || floorY < 32 || floorY + height > 380 || facing < 0 || facing > 3
                    || foundationDepth < 3 || foundationDepth > 8 || supports.size() > 9 || entry == null) {
                throw new IllegalArgumentException("Invalid heritage site");
            }
            // The entry sits one block outside the facade it faces and is centred on the other
            // axis. With minX 100 and minZ 200: facing 1 (east) gives x 117, z 208; facing 0
            // (north) gives x 108, z 199.
            int expectedEntryX = facing == 1 ? minX + width : facing == 3 ? minX - 1 : minX + width / 2;
            int expectedEntryZ = facing == 2 ? minZ + depth : facing == 0 ? minZ - 1 : minZ + depth / 2;
            // The entry stands on the walkable top, one block above floorY, and must face the same
            // way as the site.
            if (entry.x() != expectedEntryX || entry.z() != expectedEntryZ || entry.y() != floorY + 1
                    || entry.facing() != facing) {
                throw new IllegalArgumentException("Heritage entry does not meet its rotated facade");
            }
            // Packed (x, z) keys make a second support in an already used column fail the add and
            // throw.
            var columns = new HashSet<Long>();
            for (Support support : supports) {
                if (support.x() < minX || support.x() >= minX + width
                        || support.z() < minZ || support.z() >= minZ + depth
                        || support.maxY() != floorY - foundationDepth - 1
                        || !columns.add(key(support.x(), support.z()))) {
                    throw new IllegalArgumentException("Invalid site footing");
                }
            }
        }

        public int maxX() {
            return minX + width - 1;
        }

        public int maxZ() {
            return minZ + depth - 1;
        }

        public int minY() {
            return floorY - foundationDepth;
        }

        public int maxY() {
            return floorY + height;
        }

        public int boundsMinY() {
            // Lowest support bottom, or the foundation bottom when the site has no supports.
            return supports.stream().mapToInt(Support::minY).min().orElse(minY());
        }

        public int boundsMaxY() {
            return maxY();
        }

        public int centerX() {
            return minX + width / 2;
        }

        public int centerZ() {
            return minZ + depth / 2;
        }

        public int startChunkX() {
            // Arithmetic shift is floor division by 16, so a negative center such as -1 falls in
            // chunk -1, not 0.
            return centerX() >> 4;
        }

        public int startChunkZ() {
            return centerZ() >> 4;
        }
    }

    public record Point(int x, int floorY, int z) {
        public Point {
            // Route points allow floorY 2..370 and the same horizontal limits as entries.
            if (!coordinate(x) || !coordinate(z) || floorY < 2 || floorY > 370) {
                throw new IllegalArgumentException("Invalid route point");
            }
        }
    }

    /** A route centerline between two destinations; consecutive points are adjacent columns. */
    public record Link(String id, String fromId, String toId, RouteKind kind, List<Point> path) {
        public Link {
            path = List.copyOf(path);
            if (!identifier(id) || !identifier(fromId) || !identifier(toId) || fromId.equals(toId)
                    || kind == null || path.size() < 2 || path.size() > 1_024) {
                throw new IllegalArgumentException("Invalid heritage link");
            }
            // Each step moves exactly one block along x or z, never diagonally and never in place,
            // and rises or falls at most one block.
            for (int i = 1; i < path.size(); i++) {
                Point a = path.get(i - 1);
                Point b = path.get(i);
                if (Math.abs(a.x() - b.x()) + Math.abs(a.z() - b.z()) != 1
                        || Math.abs(a.floorY() - b.floorY()) > 1) {
                    throw new IllegalArgumentException("Heritage route has a discontinuous centerline");
                }
            }
        }
    }

    /** One fixed route column. floorY is the road top; occupied infrastructure may extend to maxY. */
    public record Cell(
            int x,
            int floorY,
            int z,
            int foundationDepth,
            Rail rail,
            boolean railPresent
    ) {
        public Cell {
            // Road tops must be 14..350 and foundations 1..12 deep; a rail of NONE may not be
            // marked present.
            if (!coordinate(x) || !coordinate(z) || floorY < 14 || floorY > 350
                    || foundationDepth < 1 || foundationDepth > 12 || rail == null
                    || rail == Rail.NONE && railPresent) {
                throw new IllegalArgumentException("Invalid heritage route cell");
            }
        }

        public int minY() {
            return floorY - foundationDepth;
        }

        public int maxY() {
            // Three blocks of clearance above the road top, so floorY 70 reserves up to y 73.
            return floorY + 3;
        }
    }

    /**
     * @param startChunkX chunk x that owns every cell of the segment
     * @param startChunkZ chunk z that owns every cell of the segment
     */
    public record Segment(
            String id,
            String fromId,
            String toId,
            RouteKind kind,
            int startChunkX,
            int startChunkZ,
            List<Cell> cells,
            long seed
    ) {
        public Segment {
            cells = List.copyOf(cells);
            // Both ends may be the same destination only for a PATH segment; a null kind also
            // throws. At most 256 cells fits one per column of a 16 by 16 chunk, because
            // duplicates are rejected below.
            if (!identifier(id) || !identifier(fromId) || !identifier(toId)
                    || fromId.equals(toId) && kind != RouteKind.PATH
                    || kind == null || cells.isEmpty() || cells.size() > 256) {
                throw new IllegalArgumentException("Invalid heritage segment");
            }
            var columns = new HashSet<Long>();
            for (Cell cell : cells) {
                // Every cell must lie in the start chunk, and each column may hold only one cell.
                if ((cell.x() >> 4) != startChunkX || (cell.z() >> 4) != startChunkZ
                        || !columns.add(key(cell.x(), cell.z()))) {
                    throw new IllegalArgumentException("Route cells escaped their owning chunk");
                }
            }
        }

        public int minX() {
            // The constructor rejects empty cell lists, so orElseThrow here and in the bounds
            // below cannot fire.
            return cells.stream().mapToInt(Cell::x).min().orElseThrow();
        }

        public int maxX() {
            return cells.stream().mapToInt(Cell::x).max().orElseThrow();
        }

        public int minZ() {
            return cells.stream().mapToInt(Cell::z).min().orElseThrow();
        }

        public int maxZ() {
            return cells.stream().mapToInt(Cell::z).max().orElseThrow();
        }

        public int minY() {
            return cells.stream().mapToInt(Cell::minY).min().orElseThrow();
        }

        public int maxY() {
            return cells.stream().mapToInt(Cell::maxY).max().orElseThrow();
        }

        public int boundsMinY() {
            return minY();
        }

        public int boundsMaxY() {
            return maxY();
        }
    }

    private final List<Site> sites;
    private final List<Landmark> landmarks;
    private final List<Link> links;
    private final List<Segment> segments;
    private final int samples;
    private final int columns;
    private final Map<Kind, String> diagnostics;
    private final Map<Long, List<Range>> protectedColumns;
    private final Map<Long, List<Box>> protectedChunks;

    public HeritagePlan19(
            List<Site> sites,
            List<Landmark> landmarks,
            List<Link> links,
            List<Segment> segments,
            int samples,
            int columns,
            Map<Kind, String> diagnostics
    ) {
        // Inputs are copied and validated first; the fields are assigned only after every check
        // has passed.
        sites = List.copyOf(sites);
        landmarks = List.copyOf(landmarks);
        links = List.copyOf(links);
        segments = List.copyOf(segments);
        diagnostics = Map.copyOf(diagnostics);
        // Plan-wide budgets cap each list size and keep the samples and columns counters within 0
        // and their maxima.
        if (sites.size() > 14 || landmarks.size() > 16 || links.size() > 24 || segments.size() > 512
                || samples < 0 || samples > MAX_SAMPLES || columns < 0 || columns > MAX_COLUMNS) {
            throw new IllegalArgumentException("Invalid heritage plan budget");
        }
        // Sites and landmarks share one set, so an id repeated across the two kinds is rejected
        // just like one repeated within a kind.
        var destinations = new HashSet<String>();
        for (Site site : sites) {
            if (!destinations.add(site.id())) {
                throw new IllegalArgumentException("Duplicate heritage destination");
            }
        }
        for (Landmark landmark : landmarks) {
            if (!destinations.add(landmark.id())) {
                throw new IllegalArgumentException("Duplicate heritage destination");
            }
        }
        // Only sites and landmarks count as destinations; links and segments are endpoints, not
        // destinations.
        for (Link link : links) {
            if (!destinations.contains(link.fromId()) || !destinations.contains(link.toId())) {
                throw new IllegalArgumentException("A heritage route promises a nonexistent destination");
            }
        }
        // One set across all segments, so two different segments placing a cell on the same column
        // is rejected.
        var occupiedColumns = new HashSet<Long>();
        for (Segment segment : segments) {
            if (!destinations.contains(segment.fromId()) || !destinations.contains(segment.toId())) {
                throw new IllegalArgumentException("A heritage segment promises a nonexistent destination");
            }
            for (Cell cell : segment.cells()) {
                if (!occupiedColumns.add(key(cell.x(), cell.z()))) {
                    throw new IllegalArgumentException("Heritage segments write the same column");
                }
            }
        }
        this.sites = sites;
        this.landmarks = landmarks;
        this.links = links;
        this.segments = segments;
        this.samples = samples;
        this.columns = columns;
        this.diagnostics = diagnostics;
        var protectedColumnBuilder = new HashMap<Long, List<Range>>();
        var protectedChunkBuilder = new HashMap<Long, List<Box>>();
        for (Site site : sites) {
            // Site volumes are protected from two blocks below the foundation bottom up to the
            // roof.
            index(protectedColumnBuilder, protectedChunkBuilder, new Box(
                    site.minX(),
                    site.minY() - 2,
                    site.minZ(),
                    site.maxX(),
                    site.maxY(),
                    site.maxZ()
            ));
            for (Support support : site.supports()) {
                // Each support column gets its own box, with the same two-block margin below its
                // lowest block.
                index(protectedColumnBuilder, protectedChunkBuilder, new Box(
                        support.x(),
                        support.minY() - 2,
                        support.z(),
                        support.x(),
                        support.maxY(),
                        support.z()
                ));
            }
        }
        for (Segment segment : segments) {
            for (Cell cell : segment.cells()) {
                // Route cells get a one-block margin below their foundation and reach up to the
                // clearance top.
                index(protectedColumnBuilder, protectedChunkBuilder, new Box(
                        cell.x(),
                        cell.minY() - 1,
                        cell.z(),
                        cell.x(),
                        cell.maxY(),
                        cell.z()
                ));
            }
        }
        // Only landmarks named by some link get their entries protected; unlinked landmarks add
        // nothing to either index.
        var routeDestinations = new HashSet<String>();
        for (Link link : links) {
            routeDestinations.add(link.fromId());
            routeDestinations.add(link.toId());
        }
        for (Landmark landmark : landmarks) {
            if (!routeDestinations.contains(landmark.id())) {
                continue;
            }
            Entry e = landmark.entry();
            // Three columns across the doorway: facing 0 or 2 spreads along x, facing 1 or 3 along
            // z, each from y - 2 to y + 2. Entry (10, 64, 20) facing 0 protects x 9..11 at z 20, y
            // 62..66.
            for (int side = -1; side <= 1; side++) {
                int x = e.x() + ((e.facing() & 1) == 0 ? side : 0);
                int z = e.z() + ((e.facing() & 1) == 1 ? side : 0);
                index(protectedColumnBuilder, protectedChunkBuilder, new Box(x, e.y() - 2, z, x, e.y() + 2, z));
            }
        }
        // The inner lists are frozen before the maps are copied, so neither index can be changed
        // after construction.
        protectedColumnBuilder.replaceAll((ignored, ranges) -> List.copyOf(ranges));
        protectedChunkBuilder.replaceAll((ignored, boxes) -> List.copyOf(boxes));
        this.protectedColumns = Map.copyOf(protectedColumnBuilder);
        this.protectedChunks = Map.copyOf(protectedChunkBuilder);
    }

    public List<Site> sites() {
        return sites;
    }

    public List<Landmark> landmarks() {
        return landmarks;
    }

    public List<Link> links() {
        return links;
    }

    public List<Segment> segments() {
        return segments;
    }

    public int samples() {
        return samples;
    }

    public int columns() {
        return columns;
    }

    public Map<Kind, String> diagnostics() {
        return diagnostics;
    }

    public boolean isEmpty() {
        return sites.isEmpty();
    }

    /**
     * Tests the unpadded volumes: site bounds first, then supports under the footprint, then cells
     * of segments whose start chunk holds the block. Landmark entries and index margins play no
     * part here.
     */
    public boolean contains(int x, int y, int z) {
        for (Site s : sites) {
            if (x < s.minX() || x > s.maxX() || z < s.minZ() || z > s.maxZ()) {
                continue;
            }
            if (y >= s.minY() && y <= s.maxY()) {
                return true;
            }
            // Reached when the block is inside the footprint but outside the foundation-to-roof
            // span, for example below the foundation.
            for (Support support : s.supports()) {
                if (x == support.x() && z == support.z() && y >= support.minY() && y <= support.maxY()) {
                    return true;
                }
            }
        }
        for (Segment segment : segments) {
            // The chunk test skips segments that cannot hold the column, because each segment's
            // cells all lie in its start chunk.
            if ((x >> 4) == segment.startChunkX() && (z >> 4) == segment.startChunkZ()) {
                for (Cell cell : segment.cells()) {
                    if (cell.x() == x && cell.z() == z && y >= cell.minY() && y <= cell.maxY()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Whether the block lies inside a protected vertical range of its column. */
    public boolean protects(int x, int y, int z) {
        // A column with no protected range has no key, so the empty default makes the answer
        // false.
        for (Range range : protectedColumns.getOrDefault(key(x, z), List.of())) {
            if (y >= range.minY() && y <= range.maxY()) {
                return true;
            }
        }
        return false;
    }

    /** True when the box overlaps a protected site, support, route cell or landmark entry. */
    public boolean intersectsProtection(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // Bounds are inclusive and must be ordered on each axis, otherwise the query throws.
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            throw new IllegalArgumentException("Reversed heritage query");
        }
        // Visits every chunk the query box touches. A box is stored under each chunk it spans, so
        // it may be tested more than once, which does not change the result.
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                for (Box box : protectedChunks.getOrDefault(key(chunkX, chunkZ), List.of())) {
                    // Inclusive overlap on all three axes; boxes that only share a face still
                    // count as intersecting.
                    if (minX <= box.maxX() && maxX >= box.minX()
                            && minZ <= box.maxZ() && maxZ >= box.minZ()
                            && minY <= box.maxY() && maxY >= box.minY()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private record Range(int minY, int maxY) {
    }

    private record Box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    /**
     * Adds the box's y range to every column it covers, and the whole box to every chunk it
     * touches.
     */
    private static void index(
            Map<Long, List<Range>> columns,
            Map<Long, List<Box>> chunks,
            Box box
    ) {
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                columns.computeIfAbsent(key(x, z), ignored -> new ArrayList<>())
                        .add(new Range(box.minY(), box.maxY()));
            }
        }
        for (int x = box.minX() >> 4; x <= box.maxX() >> 4; x++) {
            for (int z = box.minZ() >> 4; z <= box.maxZ() >> 4; z++) {
                chunks.computeIfAbsent(key(x, z), ignored -> new ArrayList<>()).add(box);
            }
        }
    }

    private static boolean coordinate(int value) {
        // Widened to long before Math.abs, because Math.abs(Integer.MIN_VALUE) stays negative and
        // would pass the check.
        return Math.abs((long) value) <= 29_999_000;
    }

    private static boolean identifier(String value) {
        return value != null && !value.isBlank() && value.length() <= 128;
    }

    private static long key(int x, int z) {
        // x takes the high 32 bits and z the low 32. The mask stops a negative z from
        // sign-extending over x, so x 1, z -1 packs to 0x00000001FFFFFFFF and each pair has its
        // own key.
        return ((long) x << 32) ^ (z & 0xFFFF_FFFFL);
    }
}
