/*
 * Holds an immutable, validated description of up to three underground room networks and answers
 * point and box queries against it. Every constructor enforces its ranges, so any plan, network,
 * room or support that exists already meets them. A room is an axis-aligned box plus optional
 * one-block pier columns that hang from its underside. contains and intersects cover room volumes
 * and piers, while protects and intersectsProtection also cover two rows under each room floor and
 * the block under each pier foot. Every query scans all networks and rooms in order.
 */
package fr.ixrerix.sanctuary.worldgen.ruins;

import java.util.HashSet;
import java.util.List;

/** Deterministic underground ruins networks. */
public record RuinsPlan17(List<Network> networks, int samples) {
    /**
     * A plan with no networks and a sample count of zero.
     */
    public static final RuinsPlan17 EMPTY = new RuinsPlan17(List.of(), 0);
    /**
     * The planner uses this as its total probe budget, so a planned sample count always fits the
     * constructor check.
     */
    public static final int MAX_SAMPLES = 250_000;

    public enum Family { MINE, STRANGE, INFRASTRUCTURE }
    public enum Kind {
        ACCESS, CORRIDOR, MINE_GALLERY, WORKSHOP, STORE,
        TILED_HALL, ARCHIVE, SERVICE_HALL, PUMP_HALL, CONTROL_ROOM
    }

    /**
     * A pier column at (x, z) spanning minY..maxY inclusive, limited to at most twelve blocks tall
     * (maxY - minY <= 11) and kept between y 9 and 379.
     */
    public record Support(int x, int minY, int z, int maxY) {
        public Support {
            if (minY < 9 || maxY >= 380 || minY > maxY || maxY - minY >= 12)
                throw new IllegalArgumentException("Invalid generation17 ruins support");
        }
    }

    public record Room(Kind kind, int minX, int minY, int minZ, int width, int height, int depth,
                       int openings, long seed, List<Support> supports) {
        /**
         * Widths and depths must be odd, from 5 to 17, so centerX and centerZ sit exactly in the
         * middle; for example width 9 from minX 0 gives centerX 4 with four blocks on each side.
         * openings is a four-bit mask with one bit per direction, and the room must end by y 382.
         */
        public Room { supports = List.copyOf(supports);
            if (kind == null || width < 5 || width > 17 || depth < 5 || depth > 17
                    || (width & 1) == 0 || (depth & 1) == 0 || height < 6 || height > 40 || minY < 10
                    || minY + height > 383 || openings < 0 || openings > 15 || supports.size() > 9)
                throw new IllegalArgumentException("Invalid generation17 ruins room");
            if (kind == Kind.ACCESS && (width != 5 || depth != 5)) throw new IllegalArgumentException("Ruins access must be five by five");
            if (kind != Kind.ACCESS && kind != Kind.CORRIDOR && (width < 9 || depth < 9 || height < 7))
                throw new IllegalArgumentException("Thematic ruins rooms need space for their central passage and furnishings");
            // Each pier must lie inside the footprint, must end exactly one block below minY so it
            // meets the room's bottom layer, and must use its own column, with duplicate columns
            // found through the packed key.
            var supportColumns = new HashSet<Long>();
            for (Support support : supports) {
                if (support.x() < minX || support.x() >= minX + width || support.z() < minZ
                        || support.z() >= minZ + depth || support.maxY() != minY - 1
                        || !supportColumns.add(key(support.x(), support.z())))
                    throw new IllegalArgumentException("Ruins support does not meet its own room floor");
            }
        }
        public int maxX() { return minX + width - 1; }
        public int maxY() { return minY + height - 1; }
        public int maxZ() { return minZ + depth - 1; }
        public int centerX() { return minX + width / 2; }
        public int centerZ() { return minZ + depth / 2; }
        public int floorY() { return minY + 1; }
        /**
         * Lowest pier bottom, or minY when the room has no piers.
         */
        public int boundsMinY() { return supports.stream().mapToInt(Support::minY).min().orElse(minY); }
        public int boundsMaxY() { return maxY(); }
        /**
         * Inside the footprint, the box spans minY..maxY; below minY only the pier columns count.
         */
        public boolean contains(int x, int y, int z) {
            if (x < minX || x > maxX() || z < minZ || z > maxZ()) return false;
            if (y >= minY && y <= maxY()) return true;
            for (Support support : supports) if (support.x() == x && support.z() == z
                    && y >= support.minY() && y <= support.maxY()) return true;
            return false;
        }
        /**
         * All bounds are inclusive and assumed ordered; only the plan-level method rejects
         * reversed bounds.
         */
        public boolean intersects(int x0, int y0, int z0, int x1, int y1, int z1) {
            if (x0 > maxX() || x1 < minX || z0 > maxZ() || z1 < minZ) return false;
            if (y0 <= maxY() && y1 >= minY) return true;
            for (Support support : supports) if (support.x() >= x0 && support.x() <= x1
                    && support.z() >= z0 && support.z() <= z1
                    && support.minY() <= y1 && support.maxY() >= y0) return true;
            return false;
        }
        /**
         * Sets one bit, so direction 2 gives openings | 4; setting a bit that is already set
         * yields an equal room.
         */
        public Room withOpening(int direction) {
            if (direction < 0 || direction > 3) throw new IllegalArgumentException("Invalid opening direction");
            return new Room(kind, minX, minY, minZ, width, height, depth, openings | (1 << direction), seed, supports);
        }
        /**
         * Rebuilding runs the full validation again, including the pier checks.
         */
        public Room withSupports(List<Support> values) {
            return new Room(kind, minX, minY, minZ, width, height, depth, openings, seed, values);
        }
    }

    public record Network(String id, Family family, int startChunkX, int startChunkZ, List<Room> rooms) {
        public Network { rooms = List.copyOf(rooms);
            // Three to six rooms with exactly one ACCESS room; the id is lowercase, starts with a
            // letter and is at most 32 characters.
            if (id == null || !id.matches("[a-z][a-z0-9_]{0,31}") || family == null || rooms.size() < 3 || rooms.size() > 6
                    || rooms.stream().filter(room -> room.kind() == Kind.ACCESS).count() != 1)
                throw new IllegalArgumentException("Invalid generation17 ruins network");
            // Each room corner's chunk (coordinate >> 4, which floors negatives) must be within
            // seven chunks of the start chunk on each axis; for example start chunk 2 with maxX
            // 130 gives chunk 8, a distance of 6, which passes.
            for (Room room : rooms) if (Math.abs((room.minX() >> 4) - startChunkX) > 7
                    || Math.abs((room.maxX() >> 4) - startChunkX) > 7
                    || Math.abs((room.minZ() >> 4) - startChunkZ) > 7
                    || Math.abs((room.maxZ() >> 4) - startChunkZ) > 7)
                throw new IllegalArgumentException("Ruins network exceeds native reference range");
        }
    }

    /**
     * At most three networks, the sample count within 0..MAX_SAMPLES, and no repeated network id.
     */
    public RuinsPlan17 { networks = List.copyOf(networks);
        if (networks.size() > 3 || samples < 0 || samples > MAX_SAMPLES)
            throw new IllegalArgumentException("Invalid generation17 ruins planning budget");
        var ids = new HashSet<String>(); for (Network network : networks) if (!ids.add(network.id()))
            throw new IllegalArgumentException("Duplicate ruins network id");
    }

    public boolean isEmpty() { return networks.isEmpty(); }
    public boolean contains(int x, int y, int z) {
        for (Network network : networks) for (Room room : network.rooms())
            if (room.contains(x, y, z)) return true;
        return false;
    }
    public boolean intersects(int x0, int y0, int z0, int x1, int y1, int z1) {
        if (x0 > x1 || y0 > y1 || z0 > z1) throw new IllegalArgumentException("Reversed ruins bounds");
        for (Network network : networks) for (Room room : network.rooms())
            if (room.intersects(x0, y0, z0, x1, y1, z1)) return true;
        return false;
    }

    /**
     * Room and pier volumes, plus a two-block margin under each room floor and the block directly
     * under each pier foot.
     */
    public boolean protects(int x, int y, int z) {
        // Example: a room with minY 40 also protects y 38 and 39 across its footprint, and a pier
        // with minY 30 protects y 29 in its column.
        if (contains(x, y, z)) return true;
        for (Network network : networks) for (Room room : network.rooms()) {
            if (x >= room.minX() && x <= room.maxX() && z >= room.minZ() && z <= room.maxZ()
                    && y >= room.minY() - 2 && y < room.minY()) return true;
            for (Support support : room.supports()) if (x == support.x() && z == support.z()
                    && y == support.minY() - 1) return true;
        }
        return false;
    }

    public boolean intersectsProtection(int x0, int y0, int z0, int x1, int y1, int z1) {
        // Box form of protects, using the same two-row floor margin and pier-foot block; y0 < minY
        // together with y1 >= minY - 2 means the box reaches one of the two margin rows.
        if (intersects(x0, y0, z0, x1, y1, z1)) return true;
        for (Network network : networks) for (Room room : network.rooms()) {
            if (x0 <= room.maxX() && x1 >= room.minX() && z0 <= room.maxZ() && z1 >= room.minZ()
                    && y0 < room.minY() && y1 >= room.minY() - 2) return true;
            for (Support support : room.supports()) if (support.x() >= x0 && support.x() <= x1
                    && support.z() >= z0 && support.z() <= z1 && support.minY() - 1 >= y0
                    && support.minY() - 1 <= y1) return true;
        }
        return false;
    }

    /**
     * Packs x into the high 32 bits and z, read unsigned, into the low 32 bits, so each column
     * gets a distinct key.
     */
    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xffff_ffffL); }
}
