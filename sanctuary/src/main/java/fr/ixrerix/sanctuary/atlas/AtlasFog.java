/*
 * Applies fog to one sampled atlas tile around the player's position. It writes 0 into the sampled
 * colour array in place and wraps that same array in a new Tile.
 */
package fr.ixrerix.sanctuary.atlas;

public final class AtlasFog {
    private AtlasFog() {}

    public static AtlasStore.Tile reveal(AtlasStore.Tile sampled, double playerX, double playerZ) {
        // Blank pixels beyond 32 blocks, and a checkerboard of them between 29 and 32 blocks.
        byte[] colors = sampled.colors();
        for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            int wx = sampled.x() * 16 + x, wz = sampled.z() * 16 + z;
            double dx = wx + 0.5 - playerX, dz = wz + 0.5 - playerZ;
            // Distances are measured squared from pixel centres: 1024 is 32² and 841 is 29².
            // Within the band, pixels whose world x+z is even are the ones dropped.
            double d = dx*dx + dz*dz;
            if (d > 1024 || (d > 841 && ((wx + wz) & 1) == 0)) colors[z * 16 + x] = 0;
        }
        return new AtlasStore.Tile(sampled.x(), sampled.z(), colors);
    }
}
