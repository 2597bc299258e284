/*
 * Lets the transit planner ask about one island's terrain before any blocks exist. It answers from
 * the base noise columns of a NoiseBasedChunkGenerator. Each column is sampled once and cached by
 * x and z. Columns outside the island, or new columns once the cache holds MAX_COLUMNS, come back
 * as unknown. Unknown columns count as not solid and protected, and have no surface.
 */
package fr.ixrerix.sanctuary.worldgen.transit;

import fr.ixrerix.sanctuary.expansion.ExpansionIsland;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public final class TransitTerrain21 implements TransitPlanner21.Terrain {
    /**
     * Once this many distinct columns are cached, any column not yet sampled is unknown, and stays
     * unknown for this instance's lifetime.
     */
    public static final int MAX_COLUMNS = 12000;

    private final ExpansionIsland island;
    private final NoiseBasedChunkGenerator generator;
    private final RandomState random;
    private final LevelHeightAccessor height;
    private final Predicate<BlockPos> protection;
    /**
     * Keyed by packed x and z. The map only grows; columnsUsed reports its size.
     */
    private final Map<Long, NoiseColumn> columns = new HashMap<>();

    public TransitTerrain21(ExpansionIsland island, NoiseBasedChunkGenerator generator, RandomState random, LevelHeightAccessor height, Predicate<BlockPos> protection) {
        this.island = island;
        this.generator = generator;
        this.random = random;
        this.height = height;
        this.protection = protection;
    }

    private NoiseColumn column(int x, int z) {
        if (!owns(x, z)) return null;
        // x goes in the high 32 bits and z in the low 32. The mask stops a negative z from
        // sign-extending over x, so x=1, z=-1 gives 0x00000001FFFFFFFF.
        long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        NoiseColumn found = columns.get(key);
        if (found != null) return found;
        if (columns.size() >= MAX_COLUMNS) return null;
        NoiseColumn result = generator.getBaseColumn(x, z, height, random);
        columns.put(key, result);
        return result;
    }

    @Override public boolean owns(int x, int z) {
        return island.contains(x, z);
    }

    @Override public boolean solid(int x, int y, int z) {
        if (y < 0 || y >= 384) return false;
        NoiseColumn column = column(x, z);
        // Solid blocks that hold a fluid, such as waterlogged blocks, do not count as solid.
        return column != null && column.getBlock(y).isSolid() && column.getBlock(y).getFluidState().isEmpty();
    }

    @Override public boolean protectedAt(int x, int y, int z) {
        // Y outside 0 to 383, unknown columns, fluid blocks and positions the protection predicate
        // matches are all protected.
        if (y < 0 || y >= 384) return true;
        NoiseColumn column = column(x, z);
        return column == null || !column.getBlock(y).getFluidState().isEmpty() || protection.test(new BlockPos(x, y, z));
    }

    @Override public int surfaceY(int x, int z) {
        NoiseColumn column = column(x, z);
        if (column == null) return -1;
        // Scans down from y 380. The first block that is not air decides the result: it is the
        // surface only if it is solid and holds no fluid, otherwise -1. Columns that are all air,
        // or unknown, also give -1.
        for (int y = 380; y >= 1; y--) {
            BlockState state = column.getBlock(y);
            if (!state.isAir()) return state.isSolid() && state.getFluidState().isEmpty() ? y : -1;
        }
        return -1;
    }

    /**
     * Returns a text reason for why a position is blocked, in the same order as the protection
     * checks: unknown column first, then fluid, then the predicate.
     */
    @Override public String obstruction(int x, int y, int z) {
        NoiseColumn sample = column(x, z);
        if (sample == null) return "unknown/unowned column";
        BlockState state = sample.getBlock(y);
        if (!state.getFluidState().isEmpty()) return "native fluid " + state;
        return protection.test(new BlockPos(x, y, z)) ? "earlier structure/hydrology mask" : "none";
    }

    public int columnsUsed() {
        return columns.size();
    }
}
