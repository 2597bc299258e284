/*
 * Provides terrain answers for one island to the underground and planner stages, using the
 * generator's base noise columns instead of placed blocks. Every lookup shares a single cache of
 * columns keyed by packed x/z and capped at MAX_COLUMNS (24,096 here). Past that cap, any column
 * not yet cached counts as unavailable. Unavailable columns report no solid ground, full
 * protection and no exterior air. ground, solid and protectedAt each read a single column, while
 * exteriorAir probes a row of them.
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

public final class LostCityTerrain21 implements LostCityUnderground16.Terrain, LostCityPlanner16.Terrain {
    /**
     * Hard limit on cached columns; since nothing is ever removed, reaching it cuts off all
     * further sampling.
     */
    public static final int MAX_COLUMNS = 24_096;
    private final ExpansionIsland island;
    private final NoiseBasedChunkGenerator generator;
    private final RandomState random;
    private final LevelHeightAccessor height;
    private final Predicate<BlockPos> protectedVolume;
    private final Map<Long, NoiseColumn> columns = new HashMap<>();
    private final BlockPos fluidCandidate;

    public LostCityTerrain21(ExpansionIsland island, NoiseBasedChunkGenerator generator,
                             RandomState random, LevelHeightAccessor height,
                             Predicate<BlockPos> protectedVolume) {
        this.island = island; this.generator = generator; this.random = random;
        this.height = height; this.protectedVolume = protectedVolume;
        this.fluidCandidate = ExpansionTerrain.pocketCandidate(island);
    }

    private NoiseColumn column(int x, int z) {
        if (!owns(x, z)) return null;
        // Packs x into the upper 32 bits and z, masked to unsigned, into the lower 32. For x=1,
        // z=-1 this gives 0x1_FFFF_FFFF; unmasked, z's sign bits would overwrite x.
        long key = ((long) x << 32) ^ (z & 0xffff_ffffL);
        NoiseColumn cached = columns.get(key);
        if (cached != null) return cached;
        if (columns.size() >= MAX_COLUMNS) return null;
        NoiseColumn column = generator.getBaseColumn(x, z, height, random);
        columns.put(key, column);
        return column;
    }

    /**
     * Walks down from 383 over air to find top, then counts up to 24 solid, fluid-free blocks
     * below it. A run from 170 down to 161 with a gap at 160 gives top 170 and depth 10. The
     * hydrology check is reached only on the origin island with dry land, top at 168 or more and
     * depth at least 6.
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
     * Treats out-of-range y, unavailable columns, fluids and the 5 by 5 area around the pocket
     * candidate on non-origin volcano islands as protected before testing the supplied volume.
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

    /**
     * Succeeds only for a single axis step with y in 1 to 379. Each of the 33 columns from the
     * start outward, such as x=10 to 42 for dx=1, must be on the island, obtainable, and hold
     * unprotected air from y-3 to y+2.
     */
    @Override public boolean exteriorAir(int x, int y, int z, int dx, int dz) {
        if (Math.abs(dx) + Math.abs(dz) != 1 || y < 1 || y >= 380 || !owns(x, z)) return false;
        for (int d = 0; d <= 32; d++) {
            int px = x + dx * d, pz = z + dz * d;
            if (!owns(px, pz)) return false;
            NoiseColumn column = column(px, pz);
            if (column == null) return false;
            for (int yy = -3; yy < 3; yy++) {
                if (!column.getBlock(y + yy).isAir() || protectedVolume.test(new BlockPos(px, y + yy, pz))) return false;
            }
        }
        return true;
    }

    @Override public boolean owns(int x, int z) { return island.contains(x, z); }
    public int columnsUsed() { return columns.size(); }
}
