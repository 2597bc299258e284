/*
 * Holds the immutable layout of a city: districts, each a non-empty list of rectangular parcels
 * with a kind, floor height, optional per-column surface heights and checked size limits. The plan
 * answers point and rectangle queries by scanning every parcel with a two-block horizontal margin.
 * Vertical extents are derived from the floor, the surface heights and the floor count.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import java.util.List;

public final class LostCityPlan {
    /**
     * Shared plan with no districts; contains and intersects on it always return false.
     */
    public static final LostCityPlan EMPTY = new LostCityPlan(List.of());
    private final List<District> districts;

    /**
     * List.copyOf makes an unmodifiable copy and rejects null elements.
     */
    public LostCityPlan(final List<District> districts) { this.districts = List.copyOf(districts); }
    public List<District> districts() { return districts; }
    public boolean isEmpty() { return districts.isEmpty(); }

    public boolean contains(final int x, final int y, final int z) {
        // The margin is 2 blocks on x and z; vertically the band runs from 8 below floorY up to
        // 383, whatever the surface heights are.
        for (final District district : districts) for (final Parcel parcel : district.parcels()) if (x >= parcel.minX() - 2 && x <= parcel.maxX() + 2 && z >= parcel.minZ() - 2 && z <= parcel.maxZ() + 2 && y >= parcel.floorY() - 8 && y <= 383) return true;
        return false;
    }

    public boolean intersects(final int minX, final int minZ, final int maxX, final int maxZ) {
        // Inclusive overlap test of the query rectangle against each parcel grown by 2 blocks, so
        // merely touching that margin counts.
        for (final District district : districts) for (final Parcel parcel : district.parcels()) if (minX <= parcel.maxX() + 2 && maxX >= parcel.minX() - 2 && minZ <= parcel.maxZ() + 2 && maxZ >= parcel.minZ() - 2) return true;
        return false;
    }

    public enum Kind {
        STREET, BRIDGE, PARK, PLAZA, MARKET, PARKING, APARTMENT, HOTEL, LIBRARY, RESTAURANT, BARRACKS, HALL, EXCAVATION, POOL,
        PARK_GARDEN, PARK_PLAYGROUND, PARK_MEMORIAL;
        /**
         * Six of the kinds count as buildings; streets, parks, pools and the rest do not.
         */
        public boolean building() { return switch (this) { case APARTMENT, HOTEL, LIBRARY, RESTAURANT, BARRACKS, HALL -> true; default -> false; }; }
    }

    /** A non-empty group of parcels, each lying within 7 chunks of the start chunk. */
    public record District(int startChunkX, int startChunkZ, long seed, List<Parcel> parcels) {
        public District { parcels = List.copyOf(parcels); if (parcels.isEmpty()) throw new IllegalArgumentException("Empty city district");
            // floorDiv rounds toward negative infinity, so x = -1 is chunk -1; with start chunk 0,
            // maxX 127 (chunk 7) passes and 128 (chunk 8) is rejected.
            for (final Parcel parcel : parcels) if (Math.abs(Math.floorDiv(parcel.minX(), 16) - startChunkX) > 7 || Math.abs(Math.floorDiv(parcel.maxX(), 16) - startChunkX) > 7 || Math.abs(Math.floorDiv(parcel.minZ(), 16) - startChunkZ) > 7 || Math.abs(Math.floorDiv(parcel.maxZ(), 16) - startChunkZ) > 7) throw new IllegalArgumentException("City parcel exceeds native reference radius");
        }
        /**
         * orElseThrow cannot fire here, because the constructor rejects an empty parcel list.
         */
        public int minX() { return parcels.stream().mapToInt(Parcel::minX).min().orElseThrow(); }
        public int maxX() { return parcels.stream().mapToInt(Parcel::maxX).max().orElseThrow(); }
        public int minZ() { return parcels.stream().mapToInt(Parcel::minZ).min().orElseThrow(); }
        public int maxZ() { return parcels.stream().mapToInt(Parcel::maxZ).max().orElseThrow(); }
    }

    public record Parcel(Kind kind, int minX, int minZ, int width, int depth, int floorY, int floors, int facing, long seed, int foundationDepth, int[] surfaceHeights) {
        /**
         * surfaceHeights is either empty, meaning every column sits at floorY, or holds
         * width*depth values, each from 48 to 370. The array is cloned here and again by the
         * accessor, so neither the caller nor a reader can change the record's copy.
         */
        public Parcel { if (kind == null || width < 1 || depth < 1 || width > 25 || depth > 25 || floors < 0 || floors > 5 || facing < 0 || facing > 3 || foundationDepth < 0 || foundationDepth > 12 || floorY < 48 || floorY + Math.max(8, floors * 5 + 5) > 382) throw new IllegalArgumentException("Invalid city parcel dimensions"); surfaceHeights = surfaceHeights.clone(); if (surfaceHeights.length != 0 && surfaceHeights.length != width * depth) throw new IllegalArgumentException("Invalid city road elevations"); for (final int y : surfaceHeights) if (y < 48 || y > 370) throw new IllegalArgumentException("Invalid road height"); }
        public int[] surfaceHeights() { return surfaceHeights.clone(); }
        /**
         * Rows run along z: local (x, z) reads index z*width + x.
         */
        public int surfaceY(final int localX, final int localZ) { return surfaceHeights.length == 0 ? floorY : surfaceHeights[localZ * width + localX]; }
        public int maxX() { return minX + width - 1; }
        public int maxZ() { return minZ + depth - 1; }
        public int minY() { int y = floorY; for (final int height : surfaceHeights) y = Math.min(y, height); return y - foundationDepth; }
        /**
         * The headroom above the highest of floorY and the surface heights is at least 8: 0 floors
         * give 8, 1 floor gives 10, and 3 floors give 20.
         */
        public int maxY() { int y = floorY; for (final int height : surfaceHeights) y = Math.max(y, height); return y + Math.max(8, floors * 5 + 5); }
        public int maxRoofY() { return maxY(); }
    }
}
