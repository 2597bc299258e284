/*
 * Turns overworld base stone inside an aerial site into ore, working only on the part of the site
 * inside the clip box. For each column, enrich finds the highest and lowest stone between y 300
 * and 399. ore() then picks a block from the site seed, the coordinate and how far down between
 * those two bounds the block sits.
 */
package fr.ixrerix.sanctuary.worldgen.aerial;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Ores are selected by a function of the absolute coordinate, not by generation order, so
 * any chunk receives the same vein geometry for the same site seed.
 */
public final class NaturalIslet307 {
    private NaturalIslet307() {}

    public static void enrich(WorldGenLevel level, AerialPlan24.Site site, BoundingBox clip) {
        for (int x = Math.max(site.minX(), clip.minX()); x <= Math.min(site.maxX(), clip.maxX()); x++) {
            for (int z = Math.max(site.minZ(), clip.minZ()); z <= Math.min(site.maxZ(), clip.maxZ()); z++) {
                int top = -1, bottom = -1;
                // Scanning downward, the first stone met sets top and bottom follows each later
                // one, so non-stone gaps may lie between them.
                for (int y = Math.min(399, site.maxY()); y >= Math.max(300, site.minY()); y--) {
                    BlockState state = level.getBlockState(new BlockPos(x, y, z));
                    if (state.is(BlockTags.BASE_STONE_OVERWORLD)) {
                        if (top < 0) top = y;
                        bottom = y;
                    }
                }
                if (top < 0) continue;
                for (int y = bottom; y <= top; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (!state.is(BlockTags.BASE_STONE_OVERWORLD)) continue;
                    // Depth is 0 at the top stone and 1 at the bottom: for top 340 and bottom 320,
                    // y 330 gives 10 / 20 = 0.5, the middle band. A lone stone block gives 0 / 1.
                    Block ore = ore(site.seed(), x, y, z, (double) (top - y) / Math.max(1, top - bottom));
                    if (ore != null) level.setBlock(pos, ore.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /**
     * Cells of 4 by 3 by 4 blocks share one noise value and therefore one roll, but the depth band
     * can still change the ore type within a cell.
     */
    static Block ore(long seed, int x, int y, int z, double depth) {
        long noise = AerialGeometry24.mix(seed ^ ((long) Math.floorDiv(x, 4) << 42)
                ^ ((long) Math.floorDiv(z, 4) << 21) ^ Math.floorDiv(y, 3));
        // floorMod keeps the roll in 0 to 99 even for negative noise; 37 of the 100 values produce
        // ore.
        int roll = Math.floorMod(noise, 100);
        if (roll >= 37) return null;
        if (depth < .27D) return roll < 15 ? Blocks.COAL_ORE : roll < 27 ? Blocks.COPPER_ORE : Blocks.IRON_ORE;
        if (depth < .60D) return roll < 13 ? Blocks.IRON_ORE : roll < 21 ? Blocks.GOLD_ORE
                : roll < 29 ? Blocks.LAPIS_ORE : Blocks.COAL_ORE;
        return roll < 10 ? Blocks.IRON_ORE : roll < 19 ? Blocks.REDSTONE_ORE
                : roll < 27 ? Blocks.GOLD_ORE : roll < 34 ? Blocks.DIAMOND_ORE : Blocks.EMERALD_ORE;
    }
}
