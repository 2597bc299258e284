/*
 * Registers the mineral sanctuary's structure and piece types, creates its one structure start
 * during chunk generation, and answers nearest-structure searches for it. Both generate and
 * findNearest read the MineralSanctuaryPlan23 of a SanctuaryChunkGenerator. Both accept only the
 * overworld, root generation 23 or 24, and an origin island of generation 23 or 24. The start is
 * created only in the plan's start chunk, so findNearest loads that chunk and reads the start
 * stored there. A per-thread depth counter backs isPlacing.
 */
package fr.ixrerix.sanctuary.worldgen.mineral;

import com.mojang.datafixers.util.Pair;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.expansion.ExpansionChunkGenerator;
import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import java.util.Optional;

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

/** Registration, start generation and locating for the v23 mineral sanctuary structure. */
public final class MineralSanctuaryStructures23 {
    public static final ResourceKey<Structure> KEY = ResourceKey.create(Registries.STRUCTURE, SanctuaryMod.id("mineral_sanctuary"));
    public static final StructureType<MineralSanctuaryStructure23> TYPE = Registry.register(BuiltInRegistries.STRUCTURE_TYPE, SanctuaryMod.id("mineral_sanctuary_v23"), () -> MineralSanctuaryStructure23.CODEC);
    public static final StructurePieceType PIECE = Registry.register(BuiltInRegistries.STRUCTURE_PIECE, SanctuaryMod.id("mineral_sanctuary_piece_v23"), MineralSanctuaryPiece23::new);

    private MineralSanctuaryStructures23() {}

    /**
     * Has no body; calling it triggers class initialization, which is when the TYPE and PIECE
     * registrations run.
     */
    public static void register() {}

    public static void generate(ExpansionChunkGenerator generator, RegistryAccess registries, ChunkGeneratorStructureState state, StructureManager manager, ChunkAccess chunk, StructureTemplateManager templates, ResourceKey<Level> level) {
        // Only the plan's start chunk on a v23/v24 overworld origin island gets a sanctuary start.
        if (!Level.OVERWORLD.equals(level) || !manager.shouldGenerateStructures() || !(generator instanceof SanctuaryChunkGenerator sanctuary) || (generator.rootGeneration() != 23 && generator.rootGeneration() != 24) || !sanctuary.experimentalStructures()) {
            return;
        }
        // Null when the chunk lies on no island.
        ExpansionIsland island = generator.islandForChunk(chunk.getPos().x(), chunk.getPos().z());
        if (island == null || !island.origin() || (island.generation() != 23 && island.generation() != 24)) {
            return;
        }
        MineralSanctuaryPlan23 plan = sanctuary.mineralSanctuary23();
        // Both coordinates must equal the plan's: with a start chunk of (3, -2), chunk (3, -1)
        // returns here.
        if (plan.isEmpty() || plan.chamber().startChunkX() != chunk.getPos().x() || plan.chamber().startChunkZ() != chunk.getPos().z()) {
            return;
        }
        Holder<Structure> holder = registries.lookupOrThrow(Registries.STRUCTURE).getOrThrow(MineralSanctuaryStructures23.KEY);
        Structure structure = holder.value();
        // A valid start already stored is kept; an invalid one is rebuilt, and its reference count
        // is carried into the new start.
        StructureStart previous = manager.getStartForStructure(structure, chunk);
        if (previous != null && previous.isValid()) {
            return;
        }
        // Random state and climate sampler are built per island; the biome test passed below
        // admits only the structure's own biome set.
        RandomState random = generator.randomState(island);
        Climate.Sampler sampler = random.createClimateSampler(SamplerContext.builder().enableCaches().build());
        // Recompute the start in its start chunk with the island's seed.
        StructureStart start = structure.generate(holder, level, registries, generator, generator.getBiomeSource(), sampler, random, templates, island.seed(), chunk.getPos(), previous == null ? 0 : previous.getReferences(), chunk, structure.biomes()::contains);
        // An invalid start is not stored, so the chunk stays without one.
        if (start.isValid()) {
            manager.setStartForStructure(structure, start, chunk);
        }
    }

    /**
     * Returns null when the search does not concern this structure or finds nothing usable. That
     * covers the wrong dimension or generator, the structure not being requested, an empty plan,
     * an island not "ready", a start chunk out of range, and no valid start or piece.
     */
    public static Pair<BlockPos, Holder<Structure>> findNearest(ServerLevel level, HolderSet<Structure> structures, BlockPos origin, int radius, boolean skipReferenced) {
        if (!Level.OVERWORLD.equals(level.dimension()) || !(level.getChunkSource().getGenerator() instanceof SanctuaryChunkGenerator generator)
                || (generator.rootGeneration() != 23 && generator.rootGeneration() != 24) || !level.structureManager().shouldGenerateStructures()) {
            return null;
        }
        Holder<Structure> holder = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getOrThrow(MineralSanctuaryStructures23.KEY);
        if (!structures.contains(holder)) {
            return null;
        }
        MineralSanctuaryPlan23 plan = generator.mineralSanctuary23();
        if (plan.isEmpty() || !generator.experimentalStructures()) {
            return null;
        }
        MineralSanctuaryPlan23.Chamber c = plan.chamber();
        ExpansionIsland island = generator.islandForChunk(c.startChunkX(), c.startChunkZ());
        if (island == null || !island.origin() || (island.generation() != 23 && island.generation() != 24) || !island.status().equals("ready")) {
            return null;
        }
        // Radius is checked per axis in chunks, so the area is a square: origin X 100 is chunk 6
        // (100 >> 4), so start chunk X 10 is 4 away and passes with radius 4. The long casts keep
        // the subtraction from overflowing int.
        if (Math.abs((long) c.startChunkX() - (origin.getX() >> 4)) > radius || Math.abs((long) c.startChunkZ() - (origin.getZ() >> 4)) > radius) {
            return null;
        }
        // Requests the chunk with creation enabled up to STRUCTURE_STARTS status, so its stored
        // start can be read even if the chunk was never loaded.
        ChunkAccess chunk = level.getChunk(c.startChunkX(), c.startChunkZ(), ChunkStatus.STRUCTURE_STARTS, true);
        StructureStart start = level.structureManager().getStartForStructure(holder.value(), chunk);
        if (start == null || !start.isValid() || (skipReferenced && !start.canBeReferenced())) {
            return null;
        }
        // Reports the locator of the first MineralSanctuaryPiece23; a start holding none gives
        // null.
        Optional<StructurePiece> piece = start.getPieces().stream().filter(p -> p instanceof MineralSanctuaryPiece23).findFirst();
        if (piece.isPresent()) {
            if (skipReferenced) {
                level.structureManager().addReference(start);
            }
            return Pair.of(piece.get().getLocatorPosition(), holder);
        }
        return null;
    }

    /**
     * Per-thread nesting depth of placing; isPlacing is true only while a placing call runs on the
     * current thread.
     */
    private static final ThreadLocal<Integer> PLACEMENT_DEPTH = ThreadLocal.withInitial(() -> 0);
    public static boolean isPlacing() { return PLACEMENT_DEPTH.get() > 0; }

    /**
     * Restores the depth even if run throws. Nested calls go 0, 1, 2; the inner call sets 1 back,
     * and the outer one removes the value rather than storing 0, so later reads see the initial 0.
     */
    static void placing(Runnable run) {
        int depth = PLACEMENT_DEPTH.get();
        PLACEMENT_DEPTH.set(depth + 1);
        try { run.run(); }
        finally {
            if (depth == 0) {
                PLACEMENT_DEPTH.remove();
            } else {
                PLACEMENT_DEPTH.set(depth);
            }
        }
    }
}
