/*
 * Holds shared block states and picks weathered variants for masonry and pavement from a seed and
 * a coordinate, so any pass over the same block picks the same variant.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Shared block states and coordinate-based weathering for city masonry and pavement. */
public final class LostCityPalette {
    public static final BlockState STONE = Blocks.STONE.defaultBlockState();
    public static final BlockState SMOOTH = Blocks.SMOOTH_STONE.defaultBlockState();
    public static final BlockState BRICK = Blocks.STONE_BRICKS.defaultBlockState();
    public static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private LostCityPalette() {}

    public static BlockState masonry(long seed, int x, int y, int z) {
        // For non-negative coordinates, integer division groups blocks into 3 by 2 by 3 cells that
        // share one roll; of 29 values, 0 to 3 give mossy, 4 to 7 cracked and the rest plain
        // bricks.
        int roll = roll(seed, x / 3, y / 2, z / 3, 29);
        if (roll < 4) return Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
        if (roll < 8) return Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
        return BRICK;
    }

    public static BlockState pavement(long seed, int x, int z) {
        // Flat 3 by 3 patches; of 31 values, 0 to 2 give andesite and only 3 gives cracked bricks.
        int roll = roll(seed, x / 3, 0, z / 3, 31);
        if (roll < 3) return Blocks.ANDESITE.defaultBlockState();
        if (roll == 3) return Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
        return STONE;
    }

    /** Coordinate-based decay: every generation pass makes the same answer for a block. */
    public static int roll(long seed, int x, int y, int z, int bound) {
        long value = seed ^ x * -7046029254386353131L ^ y * -4417276706812531889L
                ^ z * 1609587929392839161L;
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        value ^= value >>> 31;
        // The unsigned remainder stays in 0 to bound - 1 even when the mixed value is negative as
        // a signed long; bound must be positive.
        return (int) Long.remainderUnsigned(value, bound);
    }
}
