/*
 * Keeps a chunk-keyed index of inclusive block boxes that mark structural volumes, answering
 * whether a point or a query box touches any of them. A box is stored under each 16-block chunk
 * column it spans, so a lookup reads only those chunks' lists. Builder collects boxes directly or
 * from surface parcels, underground modules, a fallback reservation with its anchors, and viaduct
 * supports. build freezes the lists into unmodifiable copies.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable chunk index over every structural voxel.
 */
public final class LostCityProtection16 {
    /**
     * Built with no boxes, so every query answers false.
     */
    public static final LostCityProtection16 EMPTY = new Builder().build();

    private final Map<Long, List<Box>> chunks;

    private LostCityProtection16(Map<Long, List<Box>> chunks) {
        this.chunks = chunks;
    }

    public boolean contains(int x, int y, int z) {
        // Shifting right by 4 floors negative coordinates, so x = -17 maps to chunk -2.
        var boxes = chunks.get(key(x >> 4, z >> 4));
        if (boxes == null)
            return false;
        for (var box : boxes)
            if (x >= box.x0 && x <= box.x1 && y >= box.y0 && y <= box.y1 && z >= box.z0 && z <= box.z1)
                return true;
        return false;
    }

    public boolean intersects(int x0, int y0, int z0, int x1, int y1, int z1) {
        if (x0 > x1 || y0 > y1 || z0 > z1)
            throw new IllegalArgumentException("Reversed city query bounds");
        // Stored boxes never leave y 0 to 383, so any query entirely outside that band returns
        // false without reading the map.
        if (y1 < 0 || y0 > 383)
            return false;
        // Walks each chunk the query spans. Overlap is inclusive on all six faces, so boxes that
        // only share an edge block still count.
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++)
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                var boxes = chunks.get(key(cx, cz));
                if (boxes == null)
                    continue;
                for (var box : boxes)
                    if (x0 <= box.x1 && x1 >= box.x0 && y0 <= box.y1 && y1 >= box.y0 && z0 <= box.z1
                            && z1 >= box.z0)
                        return true;
            }
        return false;
    }

    private static long key(int x, int z) { return ((long)x << 32) ^ ((long)z & 0xFFFFFFFFL); }

    public static final class Builder {
        private final Map<Long, List<Box>> chunks = new HashMap<>();

        public Builder add(int x0, int y0, int z0, int x1, int y1, int z1) {
            // Bounds must be ordered, y must stay within 0 to 383, and x and z may each span at
            // most 256, otherwise add throws IllegalArgumentException.
            if (x0 > x1 || y0 > y1 || z0 > z1 || x1 - x0 > 256 || z1 - z0 > 256
                    || y0 < 0 || y1 > 383)
                throw new IllegalArgumentException("Invalid city construction mask");
            var box = new Box(x0, y0, z0, x1, y1, z1);
            // One shared Box instance is added to the list of every chunk it overlaps.
            for (int x = x0 >> 4; x <= x1 >> 4; x++)
                for (int z = z0 >> 4; z <= z1 >> 4; z++)
                    chunks.computeIfAbsent(key(x, z), ignored -> new ArrayList<>()).add(box);
            return this;
        }

        public Builder add(LostCityPlan surface, LostCityUnderground16.Plan underground) {
            for (var district : surface.districts())
                for (var parcel : district.parcels()) {
                    add(parcel.minX(), parcel.minY(), parcel.minZ(),
                            parcel.maxX(), parcel.maxY(), parcel.maxZ());
                    // Each bridge deck column also protects the two blocks under its own surface
                    // height. A deck at y 1 would give y -1 and make add throw.
                    if (parcel.kind() == LostCityPlan.Kind.BRIDGE)
                        // Also protect the two blocks under each bridge deck column.
                        for (int x = 0; x < parcel.width(); x++)
                            for (int z = 0; z < parcel.depth(); z++) {
                                int y = parcel.surfaceY(x, z);
                                add(parcel.minX() + x, y - 2, parcel.minZ() + z,
                                        parcel.minX() + x, y - 1, parcel.minZ() + z);
                            }
                }
            for (var network : underground.networks())
                for (var module : network.modules()) {
                    add(module.boundsMinX(), module.boundsMinY(), module.boundsMinZ(),
                            module.boundsMaxX(), module.boundsMaxY(), module.boundsMaxZ());
                    // Expansion halls also get a protected two-block slab directly beneath their
                    // inner floor.
                    if (module.kind() == LostCityUnderground16.Kind.EXPANSION_HALL)
                        add(module.minX(), module.minY() - 2, module.minZ(),
                                module.maxX(), module.minY() - 1, module.maxZ());
                    for (var support : module.supports()) {
                        // Pillars protect the block under their minY, and other support types the
                        // block over their maxY, each as a single block.
                        int y = support.type() == LostCityUnderground16.Type.PILLAR
                                ? support.minY() - 1 : support.maxY() + 1;
                        add(support.x(), y, support.z(), support.x(), y, support.z());
                    }
                }
            return this;
        }

        /**
         * Protects the whole fallback box, then each anchor extended two blocks below its minY so
         * the ground under it is protected too.
         */
        public Builder addReservation(LostCityPlanner16.Fallback fallback) {
            add(fallback.minX(), fallback.minY(), fallback.minZ(),
                    fallback.maxX(), fallback.maxY(), fallback.maxZ());
            for (var anchor : fallback.anchors())
                add(anchor.minX(), anchor.minY() - 2, anchor.minZ(),
                        anchor.maxX(), anchor.maxY(), anchor.maxZ());
            return this;
        }

        public Builder addViaductSupport(LostCityPlanner16.Support support) {
            // The support box is widened one block downward to cover the block it rests on.
            return add(support.minX(), support.minY() - 1, support.minZ(),
                    support.maxX(), support.maxY(), support.maxZ());
        }

        public LostCityProtection16 build() {
            var immutable = new HashMap<Long, List<Box>>();
            // Freezing copies the lists, so boxes added to the builder afterwards do not reach
            // this index.
            chunks.forEach((key, value) -> immutable.put(key, List.copyOf(value)));
            return new LostCityProtection16(Map.copyOf(immutable));
        }
    }

    private record Box(int x0, int y0, int z0, int x1, int y1, int z1) {}
}
