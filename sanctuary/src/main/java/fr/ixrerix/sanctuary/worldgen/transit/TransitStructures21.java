/*
 * Defines the industrial transit structure and its two piece types, and hooks that create its
 * start in a chunk and find the nearest one for a locate query. The checks in generate and
 * findNearest are the same. The level must be the overworld, use a SanctuaryChunkGenerator with
 * root generation 21 to 24, and have structure generation on. Generation 21 also needs
 * experimental structures. Chunks are then filtered by the island's origin flag and generation,
 * and by the modules the transit plan puts in each chunk. A per-thread depth counter tells other
 * code when placement is running.
 */
package fr.ixrerix.sanctuary.worldgen.transit;

import com.mojang.datafixers.util.Pair;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.expansion.ExpansionChunkGenerator;
import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import java.util.Comparator;
import java.util.List;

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
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class TransitStructures21 {
    /**
     * generate and findNearest both look this key up with lookupOrThrow and getOrThrow, so a
     * registry without the structure makes those calls throw.
     */
    public static final ResourceKey<Structure> KEY = ResourceKey.create(
            Registries.STRUCTURE,
            SanctuaryMod.id("industrial_transit")
    );
    public static final StructureType<TransitStructure21> TYPE = Registry.register(
            BuiltInRegistries.STRUCTURE_TYPE,
            SanctuaryMod.id("industrial_transit_v21"),
            () -> TransitStructure21.CODEC
    );
    public static final StructurePieceType PIECE = Registry.register(
            BuiltInRegistries.STRUCTURE_PIECE,
            SanctuaryMod.id("industrial_transit_module_v21"),
            TransitPiece21::new
    );
    public static final StructurePieceType PIECE22 = Registry.register(
            BuiltInRegistries.STRUCTURE_PIECE,
            SanctuaryMod.id("industrial_transit_module_v22"),
            TransitPiece22::new
    );
    /**
     * A depth rather than a flag keeps nested placing calls marked until the outermost call
     * returns.
     */
    private static final ThreadLocal<Integer> PLACEMENT_DEPTH = ThreadLocal.withInitial(() -> 0);

    private TransitStructures21() {
    }

    /**
     * Empty on purpose: calling it forces class loading, which runs the registrations in the
     * static fields above.
     */
    public static void register() {
    }

    public static boolean isPlacing() {
        return PLACEMENT_DEPTH.get() > 0;
    }

    /**
     * Raises the depth, runs the action, and restores the depth in finally, even if the action
     * throws. Nested calls go 0→1→2, then the inner finally sets 1 and the outer removes the
     * entry. get() then falls back to the initial 0, so isPlacing reads false again.
     */
    static void placing(Runnable action) {
        int previous = PLACEMENT_DEPTH.get();
        PLACEMENT_DEPTH.set(previous + 1);
        try {
            action.run();
        } finally {
            if (previous == 0) {
                PLACEMENT_DEPTH.remove();
            } else {
                PLACEMENT_DEPTH.set(previous);
            }
        }
    }

    public static void generate(ExpansionChunkGenerator generator, RegistryAccess registries,
            ChunkGeneratorStructureState state, StructureManager manager, ChunkAccess chunk,
            StructureTemplateManager templates, ResourceKey<Level> level
    ) {
        // Because && binds tighter than ||, the last clause only rejects root generation 21 when
        // experimental structures are off. Generations 22 to 24 pass without that setting.
        if (!Level.OVERWORLD.equals(level)
                || !manager.shouldGenerateStructures()
                || !(generator instanceof SanctuaryChunkGenerator sanctuary)
                || generator.rootGeneration() != 21
                        && generator.rootGeneration() != 22
                        && generator.rootGeneration() != 23
                        && generator.rootGeneration() != 24
                || generator.rootGeneration() != 22
                        && generator.rootGeneration() != 23
                        && generator.rootGeneration() != 24
                        && !sanctuary.experimentalStructures()) {
            return;
        }
        // Only the origin island of a supported generation hosts a start; other islands, and
        // chunks with no island, return early.
        ExpansionIsland island = generator.islandForChunk(chunk.getPos().x(), chunk.getPos().z());
        if (island == null || !island.origin()
                || island.generation() != 21
                        && island.generation() != 22
                        && island.generation() != 23
                        && island.generation() != 24) {
            return;
        }
        // Chunks where the plan puts no module get no start.
        if (sanctuary.transitPlan21().modulesForChunk(chunk.getPos().x(), chunk.getPos().z()).isEmpty()) {
            return;
        }

        Holder<Structure> holder = registries.lookupOrThrow(Registries.STRUCTURE).getOrThrow(KEY);
        StructureStart previous = manager.getStartForStructure(holder.value(), chunk);
        // A valid start already stored stops the work. An invalid one is replaced, but its
        // reference count is passed to the new start.
        if (previous != null && previous.isValid()) {
            return;
        }

        // Noise and climate sampling use the island's RandomState, and the start uses the island's
        // seed, not the world seed.
        RandomState random = generator.randomState(island);
        Climate.Sampler sampler = random.createClimateSampler(SamplerContext.builder().enableCaches().build());
        // Root generation 24 accepts every biome; the others accept only the biomes in the
        // structure's own set.
        StructureStart start = holder.value().generate(holder, level, registries, generator,
                generator.getBiomeSource(), sampler, random, templates, island.seed(), chunk.getPos(),
                previous == null ? 0 : previous.getReferences(), chunk,
                generator.rootGeneration() == 24 ? biome -> true : holder.value().biomes()::contains);
        // Only valid starts are stored, so a chunk whose attempt fails can be tried again.
        if (start.isValid()) {
            manager.setStartForStructure(holder.value(), start, chunk);
        }
    }

    /**
     * Returns the locator position of the closest ACCESS module that has a valid start, or null.
     * radius is counted in chunks.
     */
    public static Pair<BlockPos, Holder<Structure>> findNearest(
            ServerLevel level, HolderSet<Structure> structures, BlockPos origin, int radius, boolean skipReferenced
    ) {
        if (!Level.OVERWORLD.equals(level.dimension())
                || !(level.getChunkSource().getGenerator() instanceof SanctuaryChunkGenerator generator)
                || generator.rootGeneration() != 21
                        && generator.rootGeneration() != 22
                        && generator.rootGeneration() != 23
                        && generator.rootGeneration() != 24
                || generator.rootGeneration() != 22
                        && generator.rootGeneration() != 23
                        && generator.rootGeneration() != 24
                        && !generator.experimentalStructures()
                || !level.structureManager().shouldGenerateStructures()) {
            return null;
        }
        Holder<Structure> holder = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getOrThrow(KEY);
        if (!structures.contains(holder)) {
            return null;
        }
        // origin >> 4 turns a block coordinate into a chunk coordinate. The long cast stops the
        // subtraction from overflowing. For example, block x 100 is chunk 6, so a module at chunk
        // 10 passes with radius 4. Candidates are sorted by squared block distance from origin to
        // each module's locator.
        List<TransitPlan21.Module> candidates = generator.transitPlan21().modules().stream()
                .filter(m -> m.kind() == TransitPlan21.Kind.ACCESS)
                .filter(m -> Math.abs((long) m.startChunkX() - (origin.getX() >> 4)) <= radius
                        && Math.abs((long) m.startChunkZ() - (origin.getZ() >> 4)) <= radius)
                .sorted(Comparator.comparingDouble(m -> origin.distSqr(TransitPiece21.locator(m))))
                .toList();
        for (TransitPlan21.Module module : candidates) {
            // Loading to STRUCTURE_STARTS with create set to true may run chunk generation up to
            // that status for modules not yet generated.
            ChunkAccess chunk = level.getChunk(
                    module.startChunkX(), module.startChunkZ(), ChunkStatus.STRUCTURE_STARTS, true
            );
            StructureStart start = level.structureManager().getStartForStructure(holder.value(), chunk);
            if (start == null || !start.isValid() || skipReferenced && !start.canBeReferenced()) {
                continue;
            }
            // Adding a reference counts this find, so later skipReferenced searches skip the start
            // once canBeReferenced turns false.
            if (skipReferenced) {
                level.structureManager().addReference(start);
            }
            return Pair.of(TransitPiece21.locator(module), holder);
        }
        return null;
    }
}
