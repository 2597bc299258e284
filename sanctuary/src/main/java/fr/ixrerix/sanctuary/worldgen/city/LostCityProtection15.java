/*
 * Indexes axis-aligned, inclusive block boxes by every 16-block chunk column they overlap, so
 * point and box queries scan only the boxes stored for the chunks they touch. Builder takes raw
 * boxes or derives them from surface parcels, underground modules and viaduct supports, validating
 * each one as it is added. build copies every list into unmodifiable collections, so the built
 * index does not change when the builder is used again.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable chunk index over every structural voxel.
 */
public final class LostCityProtection15 {
    /**
     * Has no boxes, so contains and intersects always return false.
     */
    public static final LostCityProtection15 EMPTY = new Builder().build();

    private final Map<Long, List<Box>> chunks;

    private LostCityProtection15(Map<Long, List<Box>> chunks) {
        this.chunks = chunks;
    }

    public boolean contains(int x, int y, int z) {
        // The arithmetic shift floors, so x = -1 falls in chunk -1 rather than chunk 0.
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
        // The Builder only accepts boxes within y 0 to 383, so a query wholly outside that band
        // cannot match anything.
        if (y1 < 0 || y0 > 383)
            return false;
        // A box is listed in every chunk it overlaps, so it may be tested more than once, but the
        // first overlap found returns true.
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

    /**
     * Packs chunk x into the high 32 bits and chunk z, masked against sign extension, into the low
     * 32.
     */
    private static long key(int x, int z) { return ((long)x << 32) ^ ((long)z & 0xFFFFFFFFL); }

    public static final class Builder {
        private final Map<Long, List<Box>> chunks = new HashMap<>();

        public Builder add(int x0, int y0, int z0, int x1, int y1, int z1) {
            // Rejects reversed bounds, heights outside 0 to 383 and x or z spans over 256, which
            // limits how many chunk lists one box can enter.
            if (x0 > x1 || y0 > y1 || z0 > z1 || x1 - x0 > 256 || z1 - z0 > 256
                    || y0 < 0 || y1 > 383)
                throw new IllegalArgumentException("Invalid city construction mask");
            var box = new Box(x0, y0, z0, x1, y1, z1);
            // The same Box instance is added to the list of every chunk it overlaps.
            for (int x = x0 >> 4; x <= x1 >> 4; x++)
                for (int z = z0 >> 4; z <= z1 >> 4; z++)
                    chunks.computeIfAbsent(key(x, z), ignored -> new ArrayList<>()).add(box);
            return this;
        }

        public Builder add(LostCityPlan surface, LostCityUnderground15.Plan underground) {
            for (var district : surface.districts())
                for (var parcel : district.parcels()) {
                    add(parcel.minX(), parcel.minY(), parcel.minZ(),
                            parcel.maxX(), parcel.maxY(), parcel.maxZ());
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
                    // Expansion halls also protect a two-block layer just below their inner floor,
                    // spanning the inner x/z bounds.
                    if (module.kind() == LostCityUnderground15.Kind.EXPANSION_HALL)
                        add(module.minX(), module.minY() - 2, module.minZ(),
                                module.maxX(), module.minY() - 1, module.maxZ());
                    for (var support : module.supports()) {
                        // Pillars protect the single block below their minY, and every other
                        // support type protects the single block above its maxY. A derived y
                        // outside 0 to 383 makes add throw.
                        int y = support.type() == LostCityUnderground15.Type.PILLAR
                                ? support.minY() - 1 : support.maxY() + 1;
                        add(support.x(), y, support.z(), support.x(), y, support.z());
                    }
                }
            return this;
        }

        /**
         * The support box is extended one block down so that the ground it stands on is protected
         * too.
         */
        public Builder addViaductSupport(LostCityPlanner15.Support support) {
            return add(support.minX(), support.minY() - 1, support.minZ(),
                    support.maxX(), support.maxY(), support.maxZ());
        }

        public LostCityProtection15 build() {
            var immutable = new HashMap<Long, List<Box>>();
            // Each chunk list and the map itself are copied into unmodifiable collections.
            chunks.forEach((key, value) -> immutable.put(key, List.copyOf(value)));
            return new LostCityProtection15(Map.copyOf(immutable));
        }
    }

    private record Box(int x0, int y0, int z0, int x1, int y1, int z1) {}
}
