/*
 * Immutable atlas marker whose constructor validates id, coordinates, kind, sprite and name.
 * inView tests whether the marker lies inside a request's 64×64-tile window and at or below its
 * altitude.
 */
package fr.ixrerix.sanctuary.atlas;

import java.util.Set;

public record AtlasMarker(String id, int x, Integer y, int z, String kind, String sprite, String name) {
    public AtlasMarker {
        if (id == null || id.isBlank() || id.length() > 200 || Math.abs((long) x) > 30_000_000
                || Math.abs((long) z) > 30_000_000 || (y != null && (y < -2048 || y > 2048))
                || !Set.of("banner", "treasure", "point").contains(kind) || sprite == null
                || !sprite.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || sprite.length() > 160
                || kind.equals("banner") && y == null || name == null || name.length() > 96) throw new IllegalArgumentException("Atlas marker");
    }

    public boolean inView(AtlasPayloads.Request request) {
        // The window starts 32 tiles before the centre in long arithmetic. For example, centerX 10
        // gives minX (10-32)*16 = -352 and covers x up to 671. A marker without y passes at every
        // altitude.
        long minX = ((long) request.centerX() - 32L) * 16L;
        long minZ = ((long) request.centerZ() - 32L) * 16L;
        long size = 1024L;
        return x >= minX && z >= minZ && x < minX + size && z < minZ + size && (y == null || y <= request.altitude());
    }
}
