/*
 * Plans networks of underground rooms beneath a city plan and later writes their blocks. plan
 * walks the districts, picks flat spots on open street and plaza parcels, sinks an access shaft
 * there and grows a sewer hub from it; sharedNetwork then hangs a poolroom, an expansion hall, a
 * garage and at most one outlet off that hub. Every candidate box passes through certify, which
 * queries the terrain through one Probe whose cache and sample budget are shared by the whole plan
 * call, and which returns the box with the pillars or chains that anchor it. Per district the
 * best-scoring network is kept if it clashes with no network already kept, and render turns each
 * module into blocks in module-local coordinates.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Underground utilities below the city surface: an access shaft with ladders,
 * a sewer, a poolroom, an expansion hall, a multi-level garage and sewer outlets.
 * Every module is probed against the existing terrain before it is accepted. */
public final class LostCityUnderground16 {
    /**
     * Holds only static members and nested types; the private constructor blocks instances.
     */
    private LostCityUnderground16() {}

    /**
     * Terrain queries the planner needs; the planner reaches them only through Probe, which caches
     * solid, protected and ownership answers and charges one sample per uncached call against
     * MAX_SAMPLES.
     */
    public interface Terrain {
        boolean solid(int x, int y, int z);
        boolean protectedAt(int x, int y, int z);
        boolean owns(int x, int z);
        /**
         * Asked by outlet about the cells just past a channel's end, with the step of the
         * discharge direction passed as neighbourDx and neighbourDz; Probe does not cache it, so
         * each call costs a sample.
         */
        boolean exteriorAir(int x, int y, int z, int neighbourDx, int neighbourDz);
    }

    public enum Kind { ACCESS, SEWER, POOLROOM, GARAGE, PASSAGE, EXPANSION_HALL, SEWER_OUTLET }
    /**
     * PILLAR stands on rock below a module floor and CHAIN hangs from rock above its ceiling;
     * supportMinY and supportMaxY widen each kind by the one bearing block it rests on or hangs
     * from.
     */
    public enum Type { PILLAR, CHAIN }
    /**
     * Vertical column of blocks at one x,z from minY to maxY inclusive, with the found rock block
     * as one end.
     */
    public record Support(Type type, int x, int minY, int z, int maxY) {
        public Support {
            // Spans stay within y 1..382 and at most 8 blocks tall, which matches the 8-block
            // search depth in support; Module separately caps each module at 64 supports.
            if (type == null || minY < 1 || maxY > 382 || minY > maxY || maxY - minY >= 8)
                throw new IllegalArgumentException("Invalid underground support");
        }
    }
    /**
     * Axis-aligned room box with its lowest corner at minX, minY, minZ. openings is a bitmask over
     * the direction indices of DX and DZ (bit 0 north, 1 east, 2 south, 3 west) marking faces to
     * cut open; supports are the columns certify found to anchor it.
     */
    public record Module(Kind kind, int minX, int minY, int minZ, int width, int height, int depth,
                         int openings, long seed, List<Support> supports) {
        public Module {
            // Size limits: footprint 5..63 per side, height 6..128, the whole box inside y 8..382,
            // openings within four bits and at most 64 supports.
            if (kind == null || width < 5 || depth < 5 || width > 63 || depth > 63
                    || height < 6 || height > 128 || minY < 8 || minY + height > 383
                    || openings < 0 || openings > 15 || supports.size() > 64)
                throw new IllegalArgumentException("Invalid underground module");
            // outletDirection and render read the discharge side from the lowest set bit, so an
            // outlet carries exactly one bit; render opens the opposite face itself.
            if (kind == Kind.SEWER_OUTLET && Integer.bitCount(openings) != 1)
                throw new IllegalArgumentException("An outlet must retain its unique discharge direction");
            // pools and poolWaterBounds use fixed offsets such as the 3..52 by 3..27 basin, and
            // only the sizes connect builds are accepted. Each garage height minus 10 is a
            // multiple of 16 (32, 48, 80, 112), so its top walking level falls on the 16-block
            // stride of parkingFloors.
            if ((kind == Kind.POOLROOM && (width != 57 || depth != 31 || height != 13))
                    || (kind == Kind.GARAGE && (width != 31 || depth != 25
                    || (height != 122 && height != 90 && height != 58 && height != 42))))
                throw new IllegalArgumentException("Invalid saved large infrastructure dimensions");
            // The list is copied before the footprint check; support columns must stand inside the
            // x,z footprint but may reach above or below the box.
            supports = List.copyOf(supports);
            for (Support support : supports) if (support.x() < minX || support.x() >= minX + width
                    || support.z() < minZ || support.z() >= minZ + depth)
                throw new IllegalArgumentException("Support is outside its module footprint");
        }
        /**
         * Walking level: floorOffset adds 1 for most kinds, 5 for the poolroom deck above its
         * water, and height minus 9 for the garage's top parking level.
         */
        public int floorY() { return minY + floorOffset(kind, height); }
        /**
         * World-space inclusive bounds of the water that pools writes at local x 3..52, y 1..4, z
         * 3..27.
         */
        public WaterBounds poolWaterBounds() {
            if (kind != Kind.POOLROOM) throw new IllegalStateException("Not a poolroom");
            return new WaterBounds(minX + 3, minY + 1, minZ + 3, minX + 52, minY + 4, minZ + 27);
        }
        public int outletDirection() {
            if (kind != Kind.SEWER_OUTLET) throw new IllegalStateException("Not a sewer outlet");
            // Index 0..3 of the single set bit, usable directly with DX and DZ.
            return Integer.numberOfTrailingZeros(openings);
        }
        /**
         * Centre of the discharge face at floor level; direction 1 (east) gives x = maxX, z =
         * centerZ, and direction 0 (north) gives x = centerX, z = minZ.
         */
        public BlockPos outletMouth() {
            int d = outletDirection();
            return new BlockPos(DX[d] == 0 ? centerX() : d == 1 ? maxX() : minX(), floorY(),
                    DZ[d] == 0 ? centerZ() : d == 2 ? maxZ() : minZ());
        }
        /**
         * Walking levels of a garage from minY + 1 upward in steps of 16 up to floorY; a height of
         * 58 has floorY offset 49, giving minY + 1, 17, 33 and 49, four floors. Other kinds get an
         * empty list.
         */
        public List<Integer> parkingFloors() {
            if (kind != Kind.GARAGE) return List.of();
            ArrayList<Integer> floors = new ArrayList<>();
            for (int y = minY + 1; y <= floorY(); y += 16) floors.add(y);
            return List.copyOf(floors);
        }
        public int maxX() { return minX + width - 1; }
        public int maxY() { return minY + height - 1; }
        public int maxZ() { return minZ + depth - 1; }
        public int centerX() { return minX + width / 2; }
        public int centerZ() { return minZ + depth / 2; }
        public int boundsMinX() { return minX; }
        public int boundsMaxX() { return maxX(); }
        public int boundsMinZ() { return minZ; }
        public int boundsMaxZ() { return maxZ(); }
        /**
         * Vertical extent grows to cover supports, which may sit outside the box; x and z need no
         * widening since the constructor keeps supports inside the footprint.
         */
        public int boundsMinY() { return Math.min(minY, supports.stream().mapToInt(Support::minY).min().orElse(minY)); }
        public int boundsMaxY() { return Math.max(maxY(), supports.stream().mapToInt(Support::maxY).max().orElse(maxY())); }
        /**
         * A point counts if it lies in the box or in any support column over the footprint.
         */
        public boolean contains(int x, int y, int z) {
            return x >= minX && x <= maxX() && z >= minZ && z <= maxZ()
                    && ((y >= minY && y <= maxY()) || supports.stream().anyMatch(support ->
                    support.x() == x && support.z() == z && y >= support.minY() && y <= support.maxY()));
        }
        /**
         * Records are immutable, so this returns a copy with the direction bit set; callers store
         * it back into the node list with set, as connect and outlet do.
         */
        private Module opening(int direction) { return new Module(kind, minX, minY, minZ, width, height,
                depth, openings | (1 << direction), seed, supports); }
        /**
         * Copy carrying the supports certify found; the constructor validates them again.
         */
        private Module supported(List<Support> values) { return new Module(kind, minX, minY, minZ, width,
                height, depth, openings, seed, values); }
    }
    /**
     * Inclusive corner coordinates.
     */
    public record WaterBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {}
    /**
     * A kept network: modules are copied, limited to 1..25, and every module's horizontal bounds
     * must lie within 7 chunks of the start chunk on each axis. With startChunkX 10, floorDiv(x,
     * 16) must fall in 3..17, so x 48..287.
     */
    public record Network(int startChunkX, int startChunkZ, long seed, List<Module> modules) {
        public Network { modules = List.copyOf(modules);
            if (modules.isEmpty() || modules.size() > 25)
                throw new IllegalArgumentException("Invalid underground network");
            for (Module module : modules) if (Math.abs(Math.floorDiv(module.boundsMinX(), 16) - startChunkX) > 7
                    || Math.abs(Math.floorDiv(module.boundsMaxX(), 16) - startChunkX) > 7
                    || Math.abs(Math.floorDiv(module.boundsMinZ(), 16) - startChunkZ) > 7
                    || Math.abs(Math.floorDiv(module.boundsMaxZ(), 16) - startChunkZ) > 7)
                throw new IllegalArgumentException("Underground network exceeds native reference range");
        }
    }
    public record Plan(List<Network> networks, int samples) {
        public Plan { networks = List.copyOf(networks);
            // samples records the terrain queries spent, which Probe.count keeps at or below
            // MAX_SAMPLES.
            if (samples < 0 || samples > MAX_SAMPLES) throw new IllegalArgumentException("Invalid sampling budget"); }
        public boolean isEmpty() { return networks.isEmpty(); }
        /**
         * Linear scan over all modules of all networks, supports included through Module.contains.
         */
        public boolean contains(int x, int y, int z) {
            return networks.stream().anyMatch(network -> network.modules().stream()
                    .anyMatch(module -> module.contains(x, y, z)));
        }
    }
    /**
     * Budget of uncached terrain queries for one plan call, shared across all districts;
     * Probe.count throws BudgetExceeded once it is reached.
     */
    public static final int MAX_SAMPLES = 420_000;
    /**
     * Builds at most one network per district, in the order surface lists districts. Each
     * candidate shaft is tried at up to five depths and several directions, the highest
     * networkScore wins, and the winner is kept only if it neither overlaps nor shares support
     * columns with networks kept for earlier districts. Running out of budget ends the search but
     * still keeps the best network found so far.
     */
    public static Plan plan(long seed, LostCityPlan surface, Terrain terrain) {
        Probe probe = new Probe(terrain);
        ArrayList<Network> networks = new ArrayList<>();
        for (LostCityPlan.District district : surface.districts()) {
            // Once the budget is spent the remaining districts get no network.
            if (probe.samples >= MAX_SAMPLES) break;
            // Integer midpoint of the district bounds, used to favour spots near the district
            // centre.
            int centroidX = (district.minX() + district.maxX()) / 2;
            int centroidZ = (district.minZ() + district.maxZ()) / 2;
            // Candidate spots: up to four per open parcel from anchors, sorted by Manhattan
            // distance from the centroid with a seed hash breaking ties, capped at 24 per
            // district.
            List<Anchor> anchors = district.parcels().stream().filter(LostCityUnderground16::accessParcel)
                    .flatMap(parcel -> anchors(parcel).stream())
                    .sorted(Comparator.comparingInt((Anchor a) -> Math.abs(a.parcel().minX() + a.localX() - centroidX)
                            + Math.abs(a.parcel().minZ() + a.localZ() - centroidZ))
                            .thenComparingLong(a -> mix(seed ^ a.parcel().seed())))
                    .limit(24).toList();
            // Counted in the same map as rejections so the log line shows how many spots each
            // district offered.
            probe.rejections.merge("usable-accesses", anchors.size(), Integer::sum);
            Network best = null;
            // Any real network scores at least 3 (shaft, sewer and passage), so the first one
            // replaces null.
            int bestScore = -1;
            // Counts direction attempts across all anchors and drops of this district; at most six
            // run before the search stops.
            int attempts = 0;
            try {
                anchors: for (Anchor anchor : anchors) {
                    int x = anchor.parcel().minX() + anchor.localX();
                    int z = anchor.parcel().minZ() + anchor.localZ();
                    int top = anchor.top();
                    // Shaft depths below the surface in preference order. With top 70 and drop 22
                    // the floor is 48, the box spans y 47..72 (height 26), and its top reaches two
                    // blocks above the surface.
                    for (int drop : new int[] {22, 26, 18, 32, 38}) {
                        int floor = top - drop;
                        if (floor < 32) continue;
                        // Including drop gives each depth its own seed, so another depth rolls
                        // different directions and sides.
                        long networkSeed = mix(seed ^ district.seed() ^ anchor.parcel().seed() ^ drop);
                        // 5 by 5 shaft centred on the spot, matching the flat 5 by 5 patch
                        // addAnchor checked; it has no openings until connect adds the sewer side.
                        Module access = new Module(Kind.ACCESS, x - 2, floor - 1, z - 2, 5, drop + 4, 5, 0, networkSeed, List.of());
                        // The shaft needs 60 percent rock, and surfaceCollision lets it cross only
                        // an open parcel that fully contains it.
                        access = certify(access, district, surface, probe, false);
                        if (access == null) continue;
                        for (int preferred = 0; preferred < 4; preferred++) {
                            // Both limits end the whole district search through the labelled
                            // break, not just this anchor.
                            if (attempts++ >= 6 || probe.samples >= MAX_SAMPLES) break anchors;
                            // Starts at a seeded direction and rotates through all four.
                            int direction = (roll(networkSeed, 4) + preferred) & 3;
                            // A fresh list per attempt with the shaft at index 0; after a
                            // successful connect the sewer sits at index 1, which sharedNetwork
                            // relies on.
                            ArrayList<Module> nodes = new ArrayList<>(); nodes.add(access);
                            if (!connect(nodes, 0, Kind.SEWER, direction, district, surface, probe, networkSeed)) continue;
                            // Running out of budget here keeps the rooms already added, each
                            // certified and stored before the next was tried.
                            try { sharedNetwork(nodes, direction, district, surface, probe, networkSeed); }
                            catch (BudgetExceeded ignored) {}
                            Network candidate = new Network(district.startChunkX(), district.startChunkZ(), networkSeed, nodes);
                            // Only a strictly higher score replaces best, so ties keep the earlier
                            // candidate.
                            int score = networkScore(candidate);
                            if (score > bestScore) { bestScore = score; best = candidate; }
                            // Pool, hall, a 42-high garage (3 floors) and an outlet in ten modules
                            // score 10 + 10000 + 5000 + 6500 + 1000 = 22510, short of 23009, while
                            // a 58-high garage with four floors reaches 23010 and stops the
                            // search.
                            if (score >= 23009 || probe.samples >= MAX_SAMPLES) break anchors;
                        }
                    }
                }
            } catch (BudgetExceeded ignored) {}
            if (best != null) {
                Network chosen = best;
                // boundsOverlap is inclusive and counts supports, so separate networks may not
                // even touch; supportConflict also catches a support column crossing another
                // module.
                if (networks.stream().noneMatch(existing -> existing.modules().stream()
                        .anyMatch(a -> chosen.modules().stream().anyMatch(b -> boundsOverlap(a, b)
                                || supportConflict(a, b)))))
                    networks.add(chosen);
            }
        }
        // One summary line per plan call, with the rejection counts Probe collected in key order.
        System.getLogger(LostCityUnderground16.class.getName()).log(System.Logger.Level.INFO,
                "Lost City16 utilities seed=" + seed + " networks=" + networks.size()
                + " samples=" + probe.samples + " kinds=" + networks.stream()
                .flatMap(network -> network.modules().stream()).map(Module::kind).toList()
                + " admission=" + probe.rejections);
        return new Plan(networks, probe.samples);
    }
    /**
     * Module count plus weights: 10000 per poolroom, 5000 per expansion hall, 5000 plus 500 per
     * parking floor per garage, 1000 per outlet; shaft, sewer and passages add only their count.
     */
    private static int networkScore(Network network) {
        int score = network.modules().size();
        for (Module module : network.modules()) score += switch (module.kind()) {
            case POOLROOM -> 10_000; case GARAGE -> 5_000 + module.parkingFloors().size() * 500;
            case EXPANSION_HALL -> 5_000; case SEWER_OUTLET -> 1000; default -> 0;};
        return score;
    }
    /**
     * Grows the network around the sewer at index 1: poolroom straight on in the shaft's
     * direction, garage on a seeded perpendicular side, expansion hall on the other side, then
     * tries outlets until one fits and returns. Outlets from the garage's lower parking floors
     * come first, then pool, garage top floor, hall, and finally the sewer itself in each
     * direction.
     */
    private static void sharedNetwork(List<Module> nodes, int direction, LostCityPlan.District district,
                                      LostCityPlan surface, Probe probe, long seed) {
        // Adding 1 or 3 turns a quarter either way, so side is perpendicular to direction.
        int side = (direction + ((roll(seed + 2, 2) == 0) ? 1 : 3)) & 3;
        // Each attach returns the placed room's index in nodes, or -1 when it did not fit; one
        // failed room does not stop the others.
        int pool = attach(nodes, 1, Kind.POOLROOM, direction, district, surface, probe, mix(seed + 10));
        int hall = attach(nodes, 1, Kind.EXPANSION_HALL, (side + 2) & 3, district, surface, probe, mix(seed + 11));
        int garage = attach(nodes, 1, Kind.GARAGE, side, district, surface, probe, mix(seed + 12));
        // The top floor is skipped here because the garage outlet at its floorY is tried later in
        // the fallback order.
        if (garage >= 0) for (int floor : nodes.get(garage).parkingFloors()) {
            if (floor == nodes.get(garage).floorY()) continue;
            // Same side as the garage first, then the two perpendicular turns, and back toward the
            // sewer last.
            for (int turn : new int[] {0, 1, 3, 2})
                if (outlet(nodes, garage, (side + turn) & 3, floor, district, surface, probe,
                        mix(seed + 100 + floor + turn))) return;
        }
        if (pool >= 0 && outlet(nodes, pool, direction, district, surface, probe, mix(seed + 13))) return;
        if (garage >= 0 && outlet(nodes, garage, side, district, surface, probe, mix(seed + 14))) return;
        if (hall >= 0 && outlet(nodes, hall, (side + 2) & 3, district, surface, probe, mix(seed + 15))) return;
        // Last resort: an outlet straight from the sewer hub in each direction.
        for (int turn = 0; turn < 4; turn++)
            if (outlet(nodes, 1, turn, district, surface, probe, mix(seed + 16 + turn))) return;
    }
    /**
     * Refuses once more than 23 nodes exist, since connect adds a room and a passage and Network
     * allows 25.
     */
    private static int attach(List<Module> nodes, int from, Kind kind, int direction,
                              LostCityPlan.District district, LostCityPlan surface, Probe probe, long seed) {
        if (nodes.size() > 23) return -1; int index = nodes.size();
        // connect appends the room before its passage, so the room lands at the old list size.
        return connect(nodes, from, kind, direction, district, surface, probe, seed) ? index : -1;
    }
    /**
     * Outlet at the hub's own walking level.
     */
    private static boolean outlet(List<Module> nodes, int hub, int direction,
                                  LostCityPlan.District district, LostCityPlan surface, Probe probe, long seed) {
        return outlet(nodes, hub, direction, nodes.get(hub).floorY(), district, surface, probe, seed);
    }
    /**
     * Lays a 7 by 7 channel straight out from the hub's face, trying lengths 17..63 until the 3
     * wide by 4 high slice just past its end is exterior air. Returns false when the network is
     * full, the end leaves the 7-chunk range, no length works or the channel hits another module;
     * on success the outlet is appended and the hub may gain an opening.
     */
    private static boolean outlet(List<Module> nodes, int hub, int direction, int entryFloor,
                                  LostCityPlan.District district, LostCityPlan surface, Probe probe, long seed) {
        if (nodes.size() >= 25) return false;
        Module parent = nodes.get(hub);
        // Starts at the centre of the hub face on that side, as outletMouth does.
        int startX = DX[direction] == 0 ? parent.centerX() : direction == 1 ? parent.maxX() : parent.minX();
        int startZ = DZ[direction] == 0 ? parent.centerZ() : direction == 2 ? parent.maxZ() : parent.minZ();
        for (int length = 17; length <= 63; length++) {
            // End cell of a channel of this length, counting the start cell.
            int endX = startX + DX[direction] * (length - 1), endZ = startZ + DZ[direction] * (length - 1);
            // Longer channels only reach further, so leaving the range ends the loop instead of
            // skipping a length.
            if (Math.abs(Math.floorDiv(endX, 16) - district.startChunkX()) > 7
                    || Math.abs(Math.floorDiv(endZ, 16) - district.startChunkZ()) > 7) break;
            // First cell beyond the channel end in the discharge direction.
            int portCellX = endX + DX[direction], portCellZ = endZ + DZ[direction];
            boolean exposed = true;
            // Swapping DZ and DX gives the sideways step, so across spans three cells side by
            // side, each checked from entryFloor to entryFloor + 3; each of these checks costs a
            // sample.
            for (int across = -1; across <= 1 && exposed; across++) for (int y = entryFloor;
                    y <= entryFloor + 3; y++) if (!probe.exteriorAir(portCellX + DZ[direction] * across,
                    y, portCellZ + DX[direction] * across, DX[direction], DZ[direction])) {
                exposed = false;
                break;
            }
            if (!exposed) continue;
            // Along the flow the box runs from start to end; across it, 7 blocks centred on the
            // start line.
            int minX = DX[direction] == 0 ? startX - 3 : Math.min(startX, endX);
            int minZ = DZ[direction] == 0 ? startZ - 3 : Math.min(startZ, endZ);
            // minY is entryFloor - 1, so with floorOffset 1 the outlet's floorY equals entryFloor.
            Module outlet = new Module(Kind.SEWER_OUTLET, minX, entryFloor - 1, minZ,
                    DX[direction] == 0 ? 7 : length, 7, DZ[direction] == 0 ? 7 : length,
                    1 << direction, seed, List.of());
            boolean clear = true;
            // Lengthening only grows the box, so an overlap here persists at every longer length
            // and the attempt gives up. The hub is exempt because the channel starts on its face.
            for (int i = 0; i < nodes.size(); i++) if (i != hub && overlap(outlet, nodes.get(i))) {
                clear = false;
                break;
            }
            if (!clear) return false;
            Module placed = certify(outlet, district, surface, probe, true);
            // A failed certification or support clash may pass further out where the ground or
            // ceiling differ, so these move to the next length.
            if (placed == null) continue;
            for (Module existing : nodes) if (supportConflict(placed, existing)) {
                clear = false;
                break;
            }
            if (!clear) continue;
            // render cuts openings only above the top walking level, so an outlet from a lower
            // garage floor leaves the hub's bits unchanged.
            if (entryFloor == parent.floorY()) nodes.set(hub, parent.opening(direction));
            nodes.add(placed);
            return true;
        }
        return false;
    }
    /**
     * Open ground for a shaft: street or plaza, at least 5 by 5, with no building floors.
     */
    private static boolean accessParcel(LostCityPlan.Parcel parcel) {
        return (parcel.kind() == LostCityPlan.Kind.STREET || parcel.kind() == LostCityPlan.Kind.PLAZA)
                && parcel.width() >= 5 && parcel.depth() >= 5 && parcel.floors() == 0;
    }
    /**
     * localX and localZ are parcel-relative; top is the surface height there.
     */
    private record Anchor(LostCityPlan.Parcel parcel, int localX, int localZ, int top) {}
    /**
     * Streets yield spots along their long axis midline from 2 to size - 3, keeping the 5 by 5
     * patch inside the parcel; plazas of at least 17 by 17 yield one spot 3 blocks in from the
     * minimum-x edge. The four spots nearest the parcel centre are kept.
     */
    private static List<Anchor> anchors(LostCityPlan.Parcel parcel) {
        ArrayList<Anchor> values = new ArrayList<>();
        if (parcel.kind() == LostCityPlan.Kind.PLAZA) {
            if (parcel.width() >= 17 && parcel.depth() >= 17)
                addAnchor(values, parcel, 3, parcel.depth() / 2);
        } else if (parcel.width() >= parcel.depth()) for (int x = 2; x <= parcel.width() - 3; x++)
            addAnchor(values, parcel, x, parcel.depth() / 2);
        else for (int z = 2; z <= parcel.depth() - 3; z++) addAnchor(values, parcel, parcel.width() / 2, z);
        values.sort(Comparator.comparingInt(a -> Math.abs(a.localX() - parcel.width() / 2)
                + Math.abs(a.localZ() - parcel.depth() / 2)));
        return values.stream().limit(4).toList();
    }
    private static void addAnchor(List<Anchor> values, LostCityPlan.Parcel parcel, int centerX, int centerZ) {
        // Accepted only when all 25 surface heights around the centre equal the centre's, so the
        // shaft top sits on flat ground.
        int top = parcel.surfaceY(centerX, centerZ);
        for (int z = centerZ - 2; z <= centerZ + 2; z++) for (int x = centerX - 2; x <= centerX + 2; x++)
            if (parcel.surfaceY(x, z) != top) return;
        values.add(new Anchor(parcel, centerX, centerZ, top));
    }
    /**
     * Places a room of the given kind beside nodes[from] in the given direction and joins it with
     * a PASSAGE. Room sizes are fixed: sewer 9 by 9 by 7, hall 25 by 25 by 10, poolroom 57 by 31
     * by 13, garage 31 by 25 with heights 122, 90, 58 or 42. On success nodes[from] gets the
     * opening and the room then the passage are appended; on failure nodes is left as it was.
     */
    private static boolean connect(List<Module> nodes, int from, Kind kind, int direction,
                                   LostCityPlan.District district, LostCityPlan surface, Probe probe, long seed) {
        Module parent = nodes.get(from);
        int width = kind == Kind.SEWER ? 9 : kind == Kind.EXPANSION_HALL ? 25
                : kind == Kind.POOLROOM ? 57 : 31;
        int depth = kind == Kind.POOLROOM ? 31 : kind == Kind.GARAGE ? 25 : width;
        int height = kind == Kind.EXPANSION_HALL ? 10 : kind == Kind.POOLROOM ? 13 : 7;
        int parentRadius = DX[direction] == 0 ? parent.depth() / 2 : parent.width() / 2;
        int roomRadius = DX[direction] == 0 ? depth / 2 : width / 2;
        // Centre-to-centre gap: both half-extents along the axis plus 12 for a poolroom or 7
        // otherwise, at least 20. A sewer beside the 5-wide shaft gives 2 + 4 + 7 = 13, raised to
        // 20; a poolroom east of a sewer gives 4 + 28 + 12 = 44.
        int distance = Math.max(20, parentRadius + roomRadius + (kind == Kind.POOLROOM ? 12 : 7));
        int centerX = parent.centerX() + DX[direction] * distance, centerZ = parent.centerZ() + DZ[direction] * distance;
        Module placed = null;
        // Garages try the tallest height first, so the most parking floors that fit are used.
        for (int candidateHeight : kind == Kind.GARAGE ? new int[] {122, 90, 58, 42} : new int[] {height}) {
            // Placed so the new room's floorY equals the parent's, keeping the passage level; a
            // garage hangs down from its top floor. With parent floorY 48 the heights 122, 90 and
            // 58 give minY -65, -33 and -1 and are skipped, and 42 gives minY 15.
            int floor = parent.floorY() - floorOffset(kind, candidateHeight);
            if (floor < 8 || floor + candidateHeight > 383) continue;
            // The room opens toward its parent, on the opposite face.
            Module candidate = new Module(kind, centerX - width / 2, floor, centerZ - depth / 2,
                    width, candidateHeight, depth, 1 << ((direction + 2) & 3), seed, List.of());
            // Any overlap ends the whole connect, not just this height.
            for (Module existing : nodes) if (overlap(candidate, existing)) return false;
            Module result = certify(candidate, district, surface, probe, false);
            if (result != null) {
                placed = result;
                break;
            }
        }
        if (placed == null) return false;
        // Checked only after certify, which is where the supports come from.
        for (Module existing : nodes) if (supportConflict(placed, existing)) return false;
        Module link = corridor(parent, placed, direction, mix(seed));
        if (link == null) return false;
        // overlap is strict in x and z, so the passage's end columns on the parent and room faces
        // do not count as overlap.
        for (int i = 0; i < nodes.size(); i++) if (i != from && overlap(link, nodes.get(i))) return false;
        // One passage in four may hang free: allowHanging drops its rock requirement from 48
        // percent to 0.
        link = certify(link, district, surface, probe, roll(seed, 4) == 0);
        if (link == null) return false;
        if (supportConflict(link, placed)) return false;
        for (Module existing : nodes) if (supportConflict(link, existing)) return false;
        // The room goes in before its passage, so attach finds it at the old list size.
        nodes.set(from, parent.opening(direction)); nodes.add(placed); nodes.add(link);
        return true;
    }
    /**
     * Passage between two rooms on one axis, from the nearer room's facing wall column to the
     * other's, 5 wide and centred on the child's line. East of a parent with maxX 102 and a child
     * with minX 120 it starts at 102 and is 19 long. Lengths under 5 or over 31 return null; the
     * box sits at parent.floorY - 1 so its floorY matches, and both ends are open.
     */
    private static Module corridor(Module parent, Module child, int direction, long seed) {
        int minX, minZ, x, z;
        if (DX[direction] != 0) {
            minX = Math.min(parent.maxX(), child.maxX()); x = Math.max(parent.minX(), child.minX()) - minX + 1; minZ = child.centerZ() - 2; z = 5;
        } else {
            minZ = Math.min(parent.maxZ(), child.maxZ()); z = Math.max(parent.minZ(), child.minZ()) - minZ + 1; minX = child.centerX() - 2; x = 5;
        }
        if (x < 5 || z < 5 || x > 31 || z > 31) return null;
        return new Module(Kind.PASSAGE, minX, parent.floorY() - 1, minZ, x, 6, z,
                1 << direction | 1 << ((direction + 2) & 3), seed, List.of());
    }
    private static boolean link(List<Module> nodes, int first, int second, LostCityPlan.District district,
                                LostCityPlan surface, Probe probe, long seed) {
        if (nodes.size() >= 25) return false;
        Module from = nodes.get(first), to = nodes.get(second); if (from.floorY() != to.floorY()) return false;
        if (from.centerX() != to.centerX() && from.centerZ() != to.centerZ()) return false;
        int direction = from.centerX() == to.centerX() ? (to.centerZ() > from.centerZ() ? 2 : 0)
                : (to.centerX() > from.centerX() ? 1 : 3);
        Module passage = corridor(from, to, direction, seed); if (passage == null) return false;
        for (int i = 0; i < nodes.size(); i++) if (i != first && i != second && overlap(passage, nodes.get(i))) return false;
        passage = certify(passage, district, surface, probe, false); if (passage == null) return false;
        for (Module existing : nodes) if (supportConflict(passage, existing)) return false;
        nodes.set(first, from.opening(direction)); nodes.set(second, to.opening((direction + 2) & 3)); nodes.add(passage);
        return true;
    }
    /**
     * Height of the walking level above minY; see floorY.
     */
    private static int floorOffset(Kind kind, int height) {
        return kind == Kind.POOLROOM ? 5 : kind == Kind.GARAGE ? height - 9 : 1;
    }
    /**
     * Strict in x and z, so boxes sharing only a face column pass; inclusive in y.
     */
    private static boolean overlap(Module a, Module b) {
        return a.minX() < b.maxX() && a.maxX() > b.minX() && a.minZ() < b.maxZ() && a.maxZ() > b.minZ()
                && a.minY() <= b.maxY() && a.maxY() >= b.minY();
    }
    /**
     * Fully inclusive and support-aware, used between networks so that separate networks may not
     * even touch.
     */
    private static boolean boundsOverlap(Module a, Module b) {
        return a.boundsMinX() <= b.boundsMaxX() && a.boundsMaxX() >= b.boundsMinX()
                && a.boundsMinZ() <= b.boundsMaxZ() && a.boundsMaxZ() >= b.boundsMinZ()
                && a.boundsMinY() <= b.boundsMaxY() && a.boundsMaxY() >= b.boundsMinY();
    }
    /**
     * True when any support of either module runs into the other's box, or two supports share a
     * column with overlapping spans; spans include the bearing block added by supportMinY and
     * supportMaxY.
     */
    static boolean supportConflict(Module a, Module b) {
        for (Support support : a.supports()) {
            if (supportIntersectsBody(support, b)) return true;
            for (Support existing : b.supports()) if (support.x() == existing.x() && support.z() == existing.z()
                    && supportMinY(support) <= supportMaxY(existing) && supportMaxY(support) >= supportMinY(existing))
                return true;
        }
        for (Support support : b.supports()) if (supportIntersectsBody(support, a)) return true;
        return false;
    }
    private static boolean supportIntersectsBody(Support support, Module module) {
        return support.x() >= module.minX() && support.x() <= module.maxX()
                && support.z() >= module.minZ() && support.z() <= module.maxZ()
                && supportMinY(support) <= module.maxY() && supportMaxY(support) >= module.minY();
    }
    /**
     * A pillar also needs the solid block under its bottom end, and a chain the one above its top
     * end; support checked both.
     */
    private static int supportMinY(Support support) { return support.minY() - (support.type() == Type.PILLAR ? 1 : 0); }
    private static int supportMaxY(Support support) { return support.maxY() + (support.type() == Type.CHAIN ? 1 : 0); }
    /**
     * Lowest and highest y a module depends on, body plus supports with their bearing blocks;
     * surfaceCollision tests this range.
     */
    private static int dependencyMinY(Module module) {
        int value = module.minY(); for (Support support : module.supports()) value = Math.min(value, supportMinY(support));
        return value;
    }
    private static int dependencyMaxY(Module module) {
        int value = module.maxY(); for (Support support : module.supports()) value = Math.max(value, supportMaxY(support));
        return value;
    }
    /**
     * Admits a module or returns null. Checks chunk range and surface clearance before any sample
     * is spent, then scans every block for ownership, protection and rock share, then finds
     * supports, and returns the module with them attached. Most failures are tallied in
     * probe.rejections.
     */
    private static Module certify(Module module, LostCityPlan.District district, LostCityPlan surface,
                                  Probe probe, boolean allowHanging) {
        // The same 7-chunk limit Network enforces; failing it here costs no terrain samples.
        if (Math.abs(Math.floorDiv(module.minX(), 16) - district.startChunkX()) > 7
                || Math.abs(Math.floorDiv(module.maxX(), 16) - district.startChunkX()) > 7
                || Math.abs(Math.floorDiv(module.minZ(), 16) - district.startChunkZ()) > 7
                || Math.abs(Math.floorDiv(module.maxZ(), 16) - district.startChunkZ()) > 7
                || surfaceCollision(module, surface)) return probe.reject(module, "geometry");
        int rock = 0, sample = 0;
        for (int z = module.minZ(); z <= module.maxZ(); z++) for (int x = module.minX(); x <= module.maxX(); x++) {
            // Ownership is per column and cached, so it costs one sample per column.
            if (!probe.owns(x, z)) return probe.reject(module, "ownership");
            for (int y = module.minY(); y <= module.maxY(); y++) {
                if (probe.protectedAt(x, y, z)) return probe.reject(module, "protected");
                // Protection is still checked on every layer; outlets skip rock counting and
                // garages count only every fourth layer, cutting samples on the tall boxes.
                if (module.kind() == Kind.SEWER_OUTLET
                        || (module.kind() == Kind.GARAGE && ((y - module.minY()) % 4) != 0)) continue;
                rock += probe.solid(x, y, z) ? 1 : 0; sample++;
            }
        }
        // Required rock percentage: access 60, poolroom and hall 25, garage 12, outlet 0, sewer
        // and passage 48, or 0 when hanging is allowed. A 9 by 9 by 7 sewer has 567 samples, so
        // rock * 100 must reach 27216, at least 273 solid blocks.
        int required = module.kind() == Kind.ACCESS ? 60 : module.kind() == Kind.POOLROOM
                || module.kind() == Kind.EXPANSION_HALL ? 25 : module.kind() == Kind.GARAGE ? 12
                : module.kind() == Kind.SEWER_OUTLET ? 0 : allowHanging ? 0 : 48;
        if (rock * 100L < sample * required) return probe.reject(module, "rock-ratio");
        // Outlets are anchored by paired beams along their length instead of the grid below.
        if (module.kind() == Kind.SEWER_OUTLET) {
            List<Support> supports = outletSupports(module, probe);
            if (supports == null) return probe.reject(module, "unanchored");
            Module supported = module.supported(supports);
            return surfaceCollision(supported, surface) ? probe.reject(module, "support-geometry") : supported;
        }
        ArrayList<Support> supports = new ArrayList<>();
        // Support grid: garages use 3 by 3 points matching the andesite columns garage renders at
        // local x 4, middle and width - 5 and z 3, middle and depth - 4; other kinds use lattice
        // with step 8 for poolroom and hall, 4 otherwise.
        List<Integer> xs = module.kind() == Kind.GARAGE
                ? List.of(module.minX() + 4, module.centerX(), module.maxX() - 4)
                : lattice(module.minX(), module.maxX(), module.kind() == Kind.POOLROOM
                || module.kind() == Kind.EXPANSION_HALL ? 8 : 4);
        List<Integer> zs = module.kind() == Kind.GARAGE
                ? List.of(module.minZ() + 3, module.centerZ(), module.maxZ() - 3)
                : lattice(module.minZ(), module.maxZ(), module.kind() == Kind.POOLROOM
                || module.kind() == Kind.EXPANSION_HALL ? 8 : 4);
        // Each grid point needs rock right below the floor, two blocks deep, or else a pillar or
        // chain found by support.
        for (int z : zs) for (int x : xs) {
            if (probe.solid(x, module.minY() - 1, z) && probe.solid(x, module.minY() - 2, z)) {
                // Protected rock directly under the floor rejects the module outright.
                if (probe.protectedAt(x, module.minY() - 1, z) || probe.protectedAt(x, module.minY() - 2, z)) return null;
                // Large rooms get a one-block pillar under the floor at grounded points; render
                // writes it as stone bricks just below the box.
                if (module.kind() == Kind.GARAGE || module.kind() == Kind.POOLROOM
                        || module.kind() == Kind.EXPANSION_HALL)
                    supports.add(new Support(Type.PILLAR, x, module.minY() - 1, z, module.minY() - 1));
                continue;
            }
            Support support = support(module, x, z, probe);
            // The 64 cap matches the Module constructor limit.
            if (support == null || supports.size() >= 64) return probe.reject(module, "unanchored");
            supports.add(support);
        }
        Module anchored = module.supported(supports);
        // Checked again with supports, which can reach into a parcel the bare box cleared.
        return surfaceCollision(anchored, surface) ? null : anchored;
    }
    /**
     * Covers a channel with pairs of supports 2 blocks either side of its centre line, measured
     * from the hub end. Each new pair lies 3 to 12 past the previous one, farthest first, and no
     * further than length - 6; it stops once coverage reaches length - 9. A 17-long channel needs
     * coverage 8 and one pair, first tried at 11; a 40-long channel whose first tries all anchor
     * gets pairs at 12, 24 and 34. Returns null if a gap cannot be bridged.
     */
    private static List<Support> outletSupports(Module module, Probe probe) {
        int direction = module.outletDirection();
        int length = Math.max(module.width(), module.depth());
        ArrayList<Support> supports = new ArrayList<>();
        int supported = 0;
        while (supported < length - 9) {
            boolean found = false;
            for (int distance = Math.min(length - 6, supported + 12); distance >= supported + 3; distance--) {
                int centerX = DX[direction] == 0 ? module.centerX()
                        : direction == 1 ? module.minX() + distance : module.maxX() - distance;
                int centerZ = DZ[direction] == 0 ? module.centerZ()
                        : direction == 2 ? module.minZ() + distance : module.maxZ() - distance;
                ArrayList<Support> beam = new ArrayList<>();
                for (int side : new int[] {-2, 2}) {
                    // side moves across the flow: along z for east-west channels, along x for
                    // north-south ones.
                    int x = centerX + DZ[direction] * side, z = centerZ + DX[direction] * side;
                    Support support = anchorAt(module, x, z, probe);
                    if (support == null) { beam.clear(); break; }
                    beam.add(support);
                }
                // Both sides must anchor; a half beam is dropped and a nearer distance tried.
                if (beam.size() == 2) { supports.addAll(beam); supported = distance; found = true; break; }
            }
            if (!found) return null;
        }
        return supports;
    }
    /**
     * Prefers unprotected rock directly under the floor, two blocks deep, giving a one-block
     * pillar; otherwise falls back to support.
     */
    private static Support anchorAt(Module module, int x, int z, Probe probe) {
        if (probe.solid(x, module.minY() - 1, z) && probe.solid(x, module.minY() - 2, z)
                && !probe.protectedAt(x, module.minY() - 1, z) && !probe.protectedAt(x, module.minY() - 2, z))
            return new Support(Type.PILLAR, x, module.minY() - 1, z, module.minY() - 1);
        return support(module, x, z, probe);
    }
    /**
     * Values from start in steps, plus end if the steps miss it: 100..130 with step 8 gives 100,
     * 108, 116, 124, 130.
     */
    private static List<Integer> lattice(int start, int end, int step) {
        ArrayList<Integer> values = new ArrayList<>();
        for (int value = start; value <= end; value += step) values.add(value);
        if (values.getLast() != end) values.add(end); return values;
    }
    /**
     * Looks down up to 8 blocks under the floor for two stacked solid, unprotected blocks,
     * returning a PILLAR from the upper one to just under the floor; failing that, looks up to 8
     * blocks over the ceiling the same way for a CHAIN. A protected block or the world limit stops
     * each search; null if neither finds rock.
     */
    private static Support support(Module module, int x, int z, Probe probe) {
        for (int d = 1; d <= 8; d++) {
            int y = module.minY() - d; if (y <= 1 || probe.protectedAt(x, y, z)) break;
            if (probe.solid(x, y, z) && probe.solid(x, y - 1, z) && !probe.protectedAt(x, y - 1, z))
                return new Support(Type.PILLAR, x, y, z, module.minY() - 1);
        }
        for (int d = 1; d <= 8; d++) {
            int y = module.maxY() + d; if (y >= 382 || probe.protectedAt(x, y, z)) break;
            if (probe.solid(x, y, z) && probe.solid(x, y + 1, z) && !probe.protectedAt(x, y + 1, z))
                return new Support(Type.CHAIN, x, module.maxY() + 1, z, y);
        }
        return null;
    }
    /**
     * True when the module's dependency range, supports included, comes within one block of the
     * underside of any parcel whose footprint it overlaps, or within two of a bridge, without
     * lying wholly above it. A shaft fully inside an open parcel is exempt, since it has to break
     * through the surface.
     */
    private static boolean surfaceCollision(Module module, LostCityPlan surface) {
        for (LostCityPlan.District district : surface.districts()) for (LostCityPlan.Parcel parcel : district.parcels()) {
            if (module.maxX() < parcel.minX() || module.minX() > parcel.maxX()
                    || module.maxZ() < parcel.minZ() || module.minZ() > parcel.maxZ()) continue;
            if (module.kind() == Kind.ACCESS && accessParcel(parcel)
                    && module.minX() >= parcel.minX() && module.maxX() <= parcel.maxX()
                    && module.minZ() >= parcel.minZ() && module.maxZ() <= parcel.maxZ()) continue;
            int clearance = parcel.minY() - (parcel.kind() == LostCityPlan.Kind.BRIDGE ? 2 : 1);
            if (dependencyMaxY(module) >= clearance && dependencyMinY(module) <= parcel.maxY()) return true;
        }
        return false;
    }
    /**
     * Terrain cache and sample counter for one plan call. blocks packs per-position flags: 8 marks
     * solid known with 1 its value, 4 marks protected known with 2 its value. rejections is a
     * TreeMap, so the log lists reasons in key order.
     */
    private static final class Probe {
        final Terrain terrain; final Map<Point, Byte> blocks = new HashMap<>();
        final Map<Long, Boolean> columns = new HashMap<>();
        final Map<String, Integer> rejections = new TreeMap<>();
        int samples;
        Module reject(Module module, String reason) {
            rejections.merge(module.kind() + ":" + reason, 1, Integer::sum); return null;
        }
        Probe(Terrain terrain) { this.terrain = terrain; }
        /**
         * Checked before counting, so samples never exceeds MAX_SAMPLES and Plan's check holds.
         */
        void count() { if (samples >= MAX_SAMPLES) throw new BudgetExceeded(); samples++; }
        boolean owns(int x, int z) {
            // x in the high 32 bits and z masked into the low 32, a distinct key per column.
            long key = ((long) x << 32) ^ (z & 0xffff_ffffL);
            // count runs only on a cache miss; if it throws, nothing is stored.
            return columns.computeIfAbsent(key, ignored -> { count(); return terrain.owns(x, z); });
        }
        /**
         * Not cached, so every call costs a sample.
         */
        boolean exteriorAir(int x, int y, int z, int dx, int dz) {
            count(); return terrain.exteriorAir(x, y, z, dx, dz);
        }
        boolean solid(int x, int y, int z) {
            // Outside y 0..383 counts as not solid, at no cost.
            if (y < 0 || y >= 384) return false;
            Point point = new Point(x, y, z); byte flags = blocks.getOrDefault(point, (byte) 0);
            if ((flags & 8) == 0) { count(); flags |= 8 | (terrain.solid(x, y, z) ? 1 : 0); blocks.put(point, flags); }
            return (flags & 1) != 0;
        }
        boolean protectedAt(int x, int y, int z) {
            // Outside the world height counts as protected, which stops support searches and
            // rejects boxes reaching there.
            if (y < 0 || y >= 384) return true;
            Point point = new Point(x, y, z); byte flags = blocks.getOrDefault(point, (byte) 0);
            if ((flags & 4) == 0) { count(); flags |= 4 | (terrain.protectedAt(x, y, z) ? 2 : 0); blocks.put(point, flags); }
            return (flags & 2) != 0;
        }
    }
    /**
     * Key for the per-block cache.
     */
    private record Point(int x, int y, int z) {}
    /**
     * Unchecked, so it unwinds from deep inside certify and connect up to the handlers in plan.
     */
    private static final class BudgetExceeded extends RuntimeException {}
    /**
     * Direction index 0..3 is north, east, south, west; (d + 2) & 3 is the opposite direction, and
     * (d + 1) & 3 and (d + 3) & 3 the perpendiculars.
     */
    private static final int[] DX = {0, 1, 0, -1}, DZ = {-1, 0, 1, 0};

    /**
     * Writes one module through writer in module-local coordinates (0..width - 1, 0..height - 1,
     * 0..depth - 1). Fills the shell first, lets the kind-specific method furnish it, then cuts
     * openings and writes supports last, whose local y can fall below 0 or above the box.
     */
    public static void render(Module module, LostCityRenderer.BlockWriter writer) {
        BlockState air = Blocks.AIR.defaultBlockState(), floor = Blocks.SMOOTH_STONE.defaultBlockState();
        int walkY = floorOffset(module.kind(), module.height());
        for (int y = 0; y < module.height(); y++) for (int z = 0; z < module.depth(); z++)
            for (int x = 0; x < module.width(); x++) {
                boolean edge = x == 0 || z == 0 || x == module.width() - 1 || z == module.depth() - 1;
                // Garages start empty and are built by garage; other kinds get stone at y 0,
                // smooth stone up to walkY, masonry walls and ceiling, and air inside.
                BlockState state = module.kind() == Kind.GARAGE ? air
                        : y == 0 ? Blocks.STONE.defaultBlockState()
                        : y <= walkY ? floor : edge || y == module.height() - 1
                        ? LostCityPalette.masonry(module.seed(), x, y, z) : air;
                writer.set(x, y, z, state);
            }
        switch (module.kind()) {
            case ACCESS -> access(module, writer);
            case SEWER -> sewer(module, writer);
            case POOLROOM -> pools(module, writer);
            case GARAGE -> garage(module, writer);
            case EXPANSION_HALL -> expansionHall(module, writer);
            case SEWER_OUTLET -> sewerOutlet(module, writer);
            default -> {}
        }
        int rendered = module.openings();
        // An outlet stores only its discharge bit; the opposite face, where it meets the hub, is
        // opened here as well.
        if (module.kind() == Kind.SEWER_OUTLET) rendered |= 1
                << ((Integer.numberOfTrailingZeros(rendered) + 2) & 3);
        // Each open face gets a 3 wide by 3 high doorway centred on the face, just above walkY.
        for (int direction = 0; direction < 4; direction++) if ((rendered & (1 << direction)) != 0)
            for (int offset = -1; offset <= 1; offset++) for (int y = walkY + 1; y <= walkY + 3; y++)
                writer.set(DX[direction] == 0 ? module.width() / 2 + offset : direction == 1 ? module.width() - 1 : 0, y,
                        DZ[direction] == 0 ? module.depth() / 2 + offset : direction == 2 ? module.depth() - 1 : 0, air);
        // Pillars render as stone bricks; chains as chain links with polished andesite at their
        // top, the rock end.
        for (Support support : module.supports()) for (int y = support.minY(); y <= support.maxY(); y++)
            writer.set(support.x() - module.minX(), y - module.minY(), support.z() - module.minZ(),
                    support.type() == Type.PILLAR ? Blocks.STONE_BRICKS.defaultBlockState()
                    : y == support.maxY() ? Blocks.POLISHED_ANDESITE.defaultBlockState()
                    : Blocks.IRON_CHAIN.defaultBlockState());
    }
    /**
     * The ladder runs up the wall opposite the exit, one block in, from y 2 to height - 3. As the
     * shaft top is two above the surface, local height - 3 is surface level: a smooth stone cap
     * there with a gap for the ladder, two air layers above it, and a trapdoor over the ladder.
     */
    private static void access(Module module, LostCityRenderer.BlockWriter writer) {
        // With no openings the exit counts as north, putting the ladder on the south wall.
        int exit = Integer.numberOfTrailingZeros(module.openings() == 0 ? 1 : module.openings());
        int host = (exit + 2) & 3, x = host == 1 ? module.width() - 2 : host == 3 ? 1 : module.width() / 2;
        int z = host == 2 ? module.depth() - 2 : host == 0 ? 1 : module.depth() / 2;
        Direction facing = switch (host) { case 1 -> Direction.WEST; case 2 -> Direction.NORTH; case 3 -> Direction.EAST; default -> Direction.SOUTH; };
        for (int y = 2; y <= module.height() - 3; y++)
            writer.set(x, y, z, Blocks.LADDER.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing));
        for (int z0 = 0; z0 < module.depth(); z0++) for (int x0 = 0; x0 < module.width(); x0++) {
            writer.set(x0, module.height() - 3, z0, (x0 == x && z0 == z)
                    ? Blocks.LADDER.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing)
                    : Blocks.SMOOTH_STONE.defaultBlockState());
            writer.set(x0, module.height() - 2, z0, Blocks.AIR.defaultBlockState());
            writer.set(x0, module.height() - 1, z0, Blocks.AIR.defaultBlockState());
        }
        writer.set(x, module.height() - 2, z, Blocks.DARK_OAK_TRAPDOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, facing));
    }
    private static void sewer(Module module, LostCityRenderer.BlockWriter writer) {
        int z = module.depth() / 2;
        // Water channel along x at the centre row, replacing the floor layer at y 1.
        for (int x = 2; x < module.width() - 2; x++) writer.set(x, 1, z, Blocks.WATER.defaultBlockState());
        writer.set(1, 3, 1, Blocks.REDSTONE_WALL_TORCH.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
    }
    /**
     * Lowers the channel along its length from distance 3: clears y 1 and lays bricks at y 0,
     * mossy every 7th. For length 17 the lip is at 12, the water at 13, and one pair of iron bars
     * stands at 7.
     */
    private static void sewerOutlet(Module module, LostCityRenderer.BlockWriter writer) {
        int direction = Integer.numberOfTrailingZeros(module.openings());
        int length = DX[direction] == 0 ? module.depth() : module.width();
        for (int distance = 3; distance < length; distance++) {
            int x = DX[direction] == 0 ? module.width() / 2 : direction == 1 ? distance : module.width() - 1 - distance;
            int z = DZ[direction] == 0 ? module.depth() / 2 : direction == 2 ? distance : module.depth() - 1 - distance;
            writer.set(x, 1, z, Blocks.AIR.defaultBlockState());
            writer.set(x, 0, z, distance % 7 == 0 ? Blocks.MOSSY_STONE_BRICKS.defaultBlockState()
                    : Blocks.STONE_BRICKS.defaultBlockState());
            // A stone lip followed by a single water block near the discharge end.
            if (distance == length - 5)
                writer.set(x, 1, z, Blocks.SMOOTH_STONE.defaultBlockState());
            if (distance == length - 4)
                writer.set(x, 1, z, Blocks.WATER.defaultBlockState());
        }
        int x = DX[direction] == 0 ? module.width() / 2 : direction == 1 ? module.width() - 1 : 0;
        int z = DZ[direction] == 0 ? module.depth() / 2 : direction == 2 ? module.depth() - 1 : 0;
        writer.set(x, 1, z, Blocks.AIR.defaultBlockState());
        // Iron bar posts every 12 blocks from distance 7, at local 1 beside the side wall,
        // stopping before the lip.
        for (int distance = 7; distance < length - 5; distance += 12) {
            int px = DX[direction] == 0 ? 1 : direction == 1 ? distance : module.width() - 1 - distance;
            int pz = DZ[direction] == 0 ? 1 : direction == 2 ? distance : module.depth() - 1 - distance;
            writer.set(px, 2, pz, Blocks.IRON_BARS.defaultBlockState());
            writer.set(px, 3, pz, Blocks.IRON_BARS.defaultBlockState());
        }
    }
    /**
     * Basin at local x 3..52, z 3..27 with water at y 1..4, air at y 5 and a floor striped with
     * andesite every third row. Steps at x 5..8 go down from the deck at z 2 one block per row, z
     * 3 topping at y 4 down to z 6 at y 1. Columns stand at z 1 and 29, lanterns hang over the
     * basin's middle row, and trapdoors line the east wall at deck height.
     */
    private static void pools(Module module, LostCityRenderer.BlockWriter writer) {
        int minX = 3, maxX = 52, minZ = 3, maxZ = 27;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            writer.set(x, 0, z, ((z - minZ) % 3 == 1) ? Blocks.POLISHED_ANDESITE.defaultBlockState()
                    : Blocks.CALCITE.defaultBlockState());
            for (int y = 1; y <= 4; y++)
                writer.set(x, y, z, Blocks.WATER.defaultBlockState());
            writer.set(x, 5, z, Blocks.AIR.defaultBlockState());
        }
        for (int x = 5; x <= 8; x++) writer.set(x, 5, 2,
                Blocks.STONE_BRICK_STAIRS.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
        for (int x = 5; x <= 8; x++) for (int i = 0; i < 4; i++) {
            int z = minZ + i, topFluid = 4 - i;
            for (int y = 1; y < topFluid; y++) writer.set(x, y, z, Blocks.SMOOTH_STONE.defaultBlockState());
            writer.set(x, topFluid, z, Blocks.STONE_BRICK_STAIRS.defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                    .setValue(BlockStateProperties.WATERLOGGED, true));
        }
        for (int x : new int[] {minX + 5, minX + 17, minX + 31, minX + 43})
            for (int z : new int[] {minZ - 2, maxZ + 2})
                for (int y = 6; y < module.height() - 1; y++)
                    writer.set(x, y, z, Blocks.POLISHED_ANDESITE.defaultBlockState());
        for (int x : new int[] {minX + 10, minX + 24, minX + 38}) {
            for (int y = module.height() - 3; y < module.height() - 1; y++)
                writer.set(x, y, minZ + 12, Blocks.IRON_CHAIN.defaultBlockState());
            writer.set(x, module.height() - 4, minZ + 12,
                    Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true));
        }
        for (int z : new int[] {minZ + 3, minZ + 7, minZ + 17, minZ + 21})
            writer.set(module.width() - 2, 6, z, Blocks.IRON_TRAPDOOR.defaultBlockState()
                    .setValue(BlockStateProperties.OPEN, true)
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
        writer.set(1, 6, minZ + 2, Blocks.BARREL.defaultBlockState());
    }
    /**
     * Builds each parking level at local 1, 17 and so on up to the top walking level: stone
     * underneath, smooth stone with white concrete stripes, a bar railing at the edge, a barrel
     * and a cauldron. Full-height andesite columns match certify's garage grid. Each level below
     * the top gets a 16-step stair along z 3..18 at x 1..2 rising to the next level, with 3 blocks
     * cleared above each step, and a lantern hanging from an andesite block at level + 12.
     */
    private static void garage(Module module, LostCityRenderer.BlockWriter writer) {
        int top = floorOffset(module.kind(), module.height());
        for (int walk = 1; walk <= top; walk += 16) {
            for (int z = 0; z < module.depth(); z++) for (int x = 0; x < module.width(); x++) {
                writer.set(x, walk - 1, z, Blocks.STONE.defaultBlockState());
                writer.set(x, walk, z, ((z == 5 || z == 10 || z == 16 || z == 21) && ((x >= 5 && x <= 11) || (x >= 20 && x <= 26)))
                        ? Blocks.CONCRETE.white().defaultBlockState()
                        : Blocks.SMOOTH_STONE.defaultBlockState());
                if (x == 0 || z == 0 || x == module.width() - 1 || z == module.depth() - 1)
                    writer.set(x, walk + 1, z, Blocks.IRON_BARS.defaultBlockState());
            }
            writer.set(module.width() - 3, walk + 1, 2, Blocks.BARREL.defaultBlockState());
            writer.set(module.width() - 3, walk + 1, module.depth() - 3, Blocks.CAULDRON.defaultBlockState());
        }
        for (int x : new int[] {4, module.width() / 2, module.width() - 5})
            for (int z : new int[] {3, module.depth() / 2, module.depth() - 4})
                for (int y = 0; y <= module.height() - 1; y++)
                    writer.set(x, y, z, Blocks.POLISHED_ANDESITE.defaultBlockState());
        for (int level = 1; level < top; level += 16) for (int i = 0; i < 16; i++) {
            int z = 3 + i, y = level + i + 1;
            for (int x = 1; x <= 2; x++) {
                for (int clear = y + 1; clear <= y + 3; clear++) writer.set(x, clear, z, Blocks.AIR.defaultBlockState());
                writer.set(x, y, z, Blocks.STONE_BRICK_STAIRS.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
                writer.set(x, y - 1, z, Blocks.STONE_BRICKS.defaultBlockState());
            }
        }
        for (int level = 1; level < top; level += 16) {
            writer.set(15, level + 12, 12, Blocks.POLISHED_ANDESITE.defaultBlockState());
            writer.set(16, level + 12, 12, Blocks.POLISHED_ANDESITE.defaultBlockState());
            writer.set(16, level + 11, 12, Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true));
        }
    }
    /**
     * c serves as centre on both axes, which matches the square 25 by 25 hall connect builds. Adds
     * a raised centre with stairs around it, four columns, four hanging lanterns, bookshelves with
     * dark oak seats along the two x walls, and an andesite cross in the floor at y 1.
     */
    private static void expansionHall(Module module, LostCityRenderer.BlockWriter writer) {
        int c = module.width() / 2;
        for (int x = c - 2; x <= c + 2; x++) for (int z = c - 2; z <= c + 2; z++)
            writer.set(x, 2, z, Blocks.SMOOTH_STONE.defaultBlockState());
        for (int i = c - 1; i <= c + 1; i++) {
            writer.set(i, 2, c - 3, Blocks.STONE_BRICK_STAIRS.defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
            writer.set(i, 2, c + 3, Blocks.STONE_BRICK_STAIRS.defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
            writer.set(c - 3, 2, i, Blocks.STONE_BRICK_STAIRS.defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
            writer.set(c + 3, 2, i, Blocks.STONE_BRICK_STAIRS.defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST));
        }
        for (int x : new int[] {4, module.width() - 5}) for (int z : new int[] {4, module.depth() - 5})
            for (int y = 2; y < module.height() - 1; y++)
                writer.set(x, y, z, Blocks.POLISHED_ANDESITE.defaultBlockState());
        for (int x : new int[] {7, module.width() - 8}) for (int z : new int[] {7, module.depth() - 8}) {
            for (int y = module.height() - 3; y < module.height() - 1; y++)
                writer.set(x, y, z, Blocks.IRON_CHAIN.defaultBlockState());
            writer.set(x, module.height() - 4, z,
                    Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true));
        }
        for (int z : new int[] {5, 8, module.depth() - 9, module.depth() - 6}) {
            for (int y = 2; y <= 3; y++) {
                writer.set(1, y, z, Blocks.BOOKSHELF.defaultBlockState());
                writer.set(module.width() - 2, y, z, Blocks.BOOKSHELF.defaultBlockState());
            }
            writer.set(3, 2, z, Blocks.DARK_OAK_STAIRS.defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST));
            writer.set(module.width() - 4, 2, z, Blocks.DARK_OAK_STAIRS.defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
        }
        for (int i = 2; i < module.width() - 2; i++) {
            writer.set(i, 1, c, Blocks.POLISHED_ANDESITE.defaultBlockState());
            writer.set(c, 1, i, Blocks.POLISHED_ANDESITE.defaultBlockState());
        }
    }
    /**
     * Unsigned remainder keeps the result in 0..bound - 1 even when mix returns a negative value.
     */
    private static int roll(long seed, int bound) { return (int) Long.remainderUnsigned(mix(seed), bound); }
    /**
     * Xor-shift steps and multiplications by odd constants are each invertible, so distinct seeds
     * map to distinct outputs; every sub-seed and roll in the planner is derived through it.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }
}
