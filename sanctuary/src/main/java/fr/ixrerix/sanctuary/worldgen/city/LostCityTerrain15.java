/*
 * Answers terrain questions for one island by sampling the chunk generator's base noise columns.
 * Every query goes through column, which rejects points off the island and caches each sampled
 * column under a packed x/z key. Once MAX_COLUMNS entries are stored, no new columns are sampled.
 * From then on, ground returns a fallback, solid returns false and protectedAt returns true for
 * any column not already cached.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
import fr.ixrerix.sanctuary.expansion.ExpansionTerrain;
import fr.ixrerix.sanctuary.worldgen.PopulationHydrologyRuntime;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public final class LostCityTerrain15 implements LostCityUnderground15.Terrain, LostCityPlanner15.Terrain {
    /**
     * Entries are never removed, so once the cap is reached, every column not yet cached stays
     * unavailable for the life of this object.
     */
    public static final int MAX_COLUMNS = 20_096;
    private final ExpansionIsland island;
    private final NoiseBasedChunkGenerator generator;
    private final RandomState random;
    private final LevelHeightAccessor height;
    private final Predicate<BlockPos> protectedVolume;
    private final Map<Long, NoiseColumn> columns = new HashMap<>();
    private final BlockPos fluidCandidate;

    public LostCityTerrain15(ExpansionIsland island, NoiseBasedChunkGenerator generator,
                             RandomState random, LevelHeightAccessor height,
                             Predicate<BlockPos> protectedVolume) {
        this.island = island; this.generator = generator; this.random = random;
        this.height = height; this.protectedVolume = protectedVolume;
        this.fluidCandidate = ExpansionTerrain.pocketCandidate(island);
    }

    private NoiseColumn column(int x, int z) {
        if (!owns(x, z)) return null;
        // x fills the high 32 bits and z, masked to unsigned, fills the low 32, so each pair gets
        // its own key; for x=1, z=-1 the key is 0x1_FFFF_FFFF. Without the mask, a negative z
        // would sign-extend over x's bits.
        long key = ((long) x << 32) ^ (z & 0xffff_ffffL);
        NoiseColumn cached = columns.get(key);
        if (cached != null) return cached;
        if (columns.size() >= MAX_COLUMNS) return null;
        NoiseColumn column = generator.getBaseColumn(x, z, height, random);
        columns.put(key, column);
        return column;
    }

    /**
     * Scans down from 383 past air to the surface, then through solid, fluid-free blocks for at
     * most 24 steps to get the depth. With solid blocks from 161 to 170 and a gap at 160, top is
     * 170 and depth is 10.
     */
    @Override public LostCityPlanner.Ground ground(int x, int z) {
        NoiseColumn column = column(x, z);
        if (column == null) return new LostCityPlanner.Ground(0, 0, false, true);
        int top = 383;
        while (top > 0 && column.getBlock(top).isAir()) top--;
        int bottom = top;
        while (bottom > 0 && top - bottom < 24
               && column.getBlock(bottom).isSolid() && column.getBlock(bottom).getFluidState().isEmpty()) bottom--;
        boolean land = column.getBlock(top).isSolid()
                && column.getBlock(top).getFluidState().isEmpty();
        // The hydrology check runs only on the origin island, with top at 168 or more, dry land
        // and a depth of at least 6.
        boolean water = island.origin() && top >= 168 && land && top - bottom >= 6
                && PopulationHydrologyRuntime.protects(generator, random, new BlockPos(x, top, z), 1, 30, 12);
        return new LostCityPlanner.Ground(top, top - bottom, land, water);
    }

    @Override public boolean solid(int x, int y, int z) {
        if (y < 0 || y >= 384) return false;
        NoiseColumn column = column(x, z);
        return column != null && column.getBlock(y).isSolid() && column.getBlock(y).getFluidState().isEmpty();
    }

    /**
     * Any doubtful case counts as protected: y out of range, an unavailable column, any fluid
     * block, or, on non-origin volcano islands, the 5 by 5 columns centred on the pocket
     * candidate. Only after these checks is the supplied volume tested.
     */
    @Override public boolean protectedAt(int x, int y, int z) {
        if (y < 0 || y >= 384) return true;
        NoiseColumn column = column(x, z);
        if (column == null) return true;
        if (!column.getBlock(y).getFluidState().isEmpty()) return true;
        if (!island.origin() && island.relief().equals("volcano")
                && Math.abs(x - fluidCandidate.getX()) <= 2 && Math.abs(z - fluidCandidate.getZ()) <= 2) return true;
        return protectedVolume.test(new BlockPos(x, y, z));
    }

    @Override public boolean owns(int x, int z) { return island.contains(x, z); }
    public int columnsUsed() { return columns.size(); }
}
