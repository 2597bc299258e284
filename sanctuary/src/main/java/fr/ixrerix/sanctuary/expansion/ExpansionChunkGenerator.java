/*
 * Generates terrain for a world made of separate islands by handing each island's chunks to a
 * noise generator built for that island on first use and cached by its ready form. Chunks no
 * island owns get no terrain, an all-air column and the minimum height. initialize must run before
 * any island generation, because building a context needs the registries it stores. After noise
 * terrain, either ocean shaping or regular terrain shaping runs on the chunk. Structures come from
 * a fixed run of structure generators, then planned starts a subclass supplies, then the expansion
 * structures. Decoration places ores first, and ocean islands swap in their own sea level around
 * the decoration pass.
 */
package fr.ixrerix.sanctuary.expansion;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fr.ixrerix.sanctuary.worldgen.CavityMonsterRoom28;
import fr.ixrerix.sanctuary.worldgen.IslandOres28;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialStructures24;
import fr.ixrerix.sanctuary.worldgen.city.LostCityStructures;
import fr.ixrerix.sanctuary.worldgen.city.LostCityUndergroundStructures22;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritageStructures19;
import fr.ixrerix.sanctuary.worldgen.mineral.MineralSanctuaryStructures23;
import fr.ixrerix.sanctuary.worldgen.ruins.RuinsStructures17;
import fr.ixrerix.sanctuary.worldgen.transit.TransitStructures21;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class ExpansionChunkGenerator extends ChunkGenerator {
    /**
     * The codec accepts any initial_diameter from 512 to 724 and defaults to 512, but the
     * constructor then keeps only 512 or 724, so a decoded 600 passes the codec and fails in the
     * constructor.
     */
    public static final MapCodec<ExpansionChunkGenerator> CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    ExpansionBiomeSource.CODEC.fieldOf("biome_source").forGetter(ExpansionChunkGenerator::source),
                    Codec.intRange(512, 724).optionalFieldOf("initial_diameter", 512)
                            .forGetter(ExpansionChunkGenerator::initialDiameter)
            ).apply(i, ExpansionChunkGenerator::new));
    private final ExpansionBiomeSource source;
    private final int initialDiameter;
    /**
     * Stays null until initialize runs; it is volatile because chunk generation calls context from
     * worker threads that must see the value initialize wrote.
     */
    protected volatile RegistryAccess registries;
    // One noise generator and random state per island, keyed by the island's ready form
    private final Map<ExpansionIsland, Context> contexts = new ConcurrentHashMap<>();

    /**
     * Goes through the checked constructor with unified false, so only 512 and 724 are accepted
     * here.
     */
    public ExpansionChunkGenerator(ExpansionBiomeSource source, int initialDiameter) {
        this(source, initialDiameter, false);
    }

    /**
     * For example, 1024 with unified false throws, 1024 with unified true is accepted, and 600
     * throws either way.
     */
    protected ExpansionChunkGenerator(ExpansionBiomeSource source, int initialDiameter, boolean unified) {
        super(source);
        // Only the unified generator may use the 1024 diameter
        if (initialDiameter != 512 && initialDiameter != 724 && (!unified || initialDiameter != 1024)) {
            throw new IllegalArgumentException("Unsupported Sanctuary diameter");
        }
        this.source = source;
        this.initialDiameter = initialDiameter;
    }

    public ExpansionBiomeSource source() { return source; }
    public int initialDiameter() { return initialDiameter; }

    protected MapCodec<? extends ExpansionChunkGenerator> codec() { return CODEC; }

    /**
     * Stores the registries before publishing the islands, so any island the biome source reports
     * can already build its context.
     */
    public void initialize(ServerLevel level, List<ExpansionIsland> islands) {
        registries = level.registryAccess();
        source.setIslands(islands);
    }

    /**
     * Replaces only the island list; registries and cached contexts are left as they are.
     */
    public void setIslands(List<ExpansionIsland> islands) { source.setIslands(islands); }

    // Drops the cached context of an island that never made it into the biome source
    public void discardUnpublishedContext(ExpansionIsland island) {
        // Compares ready forms because the context map is keyed by ready form, so an island in
        // another state still matches its saved entry.
        ExpansionIsland key = island.ready();
        if (source.islands().stream().noneMatch(saved -> saved.ready().equals(key))) {
            contexts.remove(key);
        }
    }
    /**
     * Returns the biome unchanged; a subclass can override this to swap the biome used for
     * structures.
     */
    public Holder<Biome> structureBiome(Holder<Biome> biome) { return biome; }
    public ExpansionIsland islandAt(int x, int z) { return source.islandAt(x, z); }
    /**
     * Scans the islands in order and returns the first that owns the chunk, or null, in which case
     * callers fall back to void behaviour.
     */
    public ExpansionIsland islandForChunk(int x, int z) {
        for (ExpansionIsland island : source.islands()) if (island.ownsChunk(x, z)) return island;
        return null;
    }

    /**
     * Throws if initialize has not run. computeIfAbsent on a concurrent map lets threads that
     * reach the same island share one context instead of each building its own.
     */
    protected Context context(ExpansionIsland island) {
        if (registries == null) throw new IllegalStateException("Expansion generator used before world attachment");
        return contexts.computeIfAbsent(island.ready(), ignored -> {
            // Only an origin island of diameter 724 uses the population_10 settings; every other
            // island, origin or not, uses population_5.
            String baseKey = island.origin() && island.diameter() == 724 ? "population_10" : "population_5";
            Registry<NoiseGeneratorSettings> settingsRegistry = registries.lookupOrThrow(Registries.NOISE_SETTINGS);
            NoiseGeneratorSettings base = settingsRegistry.getValue(Identifier.fromNamespaceAndPath("sanctuary", baseKey));
            NoiseGeneratorSettings vanilla = settingsRegistry.getValue(Identifier.withDefaultNamespace("overworld"));
            // Both settings must be present in the registry, since the island settings combine the
            // base noise with the vanilla overworld material rule.
            if (base == null || vanilla == null) throw new IllegalStateException("Missing laboratory noise settings");
            NoiseRouter router = base.noiseRouter();
            // Final density is wrapped so terrain is shaped around the island
            ExpansionDensity density = new ExpansionDensity(router.finalDensity(), island);
            // Copies the base router and swaps in only the wrapped final density, so climate and
            // surface inputs stay those of the base settings.
            NoiseRouter translated = new NoiseRouter(router.temperature(), router.vegetation(), router.continents(), router.erosion(), router.depth(), router.ridges(), router.chunkSurfaceLevel(), density);
            // Uses air as the default fluid, the overworld material rule, an empty list where the
            // spawn target goes and a sea level of -64, and keeps the base noise settings, default
            // block, legacy random flag and debug functions.
            NoiseGeneratorSettings settings = new NoiseGeneratorSettings(base.noiseSettings(), base.defaultBlock(), Blocks.AIR.defaultBlockState(), translated, vanilla.materialRule(), List.of(), -64, false, Optional.empty(), base.useLegacyRandomSource(), base.debugFunctions());
            NoiseBasedChunkGenerator delegate = new NoiseBasedChunkGenerator(source, Holder.direct(settings));
            // The random state is seeded from the island's own seed, so two islands sharing
            // settings still produce different noise.
            RandomState random = RandomState.create(registries.lookupOrThrow(Registries.NOISE), island.seed(), settings);
            return new Context(delegate, random);
        });
    }

    /**
     * Runs on each generated chunk after the noise pass; ocean islands are reshaped by the ocean
     * code and all others by the regular terrain code, never both.
     */
    protected void afterTerrain(ExpansionIsland island, ChunkAccess chunk) {
        if (ExpansionOcean23.active(island)) ExpansionOcean23.apply(island, chunk); else ExpansionTerrain.apply(island, chunk);
    }
    public String journalDirectory() { return "sanctuary-expansion-v1"; }
    /**
     * Also printed as the generation number in the debug screen text.
     */
    public int rootGeneration() { return 12; }
    // Only the generation 24 Sanctuary generator carries ancient expeditions and their revision.
    public boolean ancientExpeditions() { return false; }
    public int expeditionRevision() { return 1; }
    /**
     * Both accessors build the island's context when it is missing, so they throw before
     * initialize just as context does.
     */
    public RandomState randomState(ExpansionIsland island) { return context(island).random(); }
    public NoiseBasedChunkGenerator delegate(ExpansionIsland island) { return context(island).generator(); }

    @Override
    public CompletableFuture<ChunkAccess> createBiomes(RandomState ignored, Blender blender,
                                                       StructureManager structures, ChunkAccess chunk) {
        // The random state passed in is ignored for island chunks; the island's own state is used
        // so biomes match that island's noise.
        ExpansionIsland island = islandForChunk(chunk.getPos().x(), chunk.getPos().z());
        if (island == null) return super.createBiomes(ignored, blender, structures, chunk);
        Context context = context(island);
        return context.generator().createBiomes(context.random(), blender, structures, chunk);
    }

    public CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender, RandomState ignored,
                                                       StructureManager structures, BiomeManager manager,
                                                       WorldGenRegion region, Set<Holder<Biome>> biomes) {
        // An unowned chunk is returned at once without terrain, so it stays empty.
        ExpansionIsland island = islandForChunk(chunk.getPos().x(), chunk.getPos().z());
        if (island == null) return CompletableFuture.completedFuture(chunk);
        Context context = context(island);
        return context.generator()
                .buildTerrain(chunk, blender, context.random(), structures, manager, region, biomes)
                .thenApply(generated -> {
                    afterTerrain(island, generated);
                    return generated;
                });
    }

    public void createStructures(RegistryAccess registries, ChunkGeneratorStructureState state,
                                 StructureManager structures, ChunkAccess chunk,
                                 StructureTemplateManager templates, ResourceKey<Level> dimension) {
        // Each generator gets this generator, so all of them can ask it for islands, contexts and
        // structure biomes.
        LostCityStructures.generate(this, registries, state, structures, chunk, templates, dimension);
        RuinsStructures17.generate(this, registries, state, structures, chunk, templates, dimension);
        HeritageStructures19.generate(this, registries, state, structures, chunk, templates, dimension);
        TransitStructures21.generate(this, registries, state, structures, chunk, templates, dimension);
        LostCityUndergroundStructures22.generate(this, registries, state, structures, chunk, templates, dimension);
        MineralSanctuaryStructures23.generate(this, registries, state, structures, chunk, templates, dimension);
        AerialStructures24.generate(this, registries, state, structures, chunk, templates, dimension);
        // Pre-planned starts are placed in their own chunk unless a valid start already exists there
        if (this instanceof SanctuaryChunkGenerator host
                && structures.shouldGenerateStructures() && Level.OVERWORLD.equals(dimension)
                && host.village306().start() != null) {
            StructureStart planned = host.village306().start();
            if (planned.getChunkPos().equals(chunk.getPos())) {
                StructureStart existing = structures.getStartForStructure(planned.getStructure(), chunk);
                if (existing == null || !existing.isValid()) structures.setStartForStructure(planned.getStructure(), planned, chunk);
            }
        }
        if (this instanceof SanctuaryChunkGenerator host
                && structures.shouldGenerateStructures() && Level.OVERWORLD.equals(dimension)) {
            // Each planned dry ruin start follows the same rule as the village: its own chunk
            // only, and only when no valid start for that structure exists.
            for (StructureStart planned : host.dryRuins307()) {
                if (!planned.getChunkPos().equals(chunk.getPos())) continue;
                StructureStart existing = structures.getStartForStructure(planned.getStructure(), chunk);
                if (existing != null && existing.isValid()) continue;
                structures.setStartForStructure(planned.getStructure(), planned, chunk);
            }
        }
        // Runs after the planned starts, so those starts are already recorded when it looks at the
        // chunk.
        ExpansionStructures.generate(this, registries, state, structures, chunk, templates, dimension);
    }

    public void spawnOriginalMobs(WorldGenRegion region) {
        // The island is found from the region's center chunk; an unowned center spawns nothing.
        ChunkPos pos = region.getCenter();
        ExpansionIsland island = islandForChunk(pos.x(), pos.z());
        if (island != null) context(island).generator().spawnOriginalMobs(region);
    }

    /**
     * With a minimum Y of 0 and a depth of 384, generated columns cover Y 0 to 383.
     */
    public int getGenDepth() { return 384; }
    public int getMinY() { return 0; }
    public int getSeaLevel() {
        // A sea level set for native structure placement wins, then the ocean decoration level,
        // and -64 when neither is set.
        Integer level = NativeStructurePlacement23.seaLevel();
        if (level == null) level = ExpansionOcean23.decorationSeaLevel();
        return level == null ? -64 : level;
    }

    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        // The island is looked up at the chunk's middle block, so the whole chunk is decorated as
        // part of that island.
        ExpansionIsland island = islandAt(chunk.getPos().getMiddleBlockX(), chunk.getPos().getMiddleBlockZ());
        IslandOres28.place(level, this, chunk, island);
        if (!ExpansionOcean23.active(island)) {
            super.applyBiomeDecoration(level, chunk, structures);
            CavityMonsterRoom28.decorate(level, this, chunk);
            return;
        }
        // Ocean islands decorate with their own sea level, restored afterwards
        Integer previous = ExpansionOcean23.enterDecoration(ExpansionOcean23.seaLevel(island));
        try {
            super.applyBiomeDecoration(level, chunk, structures);
            CavityMonsterRoom28.decorate(level, this, chunk);
        } finally {
            ExpansionOcean23.restoreDecoration(previous);
        }
    }
    /**
     * A fixed spawn height of 220, whatever the island.
     */
    public int getSpawnHeight(LevelHeightAccessor level) { return 220; }

    public int getBaseHeight(int x, int z, Heightmap.Types type,
                             LevelHeightAccessor level, RandomState ignored) {
        ExpansionIsland island = islandAt(x, z);
        // Outside every island the height is the minimum Y, 0.
        if (island == null) return getMinY();
        if (ExpansionOcean23.active(island)) {
            ExpansionOcean23.Column ocean = ExpansionOcean23.column(island, x, z);
            // For a water column with floor 40 and water level 62, the ocean floor types return 41
            // and every other type returns 63; land columns fall through to the delegate.
            if (ocean.water()) return (type == Heightmap.Types.OCEAN_FLOOR || type == Heightmap.Types.OCEAN_FLOOR_WG
                    ? ocean.floorY() : ocean.waterLevel()) + 1;
        }
        Context context = context(island);
        return context.generator().getBaseHeight(x, z, type, level, context.random());
    }

    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState ignored) {
        ExpansionIsland island = islandAt(x, z);
        if (island != null) {
            Context context = context(island);
            // The delegate column is built first, and water columns on ocean islands are then
            // overwritten in place.
            NoiseColumn column = context.generator().getBaseColumn(x, z, level, context.random());
            if (ExpansionOcean23.active(island)) {
                ExpansionOcean23.Column ocean = ExpansionOcean23.column(island, x, z);
                if (ocean.water()) {
                    // For bottom 0, floor 40 and water level 62, this writes stone at Y 0 to 40
                    // and water at Y 41 to 62, 41 and 22 blocks.
                    for (int y = ocean.bottomY(); y <= ocean.floorY(); y++) column.setBlock(y, Blocks.STONE.defaultBlockState());
                    for (int y = ocean.floorY() + 1; y <= ocean.waterLevel(); y++) column.setBlock(y, Blocks.WATER.defaultBlockState());
                }
            }
            return column;
        }
        // Outside every island the column is 384 air blocks starting at Y 0, matching getGenDepth
        // and getMinY.
        BlockState[] air = new BlockState[getGenDepth()];
        Arrays.fill(air, Blocks.AIR.defaultBlockState());
        return new NoiseColumn(0, air);
    }

    public void addDebugScreenInfo(List<String> text, RandomState ignored,
                                   BlockPos pos, SamplerContext context) {
        ExpansionIsland island = islandAt(pos.getX(), pos.getZ());
        // Shows the generation number followed by void, or the island's id, climate and relief.
        String prefix = "Sanctuary gen " + rootGeneration() + ": ";
        text.add(island == null ? prefix + "void"
                : prefix + island.id() + " / " + island.climate() + " / " + island.relief());
    }

    /**
     * Pairs an island's noise generator with the random state built from the same settings and
     * seed; callers always pass this random state to this generator.
     */
    public record Context(NoiseBasedChunkGenerator generator, RandomState random) {}
}
