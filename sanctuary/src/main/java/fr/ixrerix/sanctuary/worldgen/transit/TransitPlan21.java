/*
 * Holds the result of transit planning: a list of box-shaped modules, the number of terrain
 * samples spent, and a diagnostic text, all validated on construction. A non-empty plan must
 * contain two or four ACCESS modules, and no two modules may share an x/z column, whatever their
 * heights. Each Module carries its own pier footings (Support) and answers point queries for the
 * blocks it occupies and for a wider protected envelope; the plan-level queries ask every module
 * in turn. modulesForChunk assigns each module to the one chunk that holds its centre column, and
 * intersectsProtection gives a box-level form of the protection test.
 */
package fr.ixrerix.sanctuary.worldgen.transit;

import java.util.HashSet;
import java.util.List;

/** Transit2.1: a bounded, certified through-the-islands route. */
public record TransitPlan21(List<Module> modules,
        int samples, String diagnostic) {
    /**
     * Upper bound for samples. The planner's probe stops before its count passes this value, so
     * plans built from that count satisfy the check below.
     */
    public static final int MAX_SAMPLES = 3_000_000;

    public enum Kind { GALLERY, JUNCTION, HALL, ACCESS }

    /**
     * An empty module list skips both the access-count check and the overlap check, so this plan
     * always constructs.
     */
    public static final TransitPlan21 EMPTY =
            new TransitPlan21(List.of(), 0, "disabled");

    public TransitPlan21 {
        // Copying first means the checks below and every later query work on a list that callers
        // can no longer change.
        modules = List.copyOf(modules);
        if (modules.size() > 64 || samples < 0 || samples > MAX_SAMPLES
                || diagnostic == null || diagnostic.length() > 1024) {
            throw new IllegalArgumentException(
                    "Invalid transit planning result");
        }
        // A non-empty plan must hold two or four ACCESS modules; the planner's route always has
        // exactly two.
        if (!modules.isEmpty() && !List.of(2L, 4L).contains(modules.stream()
                .filter(m -> m.kind() == Kind.ACCESS).count())) {
            throw new IllegalArgumentException(
                    "Each through-gallery needs two surface accesses");
        }
        // Pairwise footprint test on x and z only, with inclusive bounds. Modules that touch edge
        // to edge pass, for example one ending at x 110 and the next starting at 111. A shared
        // column at 110 is rejected.
        for (int i = 0; i < modules.size(); i++) {
            for (int j = i + 1; j < modules.size(); j++) {
                Module a = modules.get(i), b = modules.get(j);
                if (a.minX() <= b.maxX() && a.maxX() >= b.minX()
                        && a.minZ() <= b.maxZ()
                        && a.maxZ() >= b.minZ()) {
                    throw new IllegalArgumentException(
                            "Transit modules overlap");
                }
            }
        }
    }

    public boolean isEmpty() { return modules.isEmpty(); }

    /**
     * Selects modules whose centre column lies in the given chunk. The shift floors negative
     * values, so a centre at -1 falls in chunk -1, and each module belongs to exactly one chunk.
     */
    public List<Module> modulesForChunk(int chunkX, int chunkZ) {
        return modules.stream().filter(m -> m.startChunkX() == chunkX
                && m.startChunkZ() == chunkZ).toList();
    }

    public boolean contains(int x, int y, int z) {
        return modules.stream().anyMatch(m -> m.contains(x, y, z));
    }

    public boolean protects(int x, int y, int z) {
        return modules.stream().anyMatch(m -> m.protects(x, y, z));
    }

    /**
     * First loop: the approach strip of each ACCESS module. It covers centerX±2, the three rows
     * just before minZ, and surfaceY-2 to surfaceY+3, the same zone Module.protects guards.
     */
    public boolean intersectsProtection(int minX, int minY, int minZ,
            int maxX, int maxY, int maxZ) {
        for (Module module : modules) {
            if (module.kind() != Kind.ACCESS) continue;
            if (minX <= module.centerX() + 2
                    && maxX >= module.centerX() - 2
                    && minZ < module.minZ()
                    && maxZ >= module.minZ() - 3
                    && minY <= module.surfaceY() + 3
                    && maxY >= module.surfaceY() - 2) {
                return true;
            }
        }
        // Second loop: each footprint grown by one block in x and z, from two below its lowest
        // footing to two above its top. Together the two loops cover every block Module.protects
        // can report, so false means the inclusive box holds no protected block. True may also
        // come from a box that only reaches an unprotected corner of the grown region.
        for (Module module : modules) {
            if (minX <= module.maxX() + 1
                    && maxX >= module.minX() - 1
                    && minZ <= module.maxZ() + 1
                    && maxZ >= module.minZ() - 1
                    && minY <= module.maxY() + 2
                    && maxY >= module.boundsMinY() - 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * openings is a four-bit mask (1..15) that the planner ORs bits into. supports are the piers
     * hanging under the floor.
     */
    public record Module(Kind kind, int minX, int minY, int minZ,
            int width, int height, int depth, int facing, int openings,
            long seed, List<Support> supports) {
        public Module {
            supports = List.copyOf(supports);
            // With odd widths and depths, centerX and centerZ fall on the exact middle column;
            // width 17 gives minX+8, with 8 columns on each side. minY+height ≤ 383 keeps maxY at
            // most 382.
            if (kind == null || width < 9 || width > 25
                    || depth < 9 || depth > 25
                    || (width & 1) == 0 || (depth & 1) == 0
                    || height < 10 || height > 160
                    || minY < 16
                    || minY + height > 383
                    || facing < 0 || facing > 3
                    || openings < 1 || openings > 15
                    || supports.size() > 64) {
                throw new IllegalArgumentException("Invalid transit module");
            }
            if (kind == Kind.ACCESS && (width != 17 || depth != 17
                    || height < 20)) {
                throw new IllegalArgumentException(
                        "Transit stair access needs its complete 17x17 shaft");
            }
            if (kind != Kind.ACCESS && height != 10) {
                throw new IllegalArgumentException(
                        "Unexpected gallery height");
            }
            // Each footing must lie inside the footprint, end one block below minY, and use a
            // column of its own. key packs x into the high 32 bits and z into the low 32, so
            // distinct columns give distinct keys.
            HashSet<Long> seen = new HashSet<>();
            for (Support s : supports) {
                if (s.x() < minX || s.x() >= minX + width
                        || s.z() < minZ || s.z() >= minZ + depth
                        || s.maxY() != minY - 1
                        || !seen.add(key(s.x(), s.z()))) {
                    throw new IllegalArgumentException(
                            "Transit footing does not belong to its floor");
                }
            }
        }

        public int maxX() { return minX + width - 1; }
        public int maxY() { return minY + height - 1; }
        public int maxZ() { return minZ + depth - 1; }
        public int centerX() { return minX + width / 2; }
        public int centerZ() { return minZ + depth / 2; }
        public int floorY() { return minY + 1; }
        /**
         * For a planner-built access with minY at floor-1 and height top-(floor-1)+5, surfaceY
         * equals the approach top. Example: floor 216 and top 240 give minY 215, height 30, maxY
         * 244 and surfaceY 240.
         */
        public int surfaceY() { return maxY() - 4; }
        public int startChunkX() { return centerX() >> 4; }
        public int startChunkZ() { return centerZ() >> 4; }
        /**
         * Lowest block any footing reaches, or minY when there are none. It is the bottom of the
         * box used by intersectsProtection.
         */
        public int boundsMinY() {
            return supports.stream().mapToInt(Support::minY).min()
                    .orElse(minY);
        }

        public boolean contains(int x, int y, int z) {
            if (x < minX || x > maxX() || z < minZ || z > maxZ()) return false;
            if (y >= minY && y <= maxY()) return true;
            return supports.stream().anyMatch(s ->
                    x == s.x() && z == s.z()
                            && y >= s.minY() && y <= s.maxY());
        }

        /**
         * The envelope is tested in this order: occupied blocks; a one-block ring around the
         * footprint from minY to maxY+2; the ACCESS approach strip before minZ; the two layers
         * under the footprint; and the two blocks under each pier.
         */
        public boolean protects(int x, int y, int z) {
            if (contains(x, y, z)) return true;
            if (x >= minX - 1 && x <= maxX() + 1
                    && z >= minZ - 1 && z <= maxZ() + 1
                    && y >= minY && y <= maxY() + 2) {
                return true;
            }
            if (kind == Kind.ACCESS && x >= centerX() - 2
                    && x <= centerX() + 2
                    && z >= minZ - 3 && z < minZ
                    && y >= surfaceY() - 2 && y <= surfaceY() + 3) {
                return true;
            }
            if (x >= minX && x <= maxX() && z >= minZ && z <= maxZ()
                    && y >= minY - 2 && y < minY) {
                return true;
            }
            return supports.stream().anyMatch(s ->
                    x == s.x() && z == s.z()
                            && y >= s.minY() - 2 && y < s.minY());
        }
    }

    /**
     * Pier column at (x, z), spanning minY..maxY inclusive. maxY-minY must stay below 16, so a
     * pier is at most 16 blocks, matching the planner's anchor search depth.
     */
    public record Support(int x, int minY, int z, int maxY) {
        public Support {
            if (minY < 8
                    || maxY > 375
                    || minY > maxY || maxY - minY >= 16) {
                throw new IllegalArgumentException("Invalid transit footing");
            }
        }
    }

    private static long key(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffff_ffffL);
    }
}
