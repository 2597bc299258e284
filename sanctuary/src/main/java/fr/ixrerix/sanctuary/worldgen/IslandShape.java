/*
 * Turns already-sampled noise values into island terrain density. The horizontal distance from the
 * origin sets how strongly the rim is eroded, vertical fades remove terrain near the height
 * limits, and bounded subtracts the summed erosion from the clamped terrain value. density uses
 * fixed limits of 0 to 256, while raisedDensity shifts the shape by a vertical offset and also
 * cuts a noise-shaped underside. Any position 288 or more blocks from the origin yields -1.
 */
package fr.ixrerix.sanctuary.worldgen;

public final class IslandShape {
    public static final int RADIUS = 256;
    public static final int EDGE_WARP = 32;
    public static final int TERRAIN_LIMIT = 288;
    public static final int INNER_RADIUS = 128;
    public static final int RAISED_HEIGHT = 384;
    public static final int VERTICAL_OFFSET = 64;

    private IslandShape() {
    }

    public static float density(int x, int y, int z, float terrain, float warp) {
        return density(x, y, z, terrain, warp, 0.0F, 0.0F);
    }

    public static float density(int x, int y, int z, float terrain, float warp, float coarse,
                                float fine) {
        double distance = Math.hypot(x, z);
        if (distance >= TERRAIN_LIMIT || y <= 0 || y >= 256) {
            return -1.0F;
        }

        double erosion = rimErosion(distance, y, warp, coarse, fine);
        // Fades below y 32 and above y 224 each add up to 2; because terrain is clamped to at most
        // 1, a full 2 always drives the result to -1.
        erosion += 2.0 * smoothstep((32.0 - y) / 32.0);
        erosion += 2.0 * smoothstep((y - 224.0) / 32.0);
        return bounded(terrain, erosion);
    }

    /**
     * Island density shifted up by the given vertical offset, eroded below a noise-shaped
     * underside and near the bottom and top of the output height range.
     */
    public static float raisedDensity(int x, int y, int z, float terrain, float warp,
                                      float coarse, float fine, float base,
                                      int verticalOffset, int raisedHeight) {
        double distance = Math.hypot(x, z);
        if (distance >= TERRAIN_LIMIT || y <= 0 || y >= raisedHeight) {
            return -1.0F;
        }

        double localY = y - (double) verticalOffset;
        double erosion = rimErosion(distance, localY, warp, coarse, fine);
        // boundary ranges from -52 to 4 in local height. Example: base, coarse and fine all 0 give
        // -24; localY 12 then gives lower = (48 - 12) / 72 = 0.5, adding 2 × 0.0625 = 0.125, while
        // at or below -24 the full 2 is added.
        double boundary = -24.0
                + Math.clamp(base, -1.0F, 1.0F) * 16.0
                + Math.clamp(coarse, -1.0F, 1.0F) * 8.0
                + Math.clamp(fine, -1.0F, 1.0F) * 4.0;
        double distanceToBoundary = boundary + 72.0 - localY;
        double lower = Math.clamp(distanceToBoundary / 72.0, 0.0, 1.0);
        erosion += 2.0 * lower * lower * lower * lower;
        erosion += 2.0 * smoothstep((localY - 224.0) / 32.0);
        // Uses absolute y, not localY, so these fades track the lowest and highest 24 blocks of
        // the output range whatever the offset.
        erosion += 2.0 * smoothstep((24.0 - y) / 24.0);
        erosion += 2.0 * smoothstep((y - (raisedHeight - 24.0)) / 24.0);
        return bounded(terrain, erosion);
    }

    private static double rimErosion(double distance, double localY, float warp, float coarse,
                                     float fine) {
        double broadWarp = Math.clamp(warp, -1.0F, 1.0F);
        double coarseShape = Math.clamp(coarse, -1.0F, 1.0F);
        double fineShape = Math.clamp(fine, -1.0F, 1.0F);
        // With all shape inputs clamped, rimEnd lies between 204 and 288.
        double rimEnd = Math.min(TERRAIN_LIMIT,
                RADIUS + broadWarp * 16.0 + coarseShape * 28.0 + fineShape * 8.0);
        // rim is 0 inside INNER_RADIUS and 1 at rimEnd. Example: distance 192 with rimEnd 256
        // gives rim 0.5 and a first term of 2 × 0.0625 = 0.125.
        double rim = Math.clamp((distance - INNER_RADIUS) / (rimEnd - INNER_RADIUS), 0.0, 1.0);

        double erosion = 2.0 * rim * rim * rim * rim;
        // The bulge centre lies between 84 and 124. Erosion grows with the squared distance from
        // it in units of 88 blocks, weighted by rim² so it only bites toward the edge.
        double broadCenterY = 104.0 + coarseShape * 20.0;
        double broadNormalizedY = (localY - broadCenterY) / 88.0;
        erosion += 8.0 * rim * rim * broadNormalizedY * broadNormalizedY;

        double sculpture = smoothstep(rim);
        // Adds at most 0.14 at full rim, when coarse and fine are both 1.
        erosion += sculpture * (0.10 * (coarseShape + 1.0) * 0.5
                + 0.04 * (fineShape + 1.0) * 0.5);
        return erosion;
    }

    private static float bounded(float terrain, double erosion) {
        double clampedTerrain = Math.clamp(terrain, -1.0F, 1.0F);
        return (float) Math.clamp(clampedTerrain - erosion, -1.0, 1.0);
    }

    private static double smoothstep(double value) {
        double t = Math.clamp(value, 0.0, 1.0);
        // Cubic Hermite curve: 0 at t = 0, 1 at t = 1, with zero slope at both ends.
        return t * t * (3.0 - 2.0 * t);
    }
}
