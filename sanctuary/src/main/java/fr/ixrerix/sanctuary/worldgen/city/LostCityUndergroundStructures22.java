/*
 * Creates and locates the underground hall structure in overworld worlds whose root generation is
 * 22, 23 or 24. During chunk generation, generate builds a structure start only in the start chunk
 * of a hall network planned by the Sanctuary generator. It seeds that start from the island owning
 * the chunk and records it in the structure manager. findNearest walks the same planned networks,
 * nearest first, and reads back the stored starts to return the closest surface access piece. The
 * locator helpers turn an access module into a block position for both the sorting and the result.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import com.mojang.datafixers.util.Pair;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.expansion.ExpansionChunkGenerator;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class LostCityUndergroundStructures22 {
  public static final ResourceKey<Structure> KEY =
      ResourceKey.create(Registries.STRUCTURE, SanctuaryMod.id("underground_hall22"));
  /**
   * The lambda is itself the StructureType, returning the hall codec; registration runs when the
   * class is first initialized.
   */
  public static final StructureType<LostCityUndergroundStructure22> TYPE =
      Registry.register(
          BuiltInRegistries.STRUCTURE_TYPE,
          SanctuaryMod.id("underground_hall_v22"),
          () -> LostCityUndergroundStructure22.CODEC
      );

  private LostCityUndergroundStructures22() {
  }

  /**
   * Has no body, but calling it triggers class initialization, which performs the TYPE
   * registration above.
   */
  public static void register() {
  }

  public static void generate(
      ExpansionChunkGenerator generator,
      RegistryAccess registries,
      ChunkGeneratorStructureState state,
      StructureManager manager,
      ChunkAccess chunk,
      StructureTemplateManager templates,
      ResourceKey<Level> level
  ) {
    // Any mismatch skips the chunk silently. Because && binds tighter than ||, the three root
    // generation tests form one condition: a generation outside 22 to 24.
    if (!Level.OVERWORLD.equals(level)
        || !manager.shouldGenerateStructures()
        || !(generator instanceof SanctuaryChunkGenerator sanctuary)
        || generator.rootGeneration() != 22
            && generator.rootGeneration() != 23
            && generator.rootGeneration() != 24) {
      return;
    }
    // A chunk outside any island (null) gets nothing, as does one whose island is not an origin
    // island of generation 22 to 24.
    var island = generator.islandForChunk(chunk.getPos().x(), chunk.getPos().z());
    if (island == null
        || !island.origin()
        || island.generation() != 22
            && island.generation() != 23
            && island.generation() != 24) {
      return;
    }
    // Only the chunk where a planned hall network starts creates the structure start.
    if (sanctuary.undergroundHall22().networks().stream()
        .noneMatch(network -> network.startChunkX() == chunk.getPos().x()
            && network.startChunkZ() == chunk.getPos().z())) {
      return;
    }
    var registry = registries.lookupOrThrow(Registries.STRUCTURE);
    var holder = registry.getOrThrow(KEY);
    var structure = holder.value();
    // A valid existing start means this chunk was already handled. An invalid previous start is
    // regenerated, keeping its reference count.
    var previous = manager.getStartForStructure(structure, chunk);
    if (previous != null && previous.isValid()) {
      return;
    }
    // Both the random state and the seed passed below come from the island, so the hall layout
    // follows that island's values.
    var random = generator.randomState(island);
    var sampler = random.createClimateSampler(SamplerContext.builder().enableCaches().build());
    var start = structure.generate(
        holder,
        level,
        registries,
        generator,
        generator.getBiomeSource(),
        sampler,
        random,
        templates,
        island.seed(),
        chunk.getPos(),
        previous == null ? 0 : previous.getReferences(),
        chunk,
        structure.biomes()::contains
    );
    // An invalid result is not stored, so a later call for the same chunk tries again.
    if (start.isValid()) {
      manager.setStartForStructure(structure, start, chunk);
    }
  }

  /**
   * Finds the nearest surface access of an already generated underground hall
   * within the given chunk radius.
   */
  public static Pair<BlockPos, Holder<Structure>> findNearest(
      ServerLevel level,
      HolderSet<Structure> structures,
      BlockPos origin,
      int searchRadius,
      boolean skipReferenced
  ) {
    // Null means no result: either the world cannot hold these halls or the requested structure
    // set does not include the hall structure.
    if (!Level.OVERWORLD.equals(level.dimension())
        || !(level.getChunkSource().getGenerator() instanceof SanctuaryChunkGenerator generator)
        || (generator.rootGeneration() != 22
            && generator.rootGeneration() != 23
            && generator.rootGeneration() != 24)
        || !level.structureManager().shouldGenerateStructures()) {
      return null;
    }
    var registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
    var holder = registry.getOrThrow(KEY);
    if (!structures.contains(holder)) {
      return null;
    }
    var candidates = new ArrayList<LostCityUnderground16.Network>();
    // Shifting by 4 turns block coordinates into chunk coordinates, flooring negatives: block -1
    // gives chunk -1.
    var originX = origin.getX() >> 4;
    var originZ = origin.getZ() >> 4;
    for (var network : generator.undergroundHall22().networks()) {
      var island = generator.islandForChunk(network.startChunkX(), network.startChunkZ());
      if (island == null
          || !island.origin()
          || island.generation() != 22
              && island.generation() != 23
              && island.generation() != 24) {
        continue;
      }
      if (!island.status().equals("ready")) {
        continue;
      }
      // The radius is a square in chunks, not a circle. The long cast keeps the subtraction from
      // overflowing. Example: with radius 2 and origin chunk (0,0), a network at (2,-2) is kept
      // and one at (3,0) is dropped.
      if (Math.abs((long) network.startChunkX() - originX) > searchRadius
          || Math.abs((long) network.startChunkZ() - originZ) > searchRadius) {
        continue;
      }
      candidates.add(network);
    }
    // Nearest planned halls first, so the search stops at the first usable start.
    candidates.sort(Comparator.comparingDouble(network -> origin.distSqr(locator(network))));
    var seen = new HashSet<Long>();
    for (var network : candidates) {
      // X goes into the high 32 bits and Z into the low 32, so networks sharing a start chunk are
      // probed once. The mask stops a negative Z from flipping the X bits.
      var key = ((long) network.startChunkX() << 32) ^ (network.startChunkZ() & 0xffffffffL);
      if (!seen.add(key)) {
        continue;
      }
      // Passing true loads or generates the chunk up to STRUCTURE_STARTS, the stage at which
      // generate stores the start.
      var start = level.structureManager().getStartForStructure(
          holder.value(),
          level.getChunk(network.startChunkX(), network.startChunkZ(), ChunkStatus.STRUCTURE_STARTS, true)
      );
      if (start == null || !start.isValid() || skipReferenced && !start.canBeReferenced()) {
        continue;
      }
      // Picks, among the stored pieces, the ACCESS hall piece whose locator is nearest to origin.
      // This can differ from the first planned access that was used for sorting.
      var access = start.getPieces().stream()
          .filter(piece -> piece instanceof LostCityUndergroundPiece20 hall
              && hall.module().kind() == LostCityUnderground16.Kind.ACCESS)
          .map(piece -> locator(((LostCityUndergroundPiece20) piece).module()))
          .min(Comparator.comparingDouble(origin::distSqr));
      if (access.isEmpty()) {
        continue;
      }
      if (skipReferenced) {
        level.structureManager().addReference(start);
      }
      return Pair.of(access.get(), holder);
    }
    return null;
  }

  /**
   * Position of the network's first surface access.
   */
  public static BlockPos locator(LostCityUnderground16.Network network) {
    // A network without an ACCESS module throws IllegalArgumentException, so such a network also
    // makes the sort in findNearest throw.
    return locator(network.modules().stream()
        .filter(module -> module.kind() == LostCityUnderground16.Kind.ACCESS)
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("Underground hall has no surface access")));
  }

  /**
   * A point one block inside the wall opposite the access's first opening, just
   * below its top.
   */
  private static BlockPos locator(LostCityUnderground16.Module access) {
    // Takes the index of the lowest set bit of the openings mask; an empty mask counts as index 0.
    // Example: openings 0b0110 gives opening 1.
    var opening = Integer.numberOfTrailingZeros(access.openings() == 0 ? 1 : access.openings());
    // Since + binds tighter than &, this adds 2 modulo 4, giving the opposite side. Example:
    // opening 1 gives 3 and opening 2 gives 0.
    var inward = opening + 2 & 3;
    // Sides 1 and 3 pull X to width - 2 or 1, and sides 2 and 0 pull Z to depth - 2 or 1; the
    // other axis stays at the middle. Example: inward 0 with width 7 gives localX 3 and localZ 1.
    var localX = inward == 1 ? access.width() - 2 : inward == 3 ? 1 : access.width() / 2;
    var localZ = inward == 2 ? access.depth() - 2 : inward == 0 ? 1 : access.depth() / 2;
    return new BlockPos(access.minX() + localX, access.maxY() - 1, access.minZ() + localZ);
  }
}
