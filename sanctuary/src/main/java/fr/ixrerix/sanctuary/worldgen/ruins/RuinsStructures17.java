/*
 * Registers the forgotten network structure type and its two room piece types when the class
 * loads. It then builds and finds network starts only in the overworld of a
 * SanctuaryChunkGenerator whose root generation is 17 or 19 to 24 and whose experimental
 * structures are on. generate stores a start only in a chunk that the generator's ruins plan lists
 * as a network start on an origin island of that generation. findNearest walks the same plan,
 * loads those chunks to the structure-starts step and reads the stored starts back. A per-thread
 * depth counter marks renderers run through placing, and isPlacing reports it.
 */
package fr.ixrerix.sanctuary.worldgen.ruins;

import com.mojang.datafixers.util.Pair;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.expansion.ExpansionChunkGenerator;
import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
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
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Registers the forgotten network structure and its pieces, and generates and
 * locates its starts from the generator's ruins plan.
 */
public final class RuinsStructures17 {
  /**
   * Registry key looked up by both generate and findNearest; its id carries no version suffix,
   * unlike the type and piece ids below.
   */
  public static final ResourceKey<Structure> KEY = ResourceKey.create(
    Registries.STRUCTURE, SanctuaryMod.id("forgotten_networks"));
  public static final StructureType<RuinsStructure17> TYPE = Registry.register(
    BuiltInRegistries.STRUCTURE_TYPE, SanctuaryMod.id("forgotten_networks_v17"),
    () -> RuinsStructure17.CODEC);
  /**
   * Saved pieces are rebuilt through these constructors, one per piece class; findNearest accepts
   * an entrance from either class.
   */
  public static final StructurePieceType PIECE = Registry.register(
    BuiltInRegistries.STRUCTURE_PIECE, SanctuaryMod.id("forgotten_room_v17"), RuinsPiece17::new);
  public static final StructurePieceType PIECE20 = Registry.register(
    BuiltInRegistries.STRUCTURE_PIECE, SanctuaryMod.id("forgotten_room_v20"), RuinsPiece20::new);
  private static final ThreadLocal<Integer> PLACEMENT_DEPTH = ThreadLocal.withInitial(() -> 0);

  private RuinsStructures17() {}

  /**
   * The body is empty; calling it forces class initialisation, which runs the three registrations
   * above.
   */
  public static void register() {}

  /**
   * Whether a renderer wrapped by {@link #placing} is running on this thread.
   * Nested calls only raise the depth count.
   */
  public static boolean isPlacing() {
    return PLACEMENT_DEPTH.get() > 0;
  }

  /**
   * The finally block restores the depth even when the renderer throws, and at the outermost level
   * it removes the entry instead of storing zero. For example, nested calls go 0 to 1 to 2; the
   * inner exit sets 1 and the outer exit removes the value, so get reads the initial 0 again.
   */
  static void placing(Runnable renderer) {
    int previous = PLACEMENT_DEPTH.get();
    PLACEMENT_DEPTH.set(previous + 1);
    try {
      renderer.run();
    } finally {
      if (previous == 0) PLACEMENT_DEPTH.remove();
      else PLACEMENT_DEPTH.set(previous);
    }
  }

  /**
   * Generates the start in a chunk that begins one of the planned networks on
   * the island's origin, unless a valid start is already present.
   */
  public static void generate(
    ExpansionChunkGenerator generator,
    RegistryAccess registries,
    ChunkGeneratorStructureState state,
    StructureManager manager,
    ChunkAccess chunk,
    StructureTemplateManager templates,
    ResourceKey<Level> level
  ) {
    // Returns early for any other dimension, when structure generation is off, for other generator
    // classes or root generations, or with experimental structures disabled; findNearest applies
    // the same gate.
    if (!Level.OVERWORLD.equals(level)
      || !manager.shouldGenerateStructures()
      || !(generator instanceof SanctuaryChunkGenerator sanctuary)
      || (generator.rootGeneration() != 17
        && generator.rootGeneration() != 19
        && generator.rootGeneration() != 20
        && generator.rootGeneration() != 21
        && generator.rootGeneration() != 22
        && generator.rootGeneration() != 23
        && generator.rootGeneration() != 24)
      || !sanctuary.experimentalStructures()) return;
    ExpansionIsland island = generator.islandForChunk(chunk.getPos().x(), chunk.getPos().z());
    if (island == null || !island.origin() || island.generation() != generator.rootGeneration()) return;
    RuinsPlan17 plan = sanctuary.ruinsPlan17();
    // The plan fixes the start chunks, so every other chunk of the island is skipped here.
    if (plan.networks().stream().noneMatch(network ->
      network.startChunkX() == chunk.getPos().x() && network.startChunkZ() == chunk.getPos().z())) return;
    Holder<Structure> holder = registries.lookupOrThrow(Registries.STRUCTURE).getOrThrow(KEY);
    Structure structure = holder.value();
    StructureStart previous = manager.getStartForStructure(structure, chunk);
    // A valid existing start is kept, so repeated calls for a chunk do not rebuild it; an invalid
    // one only passes its reference count to the new start.
    if (previous != null && previous.isValid()) return;
    RandomState random = generator.randomState(island);
    // The climate sampler comes from the island's own RandomState with caches on, so the generated
    // start sees that island's noise.
    Climate.Sampler sampler = random.createClimateSampler(
      SamplerContext.builder()
        .enableCaches().build());
    // The island seed is used as the structure seed.
    StructureStart start = structure.generate(holder, level, registries, generator,
      generator.getBiomeSource(), sampler, random, templates, island.seed(), chunk.getPos(),
      previous == null ? 0 : previous.getReferences(), chunk, structure.biomes()::contains);
    if (start.isValid()) manager.setStartForStructure(structure, start, chunk);
  }

  /**
   * Finds the nearest planned network start within the radius, using the
   * ruins plan of the active generator.
   */
  public static Pair<BlockPos, Holder<Structure>> findNearest(
    ServerLevel level,
    HolderSet<Structure> structures,
    BlockPos origin,
    int radius,
    boolean skipReferenced
  ) {
    if (!Level.OVERWORLD.equals(level.dimension())
      || !(level.getChunkSource().getGenerator() instanceof SanctuaryChunkGenerator generator)
      || (generator.rootGeneration() != 17
      && generator.rootGeneration() != 19
      && generator.rootGeneration() != 20
      && generator.rootGeneration() != 21
      && generator.rootGeneration() != 22
      && generator.rootGeneration() != 23
      && generator.rootGeneration() != 24)
      || !generator.experimentalStructures()
      || !level.structureManager().shouldGenerateStructures()) return null;
    Holder<Structure> holder = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
      .getOrThrow(KEY);
    if (!structures.contains(holder)) return null;
    ArrayList<RuinsPlan17.Network> candidates = new ArrayList<>();
    // Shifting by four turns block coordinates into chunk coordinates, negatives included.
    int originChunkX = origin.getX() >> 4;
    int originChunkZ = origin.getZ() >> 4;
    for (RuinsPlan17.Network network : generator.ruinsPlan17().networks()) {
      ExpansionIsland island = generator.islandForChunk(network.startChunkX(), network.startChunkZ());
      // Candidates need a ready origin island of the root generation and a start chunk within
      // radius chunks on each axis, a square rather than a circle; the long casts keep the
      // subtraction from overflowing.
      if (island != null && island.origin()
        && island.generation() == generator.rootGeneration()
        && island.status().equals("ready")
        && Math.abs((long) network.startChunkX() - originChunkX) <= radius
        && Math.abs((long) network.startChunkZ() - originChunkZ) <= radius) candidates.add(network);
    }
    // Sorting by squared block distance from origin to each plan locator, before any chunk is
    // loaded, makes the first valid start found the nearest by plan position.
    candidates.sort(Comparator.comparingDouble(network -> origin.distSqr(locator(network))));
    HashSet<Long> visited = new HashSet<>();
    for (RuinsPlan17.Network network : candidates) {
      // X fills the high 32 bits and Z the low 32, so networks sharing a start chunk are checked
      // once.
      long key = (((long) network.startChunkX()) << 32) ^ (network.startChunkZ() & 0xffffffffL);
      if (!visited.add(key)) continue;
      // The chunk must reach the structure-starts step before its stored start can be read; this
      // call may generate it.
      ChunkAccess chunk = level.getChunk(
        network.startChunkX(), network.startChunkZ(), ChunkStatus.STRUCTURE_STARTS, true);
      StructureStart start = level.structureManager().getStartForStructure(holder.value(), chunk);
      // With skipReferenced set, starts that can no longer be referenced are passed over and the
      // next nearest is tried.
      if (start == null || !start.isValid()
        || skipReferenced && !start.canBeReferenced()) continue;
      if (skipReferenced) level.structureManager().addReference(start);
      // The result points at the first ACCESS room of either piece class, falling back to the
      // first piece, which exists because invalid starts were skipped above.
      StructurePiece entrance = start.getPieces().stream()
        .filter(part -> part instanceof RuinsPiece17 room
          && room.room().kind() == RuinsPlan17.Kind.ACCESS
          || part instanceof RuinsPiece20 detail
          && detail.room().kind() == RuinsPlan17.Kind.ACCESS)
        .findFirst().orElse(start.getPieces().getFirst());
      return Pair.of(entrance.getLocatorPosition(), holder);
    }
    return null;
  }

  /**
   * Plan-side counterpart of the entrance choice in findNearest, used for sorting before pieces
   * exist: the first ACCESS room, else the first room, positioned through RuinsPiece17.locator.
   */
  static BlockPos locator(RuinsPlan17.Network network) {
    RuinsPlan17.Room room = network.rooms().stream()
      .filter(candidate -> candidate.kind() == RuinsPlan17.Kind.ACCESS)
      .findFirst().orElseGet(() -> network.rooms().getFirst());
    return RuinsPiece17.locator(room);
  }
}
