/*
 * Finds the spring, spill and lava-fall positions from the chunk's regional hydrology plan that
 * the chunk still has queued for post-processing, then finishes them. capturePending reads the
 * chunk's post-processing queues, so it only finds positions while those marks are still present.
 * finish takes the returned Pending. It clears plant or lichen decoration at each outlet and
 * schedules a fluid tick at each surviving source block. Both methods get the generator and random
 * state from the level's generation binding, and return or do nothing when there is none.
 */
package fr.ixrerix.sanctuary.worldgen;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.material.Fluids;

/** Resolves only carved spring outlets and fluid sources marked in the current target chunk. */
public final class PopulationSpringOutlets {
  /** Source and outlet coordinates marked for post-processing in one chunk. */
  public record Pending(
      List<PopulationHydrology.Position> sources,
      List<PopulationHydrology.Position> outlets) {
    /**
     * Shared result for every early return, so callers can test isEmpty instead of null.
     */
    public static final Pending EMPTY = new Pending(List.of(), List.of());

    /**
     * List.copyOf gives unmodifiable copies and throws on null lists or elements, so a Pending
     * cannot change after capture.
     */
    public Pending {
      sources = List.copyOf(sources);
      outlets = List.copyOf(outlets);
    }

    public boolean isEmpty() {
      return sources.isEmpty() && outlets.isEmpty();
    }
  }

  private PopulationSpringOutlets() {}

  /** Collects planned sources and outlets that are queued for post-processing in this chunk. */
  public static Pending capturePending(ServerLevel level, LevelChunk chunk) {
    PopulationGenerationContext.Binding binding = PopulationGenerationContext.of(level);
    if (binding == null) {
      return Pending.EMPTY;
    }
    NoiseBasedChunkGenerator noise = binding.generator();
    if (!PopulationHydrologyRuntime.capacity(noise)
        .areaExists(chunk.getPos().x(), chunk.getPos().z())) {
      return Pending.EMPTY;
    }
    // This cheap scan of the queues runs before the costly region plan is built; a chunk with
    // nothing queued never computes a plan.
    boolean requested = false;
    for (ShortList postings : chunk.getPostProcessing()) {
      if (postings != null && !postings.isEmpty()) {
        requested = true;
        break;
      }
    }
    if (!requested) {
      return Pending.EMPTY;
    }

    // The region is looked up from the chunk's minimum block corner, so the whole chunk is assumed
    // to lie in one region.
    PopulationHydrologyRuntime.RegionPlan regional = PopulationHydrologyRuntime.regionPlan(
        noise,
        binding.random(),
        PopulationHydrologyRuntime.capacity(noise).regionAt(
            chunk.getPos().getMinBlockX(),
            chunk.getPos().getMinBlockZ()));
    PopulationHydrology.Plan plan = regional.water();
    List<PopulationHydrology.Position> sources = new ArrayList<>();
    List<PopulationHydrology.Position> outlets = new ArrayList<>();
    for (PopulationHydrology.Spring spring : plan.springs()) {
      if (markedHere(chunk, spring.source())) {
        sources.add(spring.source());
      }
      if (markedHere(chunk, spring.outlet())) {
        outlets.add(spring.outlet());
      }
    }
    for (PopulationHydrology.Spill spill : plan.spills()) {
      if (markedHere(chunk, spill.source())) {
        sources.add(spill.source());
      }
      if (markedHere(chunk, spill.outlet())) {
        outlets.add(spill.outlet());
      }
    }
    // Lava falls are converted to hydrology Positions so that water and lava entries share one
    // list type; finish tells them apart later by the block actually found.
    for (PopulationLavaFlows.Fall fall : regional.lava().falls()) {
      PopulationHydrology.Position source = new PopulationHydrology.Position(
          fall.source().x(), fall.source().y(), fall.source().z());
      PopulationHydrology.Position outlet = new PopulationHydrology.Position(
          fall.outlet().x(), fall.outlet().y(), fall.outlet().z());
      if (markedHere(chunk, source)) {
        sources.add(source);
      }
      if (markedHere(chunk, outlet)) {
        outlets.add(outlet);
      }
    }
    return new Pending(sources, outlets);
  }

  /** Clears removable decoration at outlets and schedules ticks for fluid sources. */
  public static void finish(ServerLevel level, LevelChunk chunk, Pending pending) {
    if (pending.isEmpty()) {
      return;
    }
    PopulationGenerationContext.Binding binding = PopulationGenerationContext.of(level);
    if (binding == null) {
      return;
    }
    NoiseBasedChunkGenerator noise = binding.generator();
    RandomState random = binding.random();
    DensityFunction density = noise.generatorSettings().value()
        .noiseRouter().finalDensity();
    for (PopulationHydrology.Position outlet : pending.outlets()) {
      if (!owns(chunk, outlet)) {
        throw new IllegalArgumentException("An outlet belongs to another chunk: " + outlet);
      }
      PopulationHydrology.Cell modified = PopulationHydrologyRuntime.cellAt(
          noise, random, outlet.x(), outlet.y(), outlet.z());
      // Inside the carved cell, an outlet counts only above both the water and bed levels and at
      // or below carveTop. For example, with waterY 60, bedY 55 and carveTop 70, y 64 is carved,
      // while y 71 must pass the density test.
      boolean carved = modified != null
          && outlet.y() > modified.waterY()
          && outlet.y() > modified.bedY()
          && outlet.y() <= modified.carveTop();
      // Outside a carve, a final density above zero means the terrain generator would place solid
      // ground there, so the outlet is rejected with an exception.
      if (!carved && random.sampleBlockValueUncached(
          density, outlet.x(), outlet.y(), outlet.z()) > 0.0F) {
        throw new IllegalStateException("A spring outlet must already be natural air: " + outlet);
      }
      BlockPos pos = blockPos(outlet);
      BlockState current = chunk.getBlockState(pos);
      if (removableDecoration(current)) {
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
      }
    }
    for (PopulationHydrology.Position source : pending.sources()) {
      if (!owns(chunk, source)) {
        throw new IllegalArgumentException("A source belongs to another chunk: " + source);
      }
      BlockPos pos = blockPos(source);
      BlockState current = chunk.getBlockState(pos);
      // Flowing or non-fluid blocks are skipped, so only intact source blocks are woken.
      if (!current.getFluidState().isSource()) {
        continue;
      }
      // A source placed during generation does not spread until it ticks, so each one gets a tick
      // after its fluid's own delay.
      if (current.is(Blocks.WATER)) {
        level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
      } else if (current.is(Blocks.LAVA)) {
        level.scheduleTick(pos, Fluids.LAVA, Fluids.LAVA.getTickDelay(level));
      }
    }
  }

  private static boolean markedHere(LevelChunk chunk, PopulationHydrology.Position position) {
    if (!owns(chunk, position)) {
      return false;
    }
    // The queue for the section holding y is searched for the packed chunk-local offset of the
    // position.
    ShortList queue = chunk.getPostProcessing()[chunk.getSectionIndex(position.y())];
    return queue != null && queue.contains(ProtoChunk.packOffsetCoordinates(blockPos(position)));
  }

  private static boolean owns(LevelChunk chunk, PopulationHydrology.Position position) {
    // An arithmetic shift by 4 floors toward negative infinity, so x = -1 maps to chunk -1, not 0.
    return position.x() >> 4 == chunk.getPos().x()
        && position.z() >> 4 == chunk.getPos().z();
  }

  private static BlockPos blockPos(PopulationHydrology.Position position) {
    return new BlockPos(position.x(), position.y(), position.z());
  }

  private static boolean removableDecoration(BlockState state) {
    // Any block with a block entity is kept, even if it would otherwise match a tag below.
    if (state.hasBlockEntity()) {
      return false;
    }
    return state.is(Blocks.GLOW_LICHEN)
        || state.is(Blocks.VINE)
        || state.is(Blocks.MOSS_CARPET)
        || state.getBlock() instanceof VegetationBlock
        || state.is(BlockTags.LEAVES)
        || state.is(BlockTags.LOGS);
  }
}
