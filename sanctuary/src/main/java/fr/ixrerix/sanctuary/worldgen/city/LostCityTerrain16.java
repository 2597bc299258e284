/*
 * Reads terrain for one island from the generator's base noise columns rather than from placed
 * blocks, for the underground and planner stages. All lookups share one column cache keyed by
 * packed x/z and capped at MAX_COLUMNS. Once the cap is hit, columns not yet cached read as
 * unavailable: non-solid, protected, and not exterior air. exteriorAir walks a straight line of
 * columns, so a single call can add up to 33 entries to that cache.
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

public final class LostCityTerrain16 implements LostCityUnderground16.Terrain, LostCityPlanner16.Terrain {
    /**
     * Cache cap; the map is never cleared, so this bounds all sampling done through this object.
     */
    public static final int MAX_COLUMNS = 20_096;
    private final ExpansionIsland island;
    private final NoiseBasedChunkGenerator generator;
    private final RandomState random;
    private final LevelHeightAccessor height;
    private final Predicate<BlockPos> protectedVolume;
    private final Map<Long, NoiseColumn> columns = new HashMap<>();
    private final BlockPos fluidCandidate;

    public LostCityTerrain16(ExpansionIsland island, NoiseBasedChunkGenerator generator,
                             RandomState random, LevelHeightAccessor height,
                             Predicate<BlockPos> protectedVolume) {
        this.island = island; this.generator = generator; this.random = random;
        this.height = height; this.protectedVolume = protectedVolume;
        this.fluidCandidate = ExpansionTerrain.pocketCandidate(island);
    }

    private NoiseColumn column(int x, int z) {
        if (!owns(x, z)) return null;
        // Packs x into the high word and z, masked to unsigned, into the low word; for x=1, z=-1
        // this gives 0x1_FFFF_FFFF. Without the mask, a negative z would overwrite x's bits.
        long key = ((long) x << 32) ^ (z & 0xffff_ffffL);
        NoiseColumn cached = columns.get(key);
        if (cached != null) return cached;
        if (columns.size() >= MAX_COLUMNS) return null;
        NoiseColumn column = generator.getBaseColumn(x, z, height, random);
        columns.put(key, column);
        return column;
    }

    /**
     * top is the highest non-air block at or below 383. depth counts solid, fluid-free blocks
     * below top, capped at 24. An unavailable column gives 0, 0, no land, with the last flag set.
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
     * Returns true for out-of-range y, an unavailable column, fluid, and the 5 by 5 columns around
     * the pocket candidate on non-origin volcano islands, before consulting the supplied volume.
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
     * Requires dx, dz to be one axis step and y within 1 to 379. Then, from the start column out
     * to 32 steps along that direction, every column must be on the island, obtainable, and air
     * outside the protected volume from y-3 to y+2. For x=10, dx=1, columns 10 through 42 are
     * checked.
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
