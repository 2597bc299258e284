/*
 * Registers the Lost City structure type and its piece types, and offers three services outside
 * vanilla placement: a per-thread flag telling whether a city piece is placing blocks, a way to
 * build a missing structure start for a chunk, and a nearest-city search. Both generate and
 * findNearest walk the same per-island LostCityPlan districts, keyed by start chunk, that
 * LostCityStructure uses to create stubs. The locator helper gives the block position used both
 * for the stub and for sorting search candidates.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import com.mojang.datafixers.util.Pair;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.expansion.ExpansionChunkGenerator;
import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import java.util.ArrayList;
import java.util.Comparator;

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

public final class LostCityStructures {
    /**
     * Registry key used to fetch the structure holder in generate and findNearest.
     */
    public static final ResourceKey<Structure> KEY = ResourceKey.create(Registries.STRUCTURE, SanctuaryMod.id("lost_city"));
    public static final StructureType<LostCityStructure> TYPE = Registry.register(BuiltInRegistries.STRUCTURE_TYPE, SanctuaryMod.id("lost_city"), () -> LostCityStructure.CODEC);
    /**
     * The registered name is written with each saved piece and selects which tag-reading
     * constructor loads it, so names must stay stable once worlds exist.
     */
    public static final StructurePieceType PIECE = Registry.register(BuiltInRegistries.STRUCTURE_PIECE, SanctuaryMod.id("lost_city_parcel"), (StructurePieceType) LostCityPiece::new);
    public static final StructurePieceType PIECE15 = Registry.register(BuiltInRegistries.STRUCTURE_PIECE, SanctuaryMod.id("lost_city_parcel_v15"), (StructurePieceType) LostCityPiece15::new);
    public static final StructurePieceType UNDERGROUND15 = Registry.register(BuiltInRegistries.STRUCTURE_PIECE, SanctuaryMod.id("lost_city_underground_v15"), (StructurePieceType) LostCityUndergroundPiece15::new);
    public static final StructurePieceType SUPPORT15 = Registry.register(BuiltInRegistries.STRUCTURE_PIECE, SanctuaryMod.id("lost_city_support_v15"), (StructurePieceType) LostCitySupportPiece15::new);
    public static final StructurePieceType PIECE21 = Registry.register(BuiltInRegistries.STRUCTURE_PIECE, SanctuaryMod.id("lost_city_parcel_v21"), (StructurePieceType) LostCityPiece21::new);
    public static final StructurePieceType PIECE20 = Registry.register(BuiltInRegistries.STRUCTURE_PIECE, SanctuaryMod.id("lost_city_parcel_v20"), (StructurePieceType) LostCityPiece20::new);
    public static final StructurePieceType PIECE16 = Registry.register(BuiltInRegistries.STRUCTURE_PIECE, SanctuaryMod.id("lost_city_parcel_v16"), (StructurePieceType) LostCityPiece16::new);
    public static final StructurePieceType UNDERGROUND20 = Registry.register(BuiltInRegistries.STRUCTURE_PIECE, SanctuaryMod.id("lost_city_underground_v20"), (StructurePieceType) LostCityUndergroundPiece20::new);
    public static final StructurePieceType UNDERGROUND16 = Registry.register(BuiltInRegistries.STRUCTURE_PIECE, SanctuaryMod.id("lost_city_underground_v16"), (StructurePieceType) LostCityUndergroundPiece16::new);
    public static final StructurePieceType SUPPORT16 = Registry.register(BuiltInRegistries.STRUCTURE_PIECE, SanctuaryMod.id("lost_city_support_v16"), (StructurePieceType) LostCitySupportPiece16::new);
    public static final StructurePieceType FOUNDATION16 = Registry.register(BuiltInRegistries.STRUCTURE_PIECE, SanctuaryMod.id("lost_city_foundation_v16"), (StructurePieceType) LostCityFoundationPiece16::new);
    /**
     * Per-thread nesting depth of placing calls; zero means no city piece is placing on this
     * thread.
     */
    private static final ThreadLocal<Integer> PLACEMENT_DEPTH = ThreadLocal.withInitial(() -> 0);

    private LostCityStructures() {
    }

    /**
     * Empty on purpose of the language rules: calling any static method runs the static
     * initializers above, which perform every registration.
     */
    public static void register() {
    }

    public static boolean isPlacing() {
        return PLACEMENT_DEPTH.get() > 0;
    }

    /**
     * Raises the depth around the renderer and restores it in finally, even if the renderer
     * throws. Nested calls go 0 to 1 to 2 and back; the outermost call removes the thread-local
     * entry instead of storing 0, and withInitial makes later reads return 0 again.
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
     * Builds the city start for a chunk directly when the manager allows structures and the chunk
     * is a district start chunk without a valid start.
     */
    public static void generate(ExpansionChunkGenerator generator, RegistryAccess registries,
                                ChunkGeneratorStructureState state, StructureManager manager, ChunkAccess chunk, StructureTemplateManager templates, ResourceKey<Level> level) {
        if (manager.shouldGenerateStructures()
                && generator instanceof SanctuaryChunkGenerator sanctuary && ExpansionIsland.spatialGeneration(generator.rootGeneration())) {
            ExpansionIsland island = generator.islandForChunk(chunk.getPos().x(), chunk.getPos().z());
            // Same island rule as LostCityStructure: no island, or a different generation, means
            // nothing to build.
            if (island == null || island.generation() != generator.rootGeneration()) return;
            LostCityPlan plan = sanctuary.lostCityPlan(island);
            if (plan.districts().stream().noneMatch(d -> d.startChunkX() == chunk.getPos().x() && d.startChunkZ() == chunk.getPos().z()))
                return;
            Holder<Structure> holder = registries.lookupOrThrow(Registries.STRUCTURE).getOrThrow(KEY);
            Structure structure = holder.value();
            StructureStart previous = manager.getStartForStructure(structure, chunk);
            // An existing valid start is kept, so repeated calls on the same chunk never create a
            // second start.
            if (previous != null && previous.isValid()) return;
            // Random state and seed come from the island, not the world, so sampling matches that
            // island's terrain.
            RandomState random = generator.randomState(island);
            Climate.Sampler sampler = random.createClimateSampler(SamplerContext.builder().enableCaches().build());
            // A previous invalid start passes on its reference count; with none the count starts
            // at 0. The biome check accepts any biome in the structure's biome set.
            StructureStart start = structure.generate(holder, level, registries, generator, generator.getBiomeSource(), sampler, random, templates, island.seed(), chunk.getPos(), previous == null ? 0 : previous.getReferences(), chunk, structure.biomes()::contains);
            // A start is invalid when findGenerationPoint returned no stub; only valid starts are
            // stored.
            if (start.isValid()) manager.setStartForStructure(structure, start, chunk);
        }
    }

    /**
     * Returns null whenever the lost city is not applicable or nothing is found within range.
     */
    public static Pair<BlockPos, Holder<Structure>> findNearest(ServerLevel level, HolderSet<Structure> structures,
                                                                BlockPos origin, int radius, boolean skipReferenced) {
        if (!(level.getChunkSource().getGenerator() instanceof SanctuaryChunkGenerator generator)
                || !ExpansionIsland.spatialGeneration(generator.rootGeneration()) || !level.structureManager().shouldGenerateStructures())
            return null;
        Holder<Structure> holder = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getOrThrow(KEY);
        // Answers only when the requested set includes the lost city holder.
        if (!structures.contains(holder)) return null;
        ArrayList<LostCityPlan.District> candidates = new ArrayList<>();
        int originChunkX = origin.getX() >> 4;
        int originChunkZ = origin.getZ() >> 4;
        for (ExpansionIsland island : generator.source().islands()) {
            // Islands of another generation, or not in status "ready", are not searched.
            if (island.generation() != generator.rootGeneration() || !island.status().equals("ready")) continue;
            for (LostCityPlan.District district : generator.lostCityPlan(island).districts()) {
                // Range is a square in chunks; the long cast keeps the subtraction from
                // overflowing. Example: origin chunk 0 and radius 5 keep a start chunk at -5 and
                // drop one at 6.
                if (Math.abs((long) district.startChunkX() - originChunkX) <= radius
                        && Math.abs((long) district.startChunkZ() - originChunkZ) <= radius)
                    candidates.add(district);
            }
        }
        // Closest first by squared block distance from the origin to each district locator.
        candidates.sort(Comparator.comparingDouble(d -> origin.distSqr(locator(d))));
        for (LostCityPlan.District district : candidates) {
            // Loads the start chunk up to STRUCTURE_STARTS, generating it if needed, so a
            // candidate's start exists before it is read.
            ChunkAccess chunk = level.getChunk(district.startChunkX(), district.startChunkZ(), ChunkStatus.STRUCTURE_STARTS, true);
            StructureStart start = level.structureManager().getStartForStructure(holder.value(), chunk);
            if (start == null || !start.isValid() || skipReferenced && !start.canBeReferenced()) continue;
            // Recording a reference lets later skipReferenced searches pass over this start once
            // it can no longer be referenced.
            if (skipReferenced) level.structureManager().addReference(start);
            // The first piece is the foundation or a support when LostCityStructure added one,
            // otherwise the first parcel.
            return Pair.of(start.getPieces().getFirst().getLocatorPosition(), holder);
        }
        return null;
    }

    /**
     * Middle of the first parcel, one block above its surface. Example: minX 100, width 15 gives x
     * = 100 + 7 = 107. The district must have at least one parcel.
     */
    static BlockPos locator(LostCityPlan.District district) {
        LostCityPlan.Parcel parcel = district.parcels().getFirst();
        int x = parcel.width() / 2;
        int z = parcel.depth() / 2;
        return new BlockPos(parcel.minX() + x, parcel.surfaceY(x, z) + 1, parcel.minZ() + z);
    }
}
