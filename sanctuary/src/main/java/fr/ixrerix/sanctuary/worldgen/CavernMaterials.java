/*
 * Chooses the block for one cavern sediment layer from a hydrology cell. Grass and clay shores get
 * fixed blocks; other cells read smooth seeded value noise over x and z, so neighbouring cells
 * tend to share a material. A second noise with another seed and scale splits the rock band into
 * granite, diorite, andesite and stone.
 */
package fr.ixrerix.sanctuary.worldgen;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/// Varied cavern floor sediment materials, deterministic for a given seed and cell.
public final class CavernMaterials {
    private CavernMaterials() {
    }

    public static BlockState sedimentBlock(PopulationHydrology.Cell cell, long seed, int depth) {
        if (cell.material() == PopulationHydrology.ShoreMaterial.GRASS) {
            // Only the top layer (depth 0) is grass and deeper layers are dirt; no other branch
            // uses depth.
            return (depth == 0 ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState();
        }
        if (cell.material() == PopulationHydrology.ShoreMaterial.CLAY) {
            return Blocks.CLAY.defaultBlockState();
        }

        double patch = patch(seed, cell.x(), cell.z(), 32);
        Block material;
        // Thresholds are cumulative: wet cells get clay below 0.24, then every cell gets sand
        // below 0.53, gravel below 0.68, and rock otherwise, so a dry cell at 0.2 gets sand.
        if (cell.hasWater() && patch < 0.24D) {
            material = Blocks.CLAY;
        } else if (patch < 0.53D) {
            material = Blocks.SAND;
        } else if (patch < 0.68D) {
            material = Blocks.GRAVEL;
        } else {
            double rock = patch(seed ^ 0x4C6179657273L, cell.x(), cell.z(), 40);
            material = rock < 0.28D ? Blocks.GRANITE
                    : rock < 0.45D ? Blocks.DIORITE : rock < 0.65D ? Blocks.ANDESITE : Blocks.STONE;
        }
        return material.defaultBlockState();
    }

    /**
     * Bilinear value noise on a grid of scale-sized squares with smoothed weights; floorDiv and
     * floorMod keep negative coordinates in the right square, so x −1 at scale 32 is square −1 at
     * offset 31/32.
     */
    private static double patch(long seed, int x, int z, int scale) {
        int gx = Math.floorDiv(x, scale);
        int gz = Math.floorDiv(z, scale);
        double tx = smooth(Math.floorMod(x, scale) / (double) scale);
        double tz = smooth(Math.floorMod(z, scale) / (double) scale);
        double near = lerp(value(seed, gx, gz), value(seed, gx + 1, gz), tx);
        double far = lerp(value(seed, gx, gz + 1), value(seed, gx + 1, gz + 1), tx);
        return lerp(near, far, tz);
    }

    private static double value(long seed, int x, int z) {
        return (WoodlandGroveGeometry.seed(seed, x, 0, z, 0x53484F5245L) >>> 11)
                * 0x1.0p-53D;
    }

    /**
     * 3t² − 2t³ has zero slope at 0 and 1, so the noise shows no creases along grid lines.
     */
    private static double smooth(double t) {
        return t * t * (3.0D - 2.0D * t);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }
}
