/*
 * Answers the ruins planner's questions about solid ground, protected cells and surface height for
 * one island by sampling the generator's base noise columns, never the placed world. Every query
 * goes through column, which rejects positions outside the island and memoises one column per x
 * and z.
 */
package fr.ixrerix.sanctuary.worldgen.ruins;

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

/** Read-only terrain/fluid view of an island, sampled from cached base noise columns. */
public final class RuinsTerrain17 implements RuinsPlanner17.Terrain {
  /**
   * Once this many columns are cached, uncached ones read as absent, so solid is false,
   * protectedAt is true and surfaceY is -1.
   */
  public static final int MAX_COLUMNS = 5_000;

  private final ExpansionIsland island;
  private final NoiseBasedChunkGenerator generator;
  private final RandomState random;
  private final LevelHeightAccessor height;
  private final Predicate<BlockPos> protection;
  private final Map<Long, NoiseColumn> columns = new HashMap<>();

  public RuinsTerrain17(
    ExpansionIsland island,
    NoiseBasedChunkGenerator generator,
    RandomState random,
    LevelHeightAccessor height,
    Predicate<BlockPos> protection
  ) {
    this.island = island;
    this.generator = generator;
    this.random = random;
    this.height = height;
    this.protection = protection;
  }

  private NoiseColumn column(int x, int z) {
    if (!owns(x, z)) return null;
    long key = (((long) x) << 32) ^ (z & 0xffffffffL);
    NoiseColumn found = columns.get(key);
    if (found != null) return found;
    if (columns.size() >= MAX_COLUMNS) return null;
    NoiseColumn result = generator.getBaseColumn(x, z, height, random);
    columns.put(key, result);
    return result;
  }

  @Override
  public boolean owns(int x, int z) {
    return island.contains(x, z);
  }

  @Override
  public boolean solid(int x, int y, int z) {
    // Heights outside 0 to 383 never count as solid.
    if (y < 0 || y >= 384) return false;
    NoiseColumn column = column(x, z);
    return column != null && column.getBlock(y).isSolid()
      && column.getBlock(y).getFluidState().isEmpty();
  }

  @Override
  public boolean protectedAt(int x, int y, int z) {
    // Outside 0 to 383, a missing column, any fluid, or a position the protection predicate
    // accepts all count as protected.
    if (y < 0 || y >= 384) return true;
    NoiseColumn column = column(x, z);
    return column == null || !column.getBlock(y).getFluidState().isEmpty()
      || protection.test(new BlockPos(x, y, z));
  }

  @Override
  public int surfaceY(int x, int z) {
    NoiseColumn column = column(x, z);
    if (column == null) return -1;
    // Scans down from 380 and decides on the first non-air block: its height if it is solid and
    // has no fluid, else -1, so water over ground gives -1.
    for (int y = 380; y >= 1; y--) {
      BlockState state = column.getBlock(y);
      if (!state.isAir()) return state.isSolid() && state.getFluidState().isEmpty() ? y : -1;
    }
    return -1;
  }

  /** Number of columns cached so far. */
  public int columnsUsed() {
    return columns.size();
  }
}
