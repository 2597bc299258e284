/*
 * Picks the sediment block for a hydrology cell from smooth two-dimensional value noise seeded by
 * the world seed, so neighbouring cells get matching patches of clay, sand, gravel or stone.
 */
package fr.ixrerix.sanctuary.worldgen;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class WoodlandMaterials {

    private WoodlandMaterials() {}

    public static BlockState sedimentBlock(LayeredHydrology.Cell cell, long seed, int depth) {
        // Grass shores get grass on the top layer and dirt below. The other branches ignore depth,
        // so the whole column is one block.
        if (cell.material() == LayeredHydrology.ShoreMaterial.GRASS) {
            return (depth == 0 ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState();
        }
        double patchiness = patch(seed, cell.x(), cell.z(), 32);
        Block block;
        // Clay appears only under water. A dry cell with patchiness below 0.24 gets sand, and 0.30
        // gives sand either way.
        if (cell.hasWater() && patchiness < 0.24) {
            block = Blocks.CLAY;
        } else if (patchiness < 0.53) {
            block = Blocks.SAND;
        } else if (patchiness < 0.68) {
            block = Blocks.GRAVEL;
        } else {
            double stoneVariation = patch(seed ^ 0x4C6179657273L, cell.x(), cell.z(), 40);
            block = stoneVariation < 0.28 ? Blocks.GRANITE
                    : stoneVariation < 0.45 ? Blocks.DIORITE
                    : stoneVariation < 0.65 ? Blocks.ANDESITE
                    : Blocks.STONE;
        }
        return block.defaultBlockState();
    }

    private static double patch(long seed, int x, int z, int scale) {
        int gridX = Math.floorDiv(x, scale);
        int gridZ = Math.floorDiv(z, scale);
        // floorDiv and floorMod keep negative coordinates continuous: x -1 with scale 32 falls in
        // grid cell -1 at fraction 31/32.
        double tx = smooth(Math.floorMod(x, scale) / (double) scale);
        double tz = smooth(Math.floorMod(z, scale) / (double) scale);
        double near = lerp(value(seed, gridX, gridZ), value(seed, gridX + 1, gridZ), tx);
        double far = lerp(value(seed, gridX, gridZ + 1), value(seed, gridX + 1, gridZ + 1), tx);
        return lerp(near, far, tz);
    }

    private static double value(long seed, int x, int z) {
        // The top 53 bits of the hash multiplied by 2^-53 give a double in [0, 1).
        return (WoodlandGroveGeometry.seed(seed, x, 0, z, 0x53484F5245L) >>> 11)
                * 0x1.0p-53;
    }

    private static double smooth(double value) {
        return value * value * (3.0D - 2.0D * value);
    }

    private static double lerp(double left, double right, double amount) {
        return left + (right - left) * amount;
    }
}
