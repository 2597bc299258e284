/*
 * Plans at most one ruins network per family by probing terrain through a caching, budget-limited
 * Probe. plan takes the families in declaration order, and each family tries up to six sites
 * placed around the island center with three drop depths per site, keeping the candidate with the
 * most rooms. Every room is certified against its siblings, against networks accepted earlier,
 * against terrain exposure and against protected blocks, and piers are added wherever the floor
 * lacks two solid blocks beneath it. Probe counters carry over from family to family, and going
 * past the column or sample limits throws BudgetExceeded, which is caught for the whole family or
 * for just the optional branches. Every choice comes from the seed through mix and from the
 * Terrain answers.
 */
package fr.ixrerix.sanctuary.worldgen.ruins;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Bounded planner for the ruins networks; terrain probing is capped by column and sample budgets.
 */
public final class RuinsPlanner17 {
    /**
     * Cap on distinct columns whose surface height is fetched and cached across the whole plan.
     */
    public static final int MAX_COLUMNS = 5_000;
    public static final int MAX_SAMPLES = RuinsPlan17.MAX_SAMPLES;
    /**
     * Sentinel surface height for columns outside the island circle or not owned; it is low enough
     * to fail every height check.
     */
    private static final int INVALID = Integer.MIN_VALUE;
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DZ = {-1, 0, 1, 0};

    /**
     * Callbacks supplied by the caller; the planner only calls owns, solid and protectedAt, and
     * the surface lookup within it, through Probe.
     */
    public interface Terrain {
        boolean owns(int x, int z);
        boolean solid(int x, int y, int z);
        boolean protectedAt(int x, int y, int z);
        int surfaceY(int x, int z);
    }

    private RuinsPlanner17() {}

    public static RuinsPlan17 plan(long seed, int centerX, int centerZ, int diameter,
                                   Terrain terrain) {
        // Diameters outside 64..1024 are rejected before any probing.
        if (diameter < 64 || diameter > 1024) throw new IllegalArgumentException("Unsupported ruins island size");
        var probe = new Probe(terrain, centerX, centerZ, diameter);
        var accepted = new ArrayList<RuinsPlan17.Network>();
        // One network per family, each chosen from up to six candidate sites.
        for (RuinsPlan17.Family family : RuinsPlan17.Family.values()) {
            // Limits are cumulative totals, because the counters are never reset. Each family may
            // spend up to the total minus an equal share reserved for the families still to come:
            // columns reach 1668, then 3334, then 5000, and samples reach 83334, then 166667, then
            // 250000. Budget a family leaves unused carries over to the next.
            int remainingFamilies = RuinsPlan17.Family.values().length - family.ordinal() - 1;
            probe.columnLimit = MAX_COLUMNS - remainingFamilies * (MAX_COLUMNS / 3);
            probe.sampleLimit = MAX_SAMPLES - remainingFamilies * (MAX_SAMPLES / 3);
            RuinsPlan17.Network best = null;
            try {
                siteLoop:
                for (int attempt = 0; attempt < 6; attempt++) {
                    Site site = site(seed, family, attempt, centerX, centerZ, diameter, probe);
                    if (site == null) continue;
                    // Shallow drops are tried first, and a candidate replaces the best only with
                    // strictly more rooms. Five rooms is the most network can build (access,
                    // corridor and three branches), so the search stops there.
                    for (int drop : new int[] {14, 22, 30}) {
                        var network = network(seed, family, site, drop, accepted, probe);
                        if (network != null && (best == null || network.rooms().size() > best.rooms().size()))
                            best = network;
                        if (best != null && best.rooms().size() == 5) break siteLoop;
                    }
                }
            } catch (BudgetExceeded ignored) {
                // A bounded family miss is safe; later families get a deterministic fair share.
                probe.reject(family.name().toLowerCase(java.util.Locale.ROOT) + "-budget");
            }
            // A family with no successful candidate adds nothing, so a plan may hold fewer than
            // three networks.
            if (best != null) accepted.add(best);
        }
        // Logs only when either system property is set to true.
        if (Boolean.getBoolean("sanctuary.test.ruins17")
                || Boolean.getBoolean("sanctuary.ruins.plannerDiagnostics"))
            System.getLogger(RuinsPlanner17.class.getName()).log(System.Logger.Level.INFO,
                    "Ruins17 seed=" + seed + " diameter=" + diameter + " networks="
                            + accepted.stream().map(n -> n.family() + ":" + n.rooms().size()).toList()
                            + " columns=" + probe.columns.size() + " samples=" + probe.samples
                            + " rejected=" + probe.rejections);
        // Never exceeds MAX_SAMPLES, because count refuses a sample once the limit is reached.
        return new RuinsPlan17(accepted, probe.samples);
    }

    private record Site(int x, int z, int top, int direction, long seed) {}

    private static Site site(long seed, RuinsPlan17.Family family, int attempt, int cx, int cz,
                             int diameter, Probe probe) {
        // Per-family, per-attempt salt; it also drives the direction flip here and the branch side
        // and room seeds in network.
        long salt = mix(seed ^ family.ordinal() * 0x9e37_79b9_7f4a_7c15L
                ^ attempt * -3372029247567499371L ^ 0x1700L);
        // The base angle depends only on the seed, so the three families sit 120 degrees apart and
        // the attempts shift each angle by up to 0.72 radians.
        double base = unit(mix(seed ^ 0x17ba5eL)) * Math.PI * 2;
        double spread = family.ordinal() * Math.PI * 2 / 3;
        double angle = base + spread + new double[] {0, 0.30, -0.30, 0.48, -0.48, 0.72}[attempt];
        // Example: diameter 400 gives radius 108, diameter 1024 is capped at 216, and attempts 3
        // and 4 use 72 percent of that.
        double radius = Math.min(diameter * 0.27, 216) * (attempt == 3 || attempt == 4 ? 0.72 : 1);
        int x = cx + (int) Math.round(Math.cos(angle) * radius);
        int z = cz + (int) Math.round(Math.sin(angle) * radius);
        int minTop = 384, maxTop = -1;
        // Samples the four corners and the center of the 5x5 entrance; each needs a surface
        // between 54 and 376 that is solid and unprotected.
        for (int[] p : new int[][]{{-2, -2}, {-2, 2}, {2, -2}, {2, 2}, {0, 0}}) {
            int px = x + p[0], pz = z + p[1], top = probe.surface(px, pz);
            if (top < 54 || top > 376 || !probe.solid(px, top, pz)
                    || probe.protectedAt(px, top, pz)) { probe.reject("coarse-entrance"); return null; }
            minTop = Math.min(minTop, top);
            maxTop = Math.max(maxTop, top);
        }
        // Rejects entrances whose sampled heights differ by more than four blocks.
        if (maxTop - minTop > 4) { probe.reject("entrance-cliff"); return null; }
        // Points along the axis with the larger offset toward the island center: a site at (cx -
        // 100, cz + 30) gets 1, which is +x.
        int outward = Math.abs(x - cx) >= Math.abs(z - cz) ? (x < cx ? 1 : 3) : (z < cz ? 2 : 0);
        // An odd salt turns the direction a quarter step, by +1 on even attempts and by -1 (+3) on
        // odd ones.
        if ((salt & 1) != 0) outward = (outward + (attempt % 2 == 0 ? 1 : 3)) & 3;
        return new Site(x, z, maxTop, outward, salt);
    }

    private static RuinsPlan17.Network network(long seed, RuinsPlan17.Family family, Site site, int drop,
                                      List<RuinsPlan17.Network> accepted, Probe probe) {
        // Checks all 25 entrance columns against the site height within plus or minus four blocks,
        // and takes the highest as top.
        int top = site.top();
        for (int z = site.z() - 2; z <= site.z() + 2; z++) {
            for (int x = site.x() - 2; x <= site.x() + 2; x++) {
                int y = probe.surface(x, z);
                if (y < site.top() - 4 || y > site.top() + 4) {
                    probe.reject("entrance-surface"); return null;
                }
                top = Math.max(top, y);
            }
        }
        // Example: top 80 and drop 22 give floor 58, so the access room runs from y 57 with height
        // 26 up to 82, two blocks above the highest surface.
        int floor = top - drop;
        var access = new RuinsPlan17.Room(RuinsPlan17.Kind.ACCESS, site.x() - 2, floor - 1, site.z() - 2,
                5, drop + 4, 5, 0, mix(seed ^ site.seed() ^ drop), List.of());
        var rooms = new ArrayList<RuinsPlan17.Room>();
        // With no siblings yet, the access room is checked only against accepted networks and
        // terrain.
        access = certify(access, rooms, accepted, probe); if (access == null) return null;
        rooms.add(access);
        int nodes = 0;
        // Access -> corridor -> central chamber -> branches.
        if (!attach(rooms, nodes++, RuinsPlan17.Kind.CORRIDOR, site.direction(),
                mix(site.seed() ^ drop ^ 0xc0L), accepted, probe)) return null;
        RuinsPlan17.Kind[] branchKinds = switch (family) {
            case MINE -> new RuinsPlan17.Kind[] {RuinsPlan17.Kind.MINE_GALLERY, RuinsPlan17.Kind.WORKSHOP, RuinsPlan17.Kind.STORE};
            case STRANGE -> new RuinsPlan17.Kind[] {RuinsPlan17.Kind.TILED_HALL, RuinsPlan17.Kind.ARCHIVE, RuinsPlan17.Kind.STORE};
            case INFRASTRUCTURE -> new RuinsPlan17.Kind[] {RuinsPlan17.Kind.SERVICE_HALL, RuinsPlan17.Kind.PUMP_HALL, RuinsPlan17.Kind.CONTROL_ROOM};
        };
        if (!attach(rooms, nodes++, branchKinds[0], site.direction(),
                mix(site.seed() ^ drop ^ 0xa1L), accepted, probe)) return null;
        // Perpendicular to the site direction, with bit 1 of the site seed picking which side.
        int side = (site.direction() + ((site.seed() & 2) == 0 ? 1 : 3)) & 3;
        // Optional rooms may fail without discarding the network.
        try {
            // The results are ignored, so a failed optional room is simply left out; the two
            // required rooms already give the three rooms a network needs.
            attach(rooms, 2, branchKinds[1], side, mix(site.seed() ^ drop ^ 0xb2L), accepted, probe);
            attach(rooms, 2, branchKinds[2], site.direction(), mix(site.seed() ^ drop ^ 0xc3L), accepted, probe);
        } catch (BudgetExceeded spent) {
            probe.reject("optional-branch-budget");
        }
        // The id is the lowercase family name, which is unique since each family adds at most one
        // network.
        return new RuinsPlan17.Network(family.name().toLowerCase(java.util.Locale.ROOT), family,
                site.x() >> 4, site.z() >> 4, rooms);
    }

    private static boolean attach(List<RuinsPlan17.Room> rooms, int parentIndex, RuinsPlan17.Kind kind,
                                  int direction, long seed, List<RuinsPlan17.Network> accepted, Probe probe) {
        var parent = rooms.get(parentIndex);
        // Corridors are 5 by 6 by 5, mine galleries 13 wide by 9 deep, and other rooms 9 by 9, all
        // 7 tall.
        int w = kind == RuinsPlan17.Kind.CORRIDOR ? 5 : kind == RuinsPlan17.Kind.MINE_GALLERY ? 13 : 9;
        int depth = kind == RuinsPlan17.Kind.CORRIDOR ? 5 : 9;
        int h = kind == RuinsPlan17.Kind.CORRIDOR ? 6 : 7;
        // The child is centred on the parent across the cross axis and placed flush against the
        // parent's face in the given direction, at the same minY. Example: an access room spanning
        // x 98..102 with direction 1 puts a corridor at x 103, z = centerZ - 2.
        int x = parent.centerX() - w / 2, z = parent.centerZ() - depth / 2;
        if (direction == 0) z = parent.minZ() - depth;
        if (direction == 1) x = parent.maxX() + 1;
        if (direction == 2) z = parent.maxZ() + 1;
        if (direction == 3) x = parent.minX() - w;
        // The child opens back toward its parent through bit (direction + 2) & 3.
        var child = new RuinsPlan17.Room(kind, x, parent.minY(), z, w, h, depth,
                1 << ((direction + 2) & 3), seed, List.of());
        child = certify(child, rooms, accepted, probe); if (child == null) return false;
        // The parent records its opening only once the child is certified and added.
        rooms.set(parentIndex, parent.withOpening(direction));
        rooms.add(child);
        return true;
    }

    private static RuinsPlan17.Room certify(RuinsPlan17.Room draft, List<RuinsPlan17.Room> siblings,
                                   List<RuinsPlan17.Network> accepted, Probe probe) {
        // Overlap checks run first because they need no terrain probes.
        for (var room : siblings) if (conflicts(room, draft)) { probe.reject("sibling-overlap"); return null; }
        for (var network : accepted) for (var room : network.rooms())
            if (conflicts(room, draft)) { probe.reject("network-overlap"); return null; }
        for (int z = draft.minZ(); z <= draft.maxZ(); z++) for (int x = draft.minX(); x <= draft.maxX(); x++) {
            int top = probe.surface(x, z);
            // Every column must have ground at least five blocks above minY, and non-access rooms
            // must be fully buried below their ceiling.
            if (top == INVALID || top < draft.minY() + 5
                    || (draft.kind() != RuinsPlan17.Kind.ACCESS && top < draft.maxY() + 1)) {
                probe.reject("room-exposed"); return null; }
            for (int y = draft.minY(); y <= draft.maxY(); y++)
                if (probe.protectedAt(x, y, z)) { probe.reject("room-protected"); return null; }
        }
        var supports = new ArrayList<RuinsPlan17.Support>();
        // Footing is checked on a 3 by 3 grid: one block in from each edge, plus the center.
        for (int z : new int[] {draft.minZ() + 1, draft.centerZ(), draft.maxZ() - 1}) {
            for (int x : new int[] {draft.minX() + 1, draft.centerX(), draft.maxX() - 1}) {
                int y = draft.minY() - 1;
                // Two solid blocks directly under the floor need no pier, but both must be
                // unprotected.
                if (probe.solid(x, y, z) && probe.solid(x, y - 1, z)) {
                    if (probe.protectedAt(x, y, z) || probe.protectedAt(x, y - 1, z)) {
                        probe.reject("footing-protected"); return null;
                    }
                    continue;
                }
                int base = -1;
                // Searches at most 13 blocks below minY, never below y 9, for the highest block
                // with solid ground under it. Example: minY 50 with solid at 44 and 43 gives base
                // 44 and a pier from 45 to 49.
                for (int candidate = y - 1; candidate >= Math.max(9, draft.minY() - 13); candidate--) {
                    if (probe.solid(x, candidate, z) && probe.solid(x, candidate - 1, z)) { base = candidate; break; }
                }
                if (base < 0) { probe.reject("footing-void"); return null; }
                // Includes the base block, which becomes the protected block under the pier foot.
                for (int candidate = base; candidate <= y; candidate++) {
                    // A pier may not pass through protected blocks.
                    if (probe.protectedAt(x, candidate, z)) { probe.reject("pier-protected"); return null; }
                }
                supports.add(new RuinsPlan17.Support(x, base + 1, z, y));
            }
        }
        // Overlap is checked again because the new piers and their foot blocks reach below the two
        // margin rows checked earlier.
        var certified = draft.withSupports(supports);
        for (var room : siblings) if (conflicts(room, certified)) {
            probe.reject("pier-sibling"); return null; }
        for (var network : accepted) for (var room : network.rooms())
            if (conflicts(room, certified)) { probe.reject("pier-network"); return null; }
        return certified;
    }

    /**
     * Symmetric: each room's protected zone is tested against the other's box and against each of
     * the other's pier columns.
     */
    private static boolean conflicts(RuinsPlan17.Room a, RuinsPlan17.Room b) {
        if (protectsBounds(a, b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ())
                || protectsBounds(b, a.minX(), a.minY(), a.minZ(), a.maxX(), a.maxY(), a.maxZ())) return true;
        for (var support : b.supports()) if (protectsBounds(a, support.x(), support.minY(), support.z(),
                support.x(), support.maxY(), support.z())) return true;
        for (var support : a.supports()) if (protectsBounds(b, support.x(), support.minY(), support.z(),
                support.x(), support.maxY(), support.z())) return true;
        return false;
    }

    /**
     * The single-room form of RuinsPlan17.intersectsProtection, with the same margins.
     */
    private static boolean protectsBounds(RuinsPlan17.Room room, int x0, int y0, int z0, int x1, int y1, int z1) {
        if (room.intersects(x0, y0, z0, x1, y1, z1)) return true;
        if (x0 <= room.maxX() && x1 >= room.minX() && z0 <= room.maxZ() && z1 >= room.minZ()
                && y0 < room.minY() && y1 >= room.minY() - 2) return true;
        for (var support : room.supports()) if (support.x() >= x0 && support.x() <= x1
                && support.z() >= z0 && support.z() <= z1 && support.minY() - 1 >= y0
                && support.minY() - 1 <= y1) return true;
        return false;
    }

    /**
     * Unchecked, so it unwinds out of any probe call straight to the catch in plan or network.
     */
    private static final class BudgetExceeded extends RuntimeException {}
    private static final class Probe {
        final Terrain terrain; final int centerX, centerZ; final double radius;
        final Map<Long, Integer> columns = new HashMap<>();
        final Map<String, Integer> rejections = new TreeMap<>(); int samples, columnLimit, sampleLimit;
        Probe(Terrain terrain, int centerX, int centerZ, int diameter) {
            this.terrain = java.util.Objects.requireNonNull(terrain);
            // Subtracting three keeps probes three blocks inside the island circle.
            this.centerX = centerX; this.centerZ = centerZ; this.radius = diameter / 2.0 - 3.0;
        }
        int surface(int x, int z) {
            // Columns that are out of range or not owned return INVALID without being cached or
            // counted.
            if (Math.hypot((double) x - centerX, (double) z - centerZ) > radius || !terrain.owns(x, z)) return INVALID;
            long key = ((long) x << 32) ^ (z & 0xffff_ffffL);
            // A cached column costs nothing; each new column takes one column slot and one sample.
            Integer cached = columns.get(key); if (cached != null) return cached;
            if (columns.size() >= columnLimit) throw new BudgetExceeded();
            count();
            int value = terrain.surfaceY(x, z); columns.put(key, value); return value;
        }
        boolean solid(int x, int y, int z) {
            // Each solid or protectedAt call on a usable column costs one sample on top of any
            // surface lookup.
            if (y < 0 || y >= 384 || surface(x, z) == INVALID) return false;
            count();
            return terrain.solid(x, y, z);
        }
        boolean protectedAt(int x, int y, int z) {
            // Points that cannot be probed count as protected, so nothing can be planned there.
            if (y < 0 || y >= 384 || surface(x, z) == INVALID) return true;
            count();
            return terrain.protectedAt(x, y, z);
        }
        void count() {
            // Throws before incrementing, so samples never goes past sampleLimit.
            if (samples >= sampleLimit) throw new BudgetExceeded();
            samples++;
        }
        /**
         * Tallies rejections by reason; the TreeMap keeps the log output in sorted order.
         */
        void reject(String reason) { rejections.merge(reason, 1, Integer::sum); }
    }
    private static double unit(long value) {
        // Takes the top 53 bits, which gives a double in [0, 1).
        return (value >>> 11) * 0x1.0p-53;
    }
    private static long mix(long value) {
        // A 64-bit shift-and-multiply mix; equal inputs always give equal outputs, which keeps the
        // planning deterministic.
        value = (value ^ (value >>> 30)) * 0xbf58_476d_1ce4_e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d0_49bb_1331_11ebL;
        return value ^ (value >>> 31);
    }
}
