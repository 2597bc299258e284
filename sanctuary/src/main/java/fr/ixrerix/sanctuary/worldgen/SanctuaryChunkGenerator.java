/*
 * Plans and protects world structures: an integer generation, fixed at construction and required
 * to match the biome source, selects the codec, planners and protection checks. initialize and
 * setIslands run the planners in a set order: cities first, then for generations 22 to 24 transit
 * and the independent hall, then mineral, ruins, heritage and transit. Each step is guarded by
 * generation, the experimental and structure flags and a prepared flag, so it runs once. Later
 * planners' terrain predicates consult the protections built before them. Generation 24 restores
 * and saves these plans through a derived cache, then plans native structures.
 */
package fr.ixrerix.sanctuary.worldgen;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.expansion.ExpansionChunkGenerator;
import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
import fr.ixrerix.sanctuary.expansion.ExpansionStructures23;
import fr.ixrerix.sanctuary.loading.DerivedPlanCache;
import fr.ixrerix.sanctuary.loading.NativePlanCache;
import fr.ixrerix.sanctuary.loading.PreloadProgress;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialPlan24;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlan;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlanner;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlanner15;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlanner16;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlanner21;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlanner22;
import fr.ixrerix.sanctuary.worldgen.city.LostCityProtection15;
import fr.ixrerix.sanctuary.worldgen.city.LostCityProtection16;
import fr.ixrerix.sanctuary.worldgen.city.LostCityStructures;
import fr.ixrerix.sanctuary.worldgen.city.LostCityTerrain15;
import fr.ixrerix.sanctuary.worldgen.city.LostCityTerrain16;
import fr.ixrerix.sanctuary.worldgen.city.LostCityTerrain21;
import fr.ixrerix.sanctuary.worldgen.city.LostCityUnderground15;
import fr.ixrerix.sanctuary.worldgen.city.LostCityUnderground16;
import fr.ixrerix.sanctuary.worldgen.city.LostCityUnderground22;
import fr.ixrerix.sanctuary.worldgen.city.LostCityUnderground23;
import fr.ixrerix.sanctuary.worldgen.city.LostCityUndergroundStructures22;
import fr.ixrerix.sanctuary.worldgen.drained307.DryOcean307;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritagePlan19;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritagePlanner19;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritagePlanner23;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritageStructures19;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritageTerrain19;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritageTerrain21;
import fr.ixrerix.sanctuary.worldgen.mineral.MineralSanctuaryPlan23;
import fr.ixrerix.sanctuary.worldgen.mineral.MineralSanctuaryPlanner23;
import fr.ixrerix.sanctuary.worldgen.ruins.RuinsPlan17;
import fr.ixrerix.sanctuary.worldgen.ruins.RuinsPlanner17;
import fr.ixrerix.sanctuary.worldgen.ruins.RuinsPlanner23;
import fr.ixrerix.sanctuary.worldgen.ruins.RuinsStructures17;
import fr.ixrerix.sanctuary.worldgen.ruins.RuinsTerrain17;
import fr.ixrerix.sanctuary.worldgen.transit.TransitPlan21;
import fr.ixrerix.sanctuary.worldgen.transit.TransitPlanner21;
import fr.ixrerix.sanctuary.worldgen.transit.TransitPlanner22;
import fr.ixrerix.sanctuary.worldgen.transit.TransitPlanner29;
import fr.ixrerix.sanctuary.worldgen.transit.TransitRoute22;
import fr.ixrerix.sanctuary.worldgen.transit.TransitStructures21;
import fr.ixrerix.sanctuary.worldgen.transit.TransitTerrain21;
import fr.ixrerix.sanctuary.worldgen.underground306.Village306;
import fr.ixrerix.sanctuary.worldgen.underground306.VillagePlanner306;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Most plan fields start as EMPTY values and are replaced either by a planner or by a cache
 * restore. The volatile ones are read by the query methods below without locking.
 */
public final class SanctuaryChunkGenerator
        extends ExpansionChunkGenerator {
    /**
     * Accepts only the three island diameters that capacity() maps to FIVE, TEN and TWENTY. Any
     * other value, such as 600, fails decoding with the message below, so decoded generators only
     * carry sizes that capacity() and naturalMasses306 handle.
     */
    public static final Codec<Integer> DIAMETER_CODEC = Codec.INT.validate(value -> {
        return List.of(512, 724, 1024).contains(value) ? DataResult.success(value) : DataResult.error(() -> {
            return "Sanctuary diameter must be 512, 724 or 1024";
        });
    });
    /**
     * Codec for generation 13, which is also what the public two-argument constructor builds.
     * initial_diameter falls back to 724 when the field is absent.
     */
    public static final MapCodec<SanctuaryChunkGenerator> CODEC = RecordCodecBuilder
            .mapCodec(instance -> instance.group(SanctuaryBiomeSource.CODEC.fieldOf("biome_source")
                    .forGetter(SanctuaryChunkGenerator::source),
                    DIAMETER_CODEC.optionalFieldOf("initial_diameter", 724)
                            .forGetter(ExpansionChunkGenerator::initialDiameter)).apply(instance,
                    SanctuaryChunkGenerator::new));
    /**
     * Generations 14, 15 and 16 each pair a dedicated biome source codec with a fixed generation
     * number. They store no experimental flag, so the constructor chain passes false for it.
     */
    public static final MapCodec<SanctuaryChunkGenerator> CITY_CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance
                    .group(SanctuaryBiomeSource.CITY_CODEC.fieldOf("biome_source")
                                    .forGetter(SanctuaryChunkGenerator::source),
                            DIAMETER_CODEC.optionalFieldOf("initial_diameter", 724)
                                    .forGetter(ExpansionChunkGenerator::initialDiameter))
                    .apply(instance,
                            (source, diameter) -> new SanctuaryChunkGenerator(source, diameter, 14)));
    public static final MapCodec<SanctuaryChunkGenerator> CITY15_CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance
                    .group(SanctuaryBiomeSource.CITY15_CODEC.fieldOf("biome_source")
                                    .forGetter(SanctuaryChunkGenerator::source),
                            DIAMETER_CODEC.optionalFieldOf("initial_diameter", 724)
                                    .forGetter(ExpansionChunkGenerator::initialDiameter))
                    .apply(instance,
                            (source, diameter) -> new SanctuaryChunkGenerator(source, diameter, 15)));
    public static final MapCodec<SanctuaryChunkGenerator> CITY16_CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance
                    .group(SanctuaryBiomeSource.CITY16_CODEC.fieldOf("biome_source")
                                    .forGetter(SanctuaryChunkGenerator::source),
                            DIAMETER_CODEC.optionalFieldOf("initial_diameter", 724)
                                    .forGetter(ExpansionChunkGenerator::initialDiameter))
                    .apply(instance,
                            (source, diameter) -> new SanctuaryChunkGenerator(source, diameter, 16)));
    /**
     * From generation 17 on, experimental_structures is serialized and defaults to true when
     * missing. The constructor still clears it for any generation outside 17 and 19 to 24.
     */
    public static final MapCodec<SanctuaryChunkGenerator> RUINS17_CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance
                    .group(SanctuaryBiomeSource.RUINS17_CODEC.fieldOf("biome_source")
                                    .forGetter(SanctuaryChunkGenerator::source),
                            DIAMETER_CODEC.optionalFieldOf("initial_diameter", 724)
                                    .forGetter(ExpansionChunkGenerator::initialDiameter),
                            Codec.BOOL.optionalFieldOf("experimental_structures", true)
                                    .forGetter(SanctuaryChunkGenerator::experimentalStructures))
                    .apply(instance, (source, diameter, experimental) -> new SanctuaryChunkGenerator(
                            source, diameter, 17, experimental)));
    public static final MapCodec<SanctuaryChunkGenerator> HERITAGE19_CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance
                    .group(SanctuaryBiomeSource.HERITAGE19_CODEC.fieldOf("biome_source")
                                    .forGetter(SanctuaryChunkGenerator::source),
                            DIAMETER_CODEC.optionalFieldOf("initial_diameter", 724)
                                    .forGetter(ExpansionChunkGenerator::initialDiameter),
                            Codec.BOOL.optionalFieldOf("experimental_structures", true)
                                    .forGetter(SanctuaryChunkGenerator::experimentalStructures))
                    .apply(instance, (source, diameter, experimental) -> new SanctuaryChunkGenerator(
                            source, diameter, 19, experimental)));
    public static final MapCodec<SanctuaryChunkGenerator> ARCHITECTURE20_CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance
                    .group(SanctuaryBiomeSource.ARCHITECTURE20_CODEC.fieldOf("biome_source")
                                    .forGetter(SanctuaryChunkGenerator::source),
                            DIAMETER_CODEC.optionalFieldOf("initial_diameter", 724)
                                    .forGetter(ExpansionChunkGenerator::initialDiameter),
                            Codec.BOOL.optionalFieldOf("experimental_structures", true)
                                    .forGetter(SanctuaryChunkGenerator::experimentalStructures))
                    .apply(instance, (source, diameter, experimental) -> new SanctuaryChunkGenerator(
                            source, diameter, 20, experimental)));
    public static final MapCodec<SanctuaryChunkGenerator> NETWORK21_CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance
                    .group(SanctuaryBiomeSource.NETWORK21_CODEC.fieldOf("biome_source")
                                    .forGetter(SanctuaryChunkGenerator::source),
                            DIAMETER_CODEC.optionalFieldOf("initial_diameter", 724)
                                    .forGetter(ExpansionChunkGenerator::initialDiameter),
                            Codec.BOOL.optionalFieldOf("experimental_structures", true)
                                    .forGetter(SanctuaryChunkGenerator::experimentalStructures))
                    .apply(instance, (source, diameter, experimental) -> new SanctuaryChunkGenerator(
                            source, diameter, 21, experimental)));
    public static final MapCodec<SanctuaryChunkGenerator> SELECTIVE22_CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(SanctuaryBiomeSource.SELECTIVE22_CODEC.fieldOf("biome_source")
                                    .forGetter(SanctuaryChunkGenerator::source),
                            DIAMETER_CODEC.optionalFieldOf("initial_diameter", 724)
                                    .forGetter(ExpansionChunkGenerator::initialDiameter),
                            Codec.BOOL.optionalFieldOf("experimental_structures", true)
                                    .forGetter(SanctuaryChunkGenerator::experimentalStructures))
                    .apply(instance, (source, diameter, experimental) -> new SanctuaryChunkGenerator(
                            source, diameter, 22, experimental)));
    public static final MapCodec<SanctuaryChunkGenerator> SECRETS23_CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(SanctuaryBiomeSource.SECRETS23_CODEC.fieldOf("biome_source")
                                    .forGetter(SanctuaryChunkGenerator::source),
                            DIAMETER_CODEC.optionalFieldOf("initial_diameter", 724)
                                    .forGetter(ExpansionChunkGenerator::initialDiameter),
                            Codec.BOOL.optionalFieldOf("experimental_structures", true)
                                    .forGetter(SanctuaryChunkGenerator::experimentalStructures))
                    .apply(instance, (source, diameter, experimental) -> new SanctuaryChunkGenerator(
                            source, diameter, 23, experimental)));
    /**
     * Only generation 24 stores the expedition fields. expedition_revision is held to 1 or 2 here,
     * the same range the constructor checks again, and ancient_expeditions defaults to false.
     */
    public static final MapCodec<SanctuaryChunkGenerator> AERIAL24_CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(SanctuaryBiomeSource.AERIAL24_CODEC.fieldOf("biome_source")
                                    .forGetter(SanctuaryChunkGenerator::source),
                            DIAMETER_CODEC.optionalFieldOf("initial_diameter", 724)
                                    .forGetter(ExpansionChunkGenerator::initialDiameter),
                            Codec.BOOL.optionalFieldOf("experimental_structures", true)
                                    .forGetter(SanctuaryChunkGenerator::experimentalStructures),
                            Codec.BOOL.optionalFieldOf("ancient_expeditions", false)
                                    .forGetter(SanctuaryChunkGenerator::ancientExpeditions),
                            Codec.intRange(1, 2).optionalFieldOf("expedition_revision", 1)
                                    .forGetter(SanctuaryChunkGenerator::expeditionRevision))
                    .apply(instance, (source, diameter, experimental, expeditions, revision) ->
                            new SanctuaryChunkGenerator(source, diameter, 24, experimental,
                                    expeditions, revision)));
    /**
     * Replaced only through setAerialPlan24. It is read by intersectsExperimentalStructures and
     * protectsCityDecoration only when generation is 24.
     */
    private volatile AerialPlan24 aerialPlan24 = AerialPlan24.EMPTY;
    private volatile MineralSanctuaryPlan23 mineralSanctuary23 = MineralSanctuaryPlan23.EMPTY;
    /**
     * Prepared flags like this one record that a planner has already run or that a cache restore
     * supplied its plan. The matching prepare method then returns early on every later call from
     * initialize, setIslands or prepareAerialSampling24.
     */
    private boolean mineralPrepared23;
    private final boolean experimentalStructures;
    private final boolean ancientExpeditions;
    private final int expeditionRevision;
    private volatile RuinsPlan17 ruinsPlan17 = RuinsPlan17.EMPTY;
    private boolean ruinsPrepared;
    private volatile HeritagePlan19 heritagePlan19 = HeritagePlan19.EMPTY;
    private boolean heritagePrepared;
    /**
     * Per-island city data is keyed by cityIdentity rather than by the island as passed, so the
     * same island seen with another status or reuse token finds the same entry.
     * discardUnpublishedContext removes an island's entries from all these maps together.
     */
    private final Map<ExpansionIsland, LostCityPlanner21.Result> cityPlacements21 =
            new ConcurrentHashMap<>();
    private volatile TransitPlan21 transitPlan21 = TransitPlan21.EMPTY;
    private boolean transitPrepared;
    /**
     * Independent hall plan for generations 22 to 24. Its LostCityProtection16 form is kept in the
     * next field because protectsCore22 and the construction checks query that form.
     */
    private volatile LostCityUnderground16.Plan undergroundHall22 =
            new LostCityUnderground16.Plan(List.of(), 0);
    private volatile LostCityProtection16 undergroundHallProtection22 = LostCityProtection16.EMPTY;
    private boolean undergroundHallPrepared22;
    private volatile Village306.Plan village306 = Village306.Plan.EMPTY;
    private boolean villagePrepared306;
    private boolean templesPrepared002;
    private volatile List<ExpansionStructures23.Accepted> expeditionTemples002 = List.of();
    private boolean minesPrepared306;
    private boolean dryRuinsPrepared307;
    private volatile List<StructureStart> dryRuins307 = List.of();
    private volatile List<ExpansionStructures23.Accepted> starterMines306 = List.of();
    /**
     * Starts as DISABLED and is replaced by attachPlanCache. context() passes whatever value it
     * holds at that moment to the hydrology runtime.
     */
    private DerivedPlanCache planCache = DerivedPlanCache.DISABLED;
    private MinecraftServer planningServer;
    /**
     * Terrain context of the origin island, built lazily in context() and shared by every origin
     * sampler, starterContext and the aerial sampling methods. Those methods throw until it
     * exists.
     */
    private volatile ExpansionChunkGenerator.Context originContext;
    /**
     * Generation chosen by the codec or constructor. Nearly every branch in this class tests it,
     * and the constructor requires it to equal the biome source's generation.
     */
    private final int generation;
    private LevelHeightAccessor heightAccessor;
    private final Map<ExpansionIsland, LostCityPlan> cityPlans = new ConcurrentHashMap<>();
    /**
     * Immutable copy of the last published city plans, keyed by island id. Only the generation-14
     * path of protectsCityDecoration reads it.
     */
    private volatile Map<String, LostCityPlan> activeCityPlans = Map.of();
    private final Map<ExpansionIsland, LostCityUnderground15.Plan> undergroundPlans =
            new ConcurrentHashMap<>();
    private final Map<ExpansionIsland, List<LostCityPlanner15.Support>> citySupports =
            new ConcurrentHashMap<>();
    private volatile LostCityProtection15 cityProtection15 = LostCityProtection15.EMPTY;
    private final Map<ExpansionIsland, LostCityUnderground16.Plan> undergroundPlans16 =
            new ConcurrentHashMap<>();
    private final Map<ExpansionIsland, List<LostCityPlanner16.Support>> citySupports16 =
            new ConcurrentHashMap<>();
    private volatile LostCityProtection16 cityProtection16 = LostCityProtection16.EMPTY;
    private final Map<ExpansionIsland, LostCityPlanner16.Fallback> cityReservations16 =
            new ConcurrentHashMap<>();
    /**
     * Copies the level's structure-generation setting when planning starts. When false, the city,
     * ruins, heritage, transit, hall, mineral and native structure planning steps are all skipped.
     */
    private boolean cityStructuresEnabled;
    /**
     * Holds one decoration protection per chunk key, built on first query and kept for the
     * generator's lifetime. ConcurrentHashMap.computeIfAbsent applies the factory at most once per
     * key, even when several threads query the same chunk.
     */
    private final ConcurrentHashMap<Long, SanctuaryDecorationProtection> protections =
            new ConcurrentHashMap<>();
    /**
     * Counts decoration writes that were refused. LongAdder lets many threads increment cheaply,
     * and sum() gives the running total.
     */
    private final LongAdder rejectedWrites = new LongAdder();

    public AerialPlan24 aerialPlan24() {
        return this.aerialPlan24;
    }

    /**
     * Only generation 24 accepts an aerial plan. A null plan throws before the assignment, so the
     * field never holds null.
     */
    public void setAerialPlan24(AerialPlan24 plan) {
        if (this.generation != 24) {
            throw new IllegalStateException("Aerial plans require generation24");
        }
        this.aerialPlan24 = Objects.requireNonNull(plan);
    }

    /**
     * Runs the core planning sequence of initialize on a single fresh origin island built from
     * initialDiameter and the level seed. It skips the plan cache and all native village, mine,
     * temple and dry-ruin planning.
     */
    public void prepareAerialSampling24(ServerLevel level) {
        if (this.generation != 24) {
            throw new IllegalStateException("Aerial sampling requires generation24");
        }
        // The height accessor and structure flag are set before planning, because the samplers and
        // every prepare step read them.
        this.heightAccessor = level;
        this.cityStructuresEnabled = level.structureManager().shouldGenerateStructures();
        List<ExpansionIsland> root = List.of(
                ExpansionIsland.origin(this.initialDiameter(), level.getSeed(), 24));
        super.initialize(level, root);
        // Builds the shared origin terrain context before any planner asks for it.
        this.context(root.getFirst());
        this.prepareCities(root);
        // Transit and the hall run before mineral, ruins and heritage so that those planners see
        // them through protectsCore22. The second prepareTransit returns at once when the first
        // has already planned, since transitPrepared is then true.
        this.prepareTransit(root);
        this.prepareUndergroundHall22(root);
        this.prepareMineral23(root);
        this.prepareRuins(root);
        this.prepareHeritage(root);
        this.prepareTransit(root);
    }

    /**
     * Looks up the population density function for this world size and unwraps its sampler down to
     * the floating terrain that lists the natural masses. The origin context must already exist.
     */
    public List<FloatingTerrain306.Mass> naturalMasses306(ServerLevel level) {
        // Player count follows the same size mapping as capacity(): 512 gives 5, 724 gives 10 and
        // anything else 20. A 724 world therefore reads population_10.
        int players = this.initialDiameter() == 512 ? 5
                : this.initialDiameter() == 724 ? 10 : 20;
        DensityFunction field = level.registryAccess().lookupOrThrow(Registries.DENSITY_FUNCTION)
                .getOrThrow(ResourceKey.create(Registries.DENSITY_FUNCTION,
                        SanctuaryMod.id("population_" + players)))
                .value();
        DensitySampler sampler = this.originContext.random().getSampler(field);
        // A DetachedRock302 sampler wraps another one, and its input is checked instead. Only one
        // wrapping layer is removed this way.
        if (sampler instanceof DetachedRock302 detached) {
            sampler = detached.input();
        }
        if (sampler instanceof FloatingTerrain306 floating) {
            return floating.masses(SamplerContext.builder().enableCaches().build());
        }
        // Reached when the sampler, after any unwrapping, is not a FloatingTerrain306.
        throw new IllegalStateException("Missing natural upper terrain sampler");
    }

    /**
     * Returns the base noise column of the origin terrain at one block column. Both the origin
     * context and the height accessor must already be set.
     */
    public NoiseColumn aerialBaseColumn24(int x, int z) {
        ExpansionChunkGenerator.Context current = this.originContext;
        if (current == null || this.heightAccessor == null) {
            throw new IllegalStateException("Aerial sampling before world attachment");
        }
        return current.generator()
                .getBaseColumn(x, z, this.heightAccessor, current.random());
    }

    /**
     * Tells whether a ground height lies outside every hydrology cell at this column. It returns
     * false as soon as one cell spans that height, and true only after all cells were checked.
     */
    public boolean aerialDryWitness30(int x, int groundY, int z) {
        ExpansionChunkGenerator.Context current = this.originContext;
        if (current == null) {
            throw new IllegalStateException("Aerial sampling before world attachment");
        }
        for (var cell : PopulationHydrologyRuntime.cellsAt(current.generator(), current.random(),
                x, z)) {
            // A cell claims heights from its bed up to one above the higher of carve top and water
            // level. With bedY 60, carveTop 64 and waterY 66 it covers 60 to 67, so groundY 67
            // gives false and 68 passes this cell.
            if (groundY >= cell.bedY()
                    && groundY <= Math.max(cell.carveTop(), cell.waterY()) + 1) {
                return false;
            }
        }
        return true;
    }

    public MineralSanctuaryPlan23 mineralSanctuary23() {
        return this.mineralSanctuary23;
    }

    public LostCityUnderground16.Plan undergroundHall22() {
        return this.undergroundHall22;
    }

    public TransitPlan21 transitPlan21() {
        return this.transitPlan21;
    }

    /**
     * Calls lostCityPlan first so the placement is computed and stored on demand. The result is
     * null for any island without a generation 21 to 24 placement.
     */
    public LostCityPlanner21.Result cityPlacement21(ExpansionIsland island) {
        this.lostCityPlan(island);
        return this.cityPlacements21.get(cityIdentity(island));
    }

    public List<ExpansionStructures23.Accepted> expeditionTemples002() {
        return this.expeditionTemples002;
    }

    public List<StructureStart> dryRuins307() {
        return this.dryRuins307;
    }

    /**
     * Tests only the dry-ruin start bounds. protectsCityDecoration repeats this test among its
     * other checks.
     */
    public boolean protectsDryRuin307(BlockPos pos) {
        return this.dryRuins307.stream()
                .anyMatch(start -> start.getBoundingBox().isInside(pos));
    }

    public List<ExpansionStructures23.Accepted> starterMines306() {
        return this.starterMines306;
    }

    public Village306.Plan village306() {
        return this.village306;
    }

    /**
     * Must run before the origin context is built for this cache to reach the hydrology binding
     * made in context(). It also records the server that progress phases are reported to.
     */
    public void attachPlanCache(ServerLevel level) {
        this.planningServer = level.getServer();
        this.planCache = DerivedPlanCache.open(level, this);
    }

    public DerivedPlanCache planCache() {
        return this.planCache;
    }

    /**
     * Snapshots every core plan with its prepared flag. The heritage plan is copied component by
     * component into a HeritageSnapshot, which restore() turns back into a plan.
     */
    private CorePlans corePlans() {
        HeritagePlan19 h = this.heritagePlan19;
        return new CorePlans(this.transitPlan21, this.undergroundHall22, this.mineralSanctuary23,
                this.ruinsPlan17, new HeritageSnapshot(h.sites(), h.landmarks(), h.links(),
                h.segments(), h.samples(), h.columns(), h.diagnostics()), this.transitPrepared,
                this.undergroundHallPrepared22, this.mineralPrepared23, this.ruinsPrepared,
                this.heritagePrepared);
    }

    /**
     * Returns the JSON text of corePlans(), built with the cache's own serializer.
     */
    public String corePlanSignature() {
        return DerivedPlanCache.JSON.toJson(this.corePlans());
    }

    /**
     * Builds the cache key for the core plans: core- plus a hash of the island list, with each
     * island mapped through ready() before encoding.
     */
    private String coreCacheEntry(List<ExpansionIsland> islands) {
        return "core-" + DerivedPlanCache.hash(DerivedPlanCache.JSON.toJson(
                islands.stream().map(ExpansionIsland::ready).toList()));
    }

    /**
     * Loads cached core plans and, on a hit, overwrites every core field and prepared flag. It
     * returns false on a miss so the planners run instead.
     */
    private boolean restoreCorePlans(String entry) {
        try (PreloadProgress.Scope phase =
                        PreloadProgress.phase(this.planningServer, "cache_read")) {
            RestoredCore restored = this.planCache.read(entry, CorePlans.class, core -> {
                // The hall protection is not stored in CorePlans. It is rebuilt from the restored
                // hall plan with the same empty-surface construction that prepareUndergroundHall22
                // uses.
                LostCityProtection16.Builder protection = new LostCityProtection16.Builder();
                protection.add(LostCityPlan.EMPTY, core.hall());
                return new RestoredCore(core, core.heritage().restore(), protection.build());
            });
            if (restored == null) {
                return false;
            }
            CorePlans p = restored.plans();
            this.transitPlan21 = p.transit();
            this.undergroundHall22 = p.hall();
            this.undergroundHallProtection22 = restored.protection();
            this.mineralSanctuary23 = p.mineral();
            this.ruinsPlan17 = p.ruins();
            this.heritagePlan19 = restored.heritage();
            // Restoring the prepared flags is what makes the later prepare calls skip their
            // planners.
            this.transitPrepared = p.transitPrepared();
            this.undergroundHallPrepared22 = p.hallPrepared();
            this.mineralPrepared23 = p.mineralPrepared();
            this.ruinsPrepared = p.ruinsPrepared();
            this.heritagePrepared = p.heritagePrepared();
            return true;
        }
    }

    /**
     * Bundles the native village, mine, temple and dry-ruin plans with their prepared flags for
     * the native cache entry.
     */
    private NativePlanCache.Plans nativePlans() {
        return new NativePlanCache.Plans(this.village306, this.starterMines306,
                this.expeditionTemples002, this.dryRuins307, this.villagePrepared306,
                this.minesPrepared306, this.templesPrepared002, this.dryRuinsPrepared307);
    }

    /**
     * Returns the JSON text of the native snapshot, which is taken against the given level.
     */
    public String nativePlanSignature(ServerLevel level) {
        return DerivedPlanCache.JSON
                .toJson(NativePlanCache.snapshot(level, this.nativePlans()));
    }

    /**
     * Follows the same pattern as restoreCorePlans for the native structures. Here the snapshot's
     * restore receives the level.
     */
    private boolean restoreNativePlans(ServerLevel level, String entry) {
        try (PreloadProgress.Scope phase =
                        PreloadProgress.phase(this.planningServer, "cache_read")) {
            NativePlanCache.Plans p = this.planCache.read(entry, NativePlanCache.Snapshot.class,
                    v -> v.restore(level));
            if (p == null) {
                return false;
            }
            this.village306 = p.village();
            this.starterMines306 = p.mines();
            this.expeditionTemples002 = p.temples();
            this.dryRuins307 = p.ruins();
            this.villagePrepared306 = p.villagePrepared();
            this.minesPrepared306 = p.minesPrepared();
            this.templesPrepared002 = p.templesPrepared();
            this.dryRuinsPrepared307 = p.ruinsPrepared();
            return true;
        }
    }

    /**
     * Reports a named planning stage to the preload progress of the planning server.
     */
    private void stage(String phase) {
        PreloadProgress.stage(this.planningServer, phase);
    }

    /**
     * Answers from a per-chunk protection object created from the starter context on first use.
     * Positions outside heights 0 to 383, or in chunks the island capacity doesn't cover, return
     * false without creating anything.
     */
    public boolean protectsDecoration(BlockPos pos) {
        if (pos.getY() < 0 || pos.getY() >= 384
                || !this.capacity().areaExists(pos.getX() >> 4, pos.getZ() >> 4)) {
            return false;
        }
        // Shifting right by 4 divides by 16 rounding down, so x = -1 lands in chunk -1 rather than
        // 0.
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        // Pack both chunk coordinates into one cache key.
        long key = (long) cx << 32 ^ (cz & 0xFFFFFFFFL);
        // The mask stops a negative cz from sign-extending over the cx half. cx 1 with cz -1 gives
        // 0x1FFFFFFFF, distinct from cx 0 with cz -1, which gives 0xFFFFFFFF.
        return this.protections
                .computeIfAbsent(key,
                        ignored -> SanctuaryDecorationProtection.create(this.starterContext(), cx, cz))
                .protects(pos);
    }

    /**
     * Records one refused decoration write. rejectedDecorationWrites reads the running total.
     */
    public void rejectedDecorationWrite() {
        this.rejectedWrites.increment();
    }

    public long rejectedDecorationWrites() {
        return this.rejectedWrites.sum();
    }

    /**
     * Builds a generation 13 generator, the same kind CODEC decodes. DIAMETER_CODEC's check does
     * not run on this path.
     */
    public SanctuaryChunkGenerator(SanctuaryBiomeSource source, int initialDiameter) {
        this(source, initialDiameter, 13);
    }

    /**
     * Each shorter constructor fills its missing arguments with defaults: experimental false,
     * expeditions false and revision 1.
     */
    private SanctuaryChunkGenerator(SanctuaryBiomeSource source, int initialDiameter,
                                    int generation) {
        this(source, initialDiameter, generation, false);
    }

    private SanctuaryChunkGenerator(SanctuaryBiomeSource source, int initialDiameter,
                                    int generation, boolean experimental) {
        this(source, initialDiameter, generation, experimental, false);
    }

    private SanctuaryChunkGenerator(SanctuaryBiomeSource source, int initialDiameter,
                                    int generation, boolean experimental, boolean expeditions) {
        this(source, initialDiameter, generation, experimental, expeditions, 1);
    }

    /**
     * Full constructor. It rejects a revision outside 1 and 2, expeditions outside generation 24,
     * and a generation that differs from the biome source's.
     */
    private SanctuaryChunkGenerator(SanctuaryBiomeSource source, int initialDiameter,
                                    int generation, boolean experimental, boolean expeditions,
                                    int revision) {
        super(source, initialDiameter, true);
        if (revision < 1 || revision > 2) {
            throw new IllegalArgumentException("Unsupported expedition revision");
        }
        this.expeditionRevision = revision;
        // The source is given the revision only when expeditions are on; otherwise it receives 0.
        source.setExpeditionRevision(expeditions ? revision : 0);
        if (expeditions && generation != 24) {
            throw new IllegalArgumentException("Ancient expeditions require generation24");
        }
        this.ancientExpeditions = expeditions;
        // The experimental flag is forced off for any generation outside 17 and 19 to 24, such as
        // 16. Codecs and with* copies of those generations therefore carry false.
        this.experimentalStructures = (generation == 17 || generation == 19 || generation == 20
                || generation == 21 || generation == 22 || generation == 23 || generation == 24)
                && experimental;
        this.generation = generation;
        if (generation != source.generation()) {
            throw new IllegalArgumentException(
                    "Sanctuary generator and biome source versions must agree");
        }
    }

    @Override
    public SanctuaryBiomeSource source() {
        // The constructor only takes a SanctuaryBiomeSource, so this cast holds for the source
        // passed there.
        return (SanctuaryBiomeSource) super.source();
    }

    @Override
    protected MapCodec<SanctuaryChunkGenerator> codec() {
        // Picks the codec that re-encodes this generator. Generation 13, and any number without
        // its own codec, falls through to CODEC.
        return this.generation == 24 ? AERIAL24_CODEC
                : this.generation == 23 ? SECRETS23_CODEC
                : this.generation == 22 ? SELECTIVE22_CODEC
                : this.generation == 21 ? NETWORK21_CODEC
                : this.generation == 20 ? ARCHITECTURE20_CODEC
                : this.generation == 19 ? HERITAGE19_CODEC
                : this.generation == 17 ? RUINS17_CODEC
                : this.generation == 16 ? CITY16_CODEC
                : this.generation == 15 ? CITY15_CODEC
                : this.generation == 14 ? CITY_CODEC : CODEC;
    }

    @Override
    public int getGenDepth() {
        // Generation 24 reports a generation depth of 640 blocks; other generations keep the
        // superclass value.
        return this.generation == 24 ? 640 : super.getGenDepth();
    }

    /**
     * Like the other with* methods, this builds a new generator on a copy of the biome source, so
     * the constructor checks run again. For example, withAncientExpeditions(true) on a
     * generation-23 generator throws.
     */
    public SanctuaryChunkGenerator withInitialDiameter(int diameter) {
        return new SanctuaryChunkGenerator(this.source().copy(), diameter, this.generation,
                this.experimentalStructures, this.ancientExpeditions, this.expeditionRevision);
    }

    public boolean experimentalStructures() {
        return this.experimentalStructures;
    }

    public SanctuaryChunkGenerator withExperimentalStructures(boolean enabled) {
        return new SanctuaryChunkGenerator(this.source().copy(), this.initialDiameter(),
                this.generation, enabled, this.ancientExpeditions, this.expeditionRevision);
    }

    @Override
    public boolean ancientExpeditions() {
        return this.ancientExpeditions;
    }

    @Override
    public int expeditionRevision() {
        return this.expeditionRevision;
    }

    public SanctuaryChunkGenerator withExpeditionRevision(int revision) {
        return new SanctuaryChunkGenerator(this.source().copy(), this.initialDiameter(),
                this.generation, this.experimentalStructures, this.ancientExpeditions, revision);
    }

    public SanctuaryChunkGenerator withAncientExpeditions(boolean enabled) {
        return new SanctuaryChunkGenerator(this.source().copy(), this.initialDiameter(),
                this.generation, this.experimentalStructures, enabled, this.expeditionRevision);
    }

    public RuinsPlan17 ruinsPlan17() {
        return this.ruinsPlan17;
    }

    public HeritagePlan19 heritagePlan19() {
        return this.heritagePlan19;
    }

    /**
     * Tests a block box against every planned structure that construction must avoid. The village,
     * dry ruins and starter mines are checked in all generations, and they stay empty unless
     * initialize planned them for generation 24. The rest are gated by generation.
     */
    public boolean intersectsExperimentalStructures(int minX, int minY, int minZ, int maxX,
                                                    int maxY, int maxZ) {
        if (this.village306.intersects(minX, minY, minZ, maxX, maxY, maxZ)) {
            return true;
        }
        for (StructureStart ruin : this.dryRuins307) {
            if (ruin.getBoundingBox()
                    .intersects(new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ))) {
                return true;
            }
        }
        for (ExpansionStructures23.Accepted mine : this.starterMines306) {
            // Mines are tested piece by piece rather than by their overall start bounds, so boxes
            // lying only in gaps between pieces do not count.
            for (StructurePiece piece : mine.start().getPieces()) {
                if (piece.getBoundingBox()
                        .intersects(new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ))) {
                    return true;
                }
            }
        }
        if (this.generation == 24) {
            for (AerialPlan24.Site site : this.aerialPlan24.sites()) {
                // Aerial sites are widened by one block on every side. A site with minX 100 still
                // intersects a box whose maxX is 99.
                if (minX <= site.maxX() + 1 && maxX >= site.minX() - 1
                        && minZ <= site.maxZ() + 1 && maxZ >= site.minZ() - 1
                        && minY <= site.maxY() + 1 && maxY >= site.minY() - 1) {
                    return true;
                }
                if (site.waterfall()) {
                    // The waterfall claim box is compared without that one-block margin.
                    BoundingBox flow = site.waterfallClaimBounds();
                    if (minX <= flow.maxX() && maxX >= flow.minX()
                            && minZ <= flow.maxZ() && maxZ >= flow.minZ()
                            && minY <= flow.maxY() && maxY >= flow.minY()) {
                        return true;
                    }
                }
            }
        }
        // && binds tighter than ||, so each clause below is gated by its own generation list
        // before its plan is asked.
        return (this.generation == 23 || this.generation == 24)
                && this.mineralSanctuary23
                .intersectsProtection(minX, minY, minZ, maxX, maxY, maxZ) ||
                (this.generation == 17 || this.generation == 19 || this.generation == 20
                        || this.generation == 21 || this.generation == 22 || this.generation == 23
                        || this.generation == 24) && this.ruinsPlan17
                        .intersectsProtection(minX, minY, minZ, maxX, maxY, maxZ) ||
                (this.generation == 19 || this.generation == 20 || this.generation == 21
                        || this.generation == 22 || this.generation == 23 || this.generation == 24)
                        && this.heritagePlan19
                        .intersectsProtection(minX, minY, minZ, maxX, maxY, maxZ) ||
                (this.generation == 21 || this.generation == 22 || this.generation == 23
                        || this.generation == 24) && this.transitPlan21
                        .intersectsProtection(minX, minY, minZ, maxX, maxY, maxZ) ||
                (this.generation == 22 || this.generation == 23 || this.generation == 24) &&
                        this.undergroundHallProtection22.intersects(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Maps the diameter to its island capacity; any diameter other than 512, 724 or 1024 throws.
     */
    public IslandCapacity capacity() {
        IslandCapacity capacity;
        switch (this.initialDiameter()) {
            case 512 -> capacity = IslandCapacity.FIVE;
            case 724 -> capacity = IslandCapacity.TEN;
            case 1024 -> capacity = IslandCapacity.TWENTY;
            default -> throw new IllegalStateException("Unvalidated Sanctuary size");
        }
        return capacity;
    }

    /**
     * Replaces listed biomes with their default-namespace biome when structures ask for a biome;
     * any other biome is returned unchanged. A holder without a registry key throws at unwrapKey,
     * and a name missing from the biome registry throws at getOrThrow.
     */
    @Override
    public Holder<Biome> structureBiome(Holder<Biome> biome) {
        String name = biome.unwrapKey().orElseThrow().identifier().toString();
        String equivalent = switch (name) {
            case "sanctuary:population_oak_forest" -> "forest";
            case "sanctuary:population_birch_forest" -> "birch_forest";
            case "sanctuary:population_clearing" -> "plains";
            case "sanctuary:population_dry_woodland" -> "forest";
            case "sanctuary:population_rocky_heath" -> "meadow";
            case "sanctuary:population_dark_grove" -> "dark_forest";
            case "sanctuary:population_bamboo_grove" -> "bamboo_jungle";
            case "sanctuary:swamp27_caves" -> "swamp";
            case "sanctuary:population_lush_caves" -> "lush_caves";
            case "sanctuary:population_dripstone_caves" -> "dripstone_caves";
            case "sanctuary:population_sulfur_depths" -> "sulfur_caves";
            default -> null;
        };
        return equivalent == null ? biome : this.registries.lookupOrThrow(Registries.BIOME)
                .getOrThrow(ResourceKey.create(Registries.BIOME,
                        Identifier.withDefaultNamespace(equivalent)));
    }

    @Override
    public String journalDirectory() {
        // With expeditions on, revision 2 gives sanctuary-world-beta002 and revision 1 gives
        // beta001. Without expeditions the name is sanctuary-world-v plus the generation, such as
        // sanctuary-world-v24.
        return this.ancientExpeditions
                ? this.expeditionRevision == 2 ? "sanctuary-world-beta002" : "sanctuary-world-beta001"
                : "sanctuary-world-v" + this.generation;
    }

    @Override
    public int rootGeneration() {
        return this.generation;
    }

    /**
     * Full world setup: city plans, then the core plans with the cache for generation 24, then
     * native structure plans. The order lets each planner see the protections of those before it.
     */
    @Override
    public void initialize(ServerLevel level, List<ExpansionIsland> islands) {
        // Set before super.initialize and before any planner, because the samplers, prepareCities
        // and the native gates read them.
        this.heightAccessor = level;
        this.cityStructuresEnabled = level.structureManager().shouldGenerateStructures();
        super.initialize(level, islands);
        this.context(islands.getFirst());
        // Cities come first, since every later terrain predicate consults cityProtection16.
        this.prepareCities(islands);
        String cacheEntry = this.coreCacheEntry(islands);
        // Only generation 24 uses the cache. On a hit every core prepared flag becomes true, so
        // the prepare calls below return at once.
        boolean coreHit = this.generation == 24 && this.restoreCorePlans(cacheEntry);
        // For generations 22 to 24, transit and the hall are planned before mineral, ruins and
        // heritage. Generation 21 reaches only the later prepareTransit, so its transit planner
        // sees the ruins and heritage protections.
        if (this.generation == 22 || this.generation == 23 || this.generation == 24) {
            this.prepareTransit(islands);
            this.prepareUndergroundHall22(islands);
        }
        this.prepareMineral23(islands);
        this.prepareRuins(islands);
        this.prepareHeritage(islands);
        this.prepareTransit(islands);
        // Writes only after a miss, so a restored entry is not rewritten. A write failure here
        // propagates, unlike the native write below.
        if (this.generation == 24 && !coreHit) {
            try (PreloadProgress.Scope phase = PreloadProgress.phase(this.planningServer, "cache_write")) {
                this.planCache.write(cacheEntry, this.corePlans());
            }
        }
        // The native entry shares the core entry's island hash and changes only the prefix.
        String nativeEntry = cacheEntry.replace("core-", "native-");
        boolean nativeHit = this.generation == 24 && this.restoreNativePlans(level, nativeEntry);
        // The village and dry ruins need experimental structures, while starter mines need only
        // generation 24 and enabled structures.
        if (!this.villagePrepared306 && this.generation == 24 && this.cityStructuresEnabled
                && this.experimentalStructures) {
            this.stage("village");
            this.villagePrepared306 = true;
            this.village306 = VillagePlanner306.plan(level, this);
        }
        if (!this.minesPrepared306 && this.generation == 24 && this.cityStructuresEnabled) {
            this.stage("mines");
            this.minesPrepared306 = true;
            // Mines are placed from the origin island; orElseThrow fails if the list holds no
            // origin.
            this.starterMines306 = ExpansionStructures23.starterMines306(level, this,
                    islands.stream().filter(ExpansionIsland::origin).findFirst().orElseThrow());
        }
        // Temples are gated on the expedition revision rather than on generation. The constructor
        // already limits expeditions to generation 24.
        if (!this.templesPrepared002 && this.ancientExpeditions
                && this.expeditionRevision == 2 && this.cityStructuresEnabled) {
            this.stage("temples");
            this.expeditionTemples002 = ExpansionStructures23.ancientTemples002(level, this);
            this.templesPrepared002 = true;
        }
        if (!this.dryRuinsPrepared307 && this.generation == 24 && this.cityStructuresEnabled
                && this.experimentalStructures) {
            this.stage("dry_ruins");
            this.dryRuinsPrepared307 = true;
            this.dryRuins307 = DryOcean307.plan(level, this);
        }
        // A failed native cache write is only logged, and the freshly planned structures stay in
        // place.
        if (this.generation == 24 && !nativeHit) {
            try (PreloadProgress.Scope phase = PreloadProgress.phase(this.planningServer, "cache_write")) {
                this.planCache.write(nativeEntry, NativePlanCache.snapshot(level, this.nativePlans()));
            } catch (RuntimeException e) {
                SanctuaryMod.LOGGER.warn("Could not cache native plans; original structures retained", e);
            }
        }
    }

    /**
     * Repeats the planning order of initialize for a new island list, without the cache or native
     * plans. The list reaches the superclass last, after the plans for it exist.
     */
    @Override
    public void setIslands(List<ExpansionIsland> islands) {
        this.prepareCities(islands);
        if (this.generation == 22 || this.generation == 23 || this.generation == 24) {
            this.prepareTransit(islands);
            this.prepareUndergroundHall22(islands);
        }
        this.prepareMineral23(islands);
        this.prepareRuins(islands);
        this.prepareHeritage(islands);
        this.prepareTransit(islands);
        super.setIslands(islands);
    }

    /**
     * Publishes one city plan per island id to the biome source and rebuilds the combined city
     * protection for generation 15, or for 16 and later. The stage is reported even when the
     * method returns early.
     */
    private void prepareCities(List<ExpansionIsland> islands) {
        this.stage("cities");
        // Non-spatial generations leave all city state as it was.
        if (!ExpansionIsland.spatialGeneration(this.generation)) {
            return;
        }
        // With structures off, the protection and published plans are emptied, so no city is
        // protected or handed to the source.
        if (this.generation == 15 && !this.cityStructuresEnabled) {
            this.cityProtection15 = LostCityProtection15.EMPTY;
            this.activeCityPlans = Map.of();
            this.source().setCityPlans(Map.of());
            return;
        }
        if ((this.generation == 16 || this.generation == 17 || this.generation == 19
                || this.generation == 20 || this.generation == 21 || this.generation == 22
                || this.generation == 23 || this.generation == 24) && !this.cityStructuresEnabled) {
            this.cityProtection16 = LostCityProtection16.EMPTY;
            this.activeCityPlans = Map.of();
            this.source().setCityPlans(Map.of());
            return;
        }
        // The LinkedHashMap keeps the order of the island list. Each value is computed or fetched
        // through lostCityPlan's cache.
        LinkedHashMap<String, LostCityPlan> published = new LinkedHashMap<>();
        for (ExpansionIsland island : islands) {
            published.put(island.id(), this.lostCityPlan(island));
        }
        // Generation 15 protection combines each island's surface plan, its underground plan and
        // its viaduct supports.
        if (this.generation == 15) {
            LostCityProtection15.Builder protection = new LostCityProtection15.Builder();
            for (ExpansionIsland island : islands) {
                protection.add(published.get(island.id()), this.undergroundPlan(island));
                for (LostCityPlanner15.Support support : this.citySupports(island)) {
                    protection.addViaductSupport(support);
                }
            }
            this.cityProtection15 = protection.build();
        }
        // Generations 16 to 24 also add the reservation volume whenever the planner produced one.
        if (this.generation == 16 || this.generation == 17 || this.generation == 19
                || this.generation == 20 || this.generation == 21 || this.generation == 22
                || this.generation == 23 || this.generation == 24) {
            LostCityProtection16.Builder protection = new LostCityProtection16.Builder();
            for (ExpansionIsland island : islands) {
                protection.add(published.get(island.id()), this.undergroundPlan16(island));
                for (LostCityPlanner16.Support support : this.citySupports16(island)) {
                    protection.addViaductSupport(support);
                }
                LostCityPlanner16.Fallback reservation = this.cityReservation16(island);
                if (reservation != null) {
                    protection.addReservation(reservation);
                }
            }
            this.cityProtection16 = protection.build();
        }
        // activeCityPlans gets an immutable copy, while the source receives the map itself.
        this.activeCityPlans = Map.copyOf(published);
        this.source().setCityPlans(published);
    }

    /**
     * Plans ruins once on the origin island for generations 17 and 19 to 24 with experimental
     * structures on. Its predicate treats core, decoration and city protection as occupied, so
     * cities and, for generations 22 to 24, transit and the hall must be prepared first.
     */
    private void prepareRuins(List<ExpansionIsland> islands) {
        if ((this.generation != 17 && this.generation != 19 && this.generation != 20 && this.generation != 21 && this.generation != 22 && this.generation != 23 && this.generation != 24) || !this.experimentalStructures || !this.cityStructuresEnabled || this.ruinsPrepared) {
            return;
        }
        this.stage("ruins");
        ExpansionIsland root = islands.stream().filter(ExpansionIsland::origin).findFirst().orElseThrow();
        ExpansionChunkGenerator.Context terrain = this.context(root);
        RuinsTerrain17 sampled = new RuinsTerrain17(root, terrain.generator(), terrain.random(), this.heightAccessor, pos -> this.protectsCore22(pos) || this.protectsDecoration(pos) || this.cityProtection16.contains(pos.getX(), pos.getY(), pos.getZ()));
        long start = System.nanoTime();
        // Generations 23 and 24 use RuinsPlanner23; the others use RuinsPlanner17.
        RuinsPlan17 plan = this.generation == 23 || this.generation == 24 ? RuinsPlanner23.plan(root.seed(), root.centerX(), root.centerZ(), root.diameter(), sampled) : RuinsPlanner17.plan(root.seed(), root.centerX(), root.centerZ(), root.diameter(), sampled);
        this.ruinsPlan17 = plan;
        this.ruinsPrepared = true;
        // Elapsed nanoseconds are divided by 1000000 to log milliseconds.
        SanctuaryMod.LOGGER.info("Experimental ruins17 seed {}: {} networks, {} probes, {} noise columns in {} ms", root.seed(), plan.networks().size(), plan.samples(), sampled.columnsUsed(), (System.nanoTime() - start) / 1000000L);
    }

    /**
     * Plans heritage once on the origin island for generations 19 to 24. Its predicate adds ruins
     * protection, so prepareRuins must run before it.
     */
    private void prepareHeritage(List<ExpansionIsland> islands) {
        if ((this.generation != 19 && this.generation != 20 && this.generation != 21 && this.generation != 22 && this.generation != 23 && this.generation != 24) || !this.experimentalStructures || !this.cityStructuresEnabled || this.heritagePrepared) {
            return;
        }
        this.stage("heritage");
        ExpansionIsland root = islands.stream().filter(ExpansionIsland::origin).findFirst().orElseThrow();
        ExpansionChunkGenerator.Context terrain = this.context(root);
        // Generations 19 and 20 use the older terrain sampler and planner, then return here.
        if (this.generation != 21 && this.generation != 22 && this.generation != 23 && this.generation != 24) {
            HeritageTerrain19 sampled = new HeritageTerrain19(root, terrain.generator(), terrain.random(), this.heightAccessor, pos -> this.protectsCore22(pos) || this.protectsDecoration(pos) || this.cityProtection16.contains(pos.getX(), pos.getY(), pos.getZ()) || this.ruinsPlan17.protects(pos.getX(), pos.getY(), pos.getZ()));
            long start = System.nanoTime();
            // Landmarks come from the origin's city plan and from the ruins plan. The city plan is
            // EMPTY in generations 23 and 24.
            sampled.discoverLandmarks(this.lostCityPlan(root), this.ruinsPlan17);
            HeritagePlan19 plan = HeritagePlanner19.plan(root.seed(), root.centerX(), root.centerZ(), root.diameter(), sampled);
            this.heritagePlan19 = plan;
            this.heritagePrepared = true;
            SanctuaryMod.LOGGER.info("Heritage19 seed {}: {} sites, {} routes, {} segments, {} probes, {} native columns in {} ms; {}", root.seed(), plan.sites().size(), plan.links().size(), plan.segments().size(), plan.samples(), sampled.columnsUsed(), (System.nanoTime() - start) / 1000000L, plan.diagnostics());
            return;
        }
        HeritageTerrain21 sampled = new HeritageTerrain21(root, terrain.generator(), terrain.random(), this.heightAccessor, pos -> this.protectsCore22(pos) || this.protectsDecoration(pos) || this.cityProtection16.contains(pos.getX(), pos.getY(), pos.getZ()) || this.ruinsPlan17.protects(pos.getX(), pos.getY(), pos.getZ()));
        long start = System.nanoTime();
        // Uses the same landmark discovery with the newer sampler; only generation 24 calls
        // plan306.
        sampled.discoverLandmarks(this.lostCityPlan(root), this.ruinsPlan17);
        // Generation 22 plans with HeritagePlanner23 and generation 21 with HeritagePlanner19.
        HeritagePlan19 plan = this.generation == 24 ? HeritagePlanner23.plan306(root.seed(), root.centerX(), root.centerZ(), root.diameter(), sampled) : this.generation == 23 ? HeritagePlanner23.plan(root.seed(), root.centerX(), root.centerZ(), root.diameter(), sampled) : this.generation == 22 ? HeritagePlanner23.plan(root.seed(), root.centerX(), root.centerZ(), root.diameter(), sampled) : HeritagePlanner19.plan(root.seed(), root.centerX(), root.centerZ(), root.diameter(), sampled);
        this.heritagePlan19 = plan;
        this.heritagePrepared = true;
        SanctuaryMod.LOGGER.info("Heritage{} seed {}: {} sites, {} routes, {} segments, {} probes, {} native columns in {} ms; {}", this.generation, root.seed(), plan.sites().size(), plan.links().size(), plan.segments().size(), plan.samples(), sampled.columnsUsed(), (System.nanoTime() - start) / 1000000L, plan.diagnostics());
    }

    /**
     * Plans transit once for generations 22 to 24, and for 21 only with experimental structures
     * on. Its predicate consults core, decoration, city, ruins and heritage protection as they
     * stand when it runs.
     */
    private void prepareTransit(List<ExpansionIsland> islands) {
        if (this.generation != 21 && this.generation != 22 && this.generation != 23 && this.generation != 24 || this.generation == 21 && !this.experimentalStructures || !this.cityStructuresEnabled || this.transitPrepared) {
            return;
        }
        this.stage("transit");
        ExpansionIsland root = islands.stream().filter(ExpansionIsland::origin).findFirst().orElseThrow();
        ExpansionChunkGenerator.Context terrain = this.context(root);
        TransitTerrain21 sampled = new TransitTerrain21(root, terrain.generator(), terrain.random(), this.heightAccessor, pos -> this.protectsCore22(pos) || this.protectsDecoration(pos) || this.cityProtection16.contains(pos.getX(), pos.getY(), pos.getZ()) || this.ruinsPlan17.protects(pos.getX(), pos.getY(), pos.getZ()) || this.heritagePlan19.protects(pos.getX(), pos.getY(), pos.getZ()));
        long start = System.nanoTime();
        // Generation 24 uses TransitPlanner29.plan307, generations 22 and 23 use TransitPlanner22,
        // and generation 21 uses TransitPlanner21.
        this.transitPlan21 = this.generation == 24 ? TransitPlanner29.plan307(root.seed(), root.centerX(), root.centerZ(), root.diameter(), sampled) : this.generation >= 22 ? TransitPlanner22.plan(root.seed(), root.centerX(), root.centerZ(), root.diameter(), sampled) : TransitPlanner21.plan(root.seed(), root.centerX(), root.centerZ(), root.diameter(), sampled);
        int directColumns = 0;
        // When generation 22 or 23 yields an empty plan, TransitRoute22 retries with a second
        // sampler that avoids only decoration and cities. Columns from both samplers are summed
        // for the log.
        if ((this.generation == 22 || this.generation == 23) && this.transitPlan21.isEmpty()) {
            directColumns = sampled.columnsUsed();
            sampled = new TransitTerrain21(root, terrain.generator(), terrain.random(), this.heightAccessor, pos -> this.protectsDecoration(pos) || this.cityProtection16.contains(pos.getX(), pos.getY(), pos.getZ()));
            this.transitPlan21 = TransitRoute22.plan(root.seed(), root.centerX(), root.centerZ(), root.diameter(), sampled);
        }
        this.transitPrepared = true;
        SanctuaryMod.LOGGER.info("Transit{} seed {}: {} modules, {} probes, {} columns in {} ms; {}", this.generation, root.seed(), this.transitPlan21.modules().size(), this.transitPlan21.samples(), directColumns + sampled.columnsUsed(), (System.nanoTime() - start) / 1000000L, this.transitPlan21.diagnostic());
    }

    /**
     * For generations 22 to 24, core protection is transit plus the independent hall, and
     * generations 23 and 24 add the mineral sanctuary. Every other generation gets false.
     */
    private boolean protectsCore22(BlockPos pos) {
        return (this.generation == 22 || this.generation == 23 || this.generation == 24) && (this.transitPlan21.protects(pos.getX(), pos.getY(), pos.getZ()) || this.undergroundHallProtection22.contains(pos.getX(), pos.getY(), pos.getZ()) || (this.generation == 23 || this.generation == 24) && this.mineralSanctuary23.protects(pos.getX(), pos.getY(), pos.getZ()));
    }

    /**
     * Plans an independent underground hall for the origin when no city underground network there
     * already contains an expansion hall module.
     */
    private void prepareUndergroundHall22(List<ExpansionIsland> islands) {
        if ((this.generation != 22 && this.generation != 23 && this.generation != 24) || !this.cityStructuresEnabled || this.undergroundHallPrepared22) {
            return;
        }
        this.stage("hall");
        ExpansionIsland root = islands.stream().filter(ExpansionIsland::origin).findFirst().orElseThrow();
        // In generations 23 and 24, lostCityPlan returns EMPTY for the origin without storing an
        // underground plan, so this check can only skip planning in generation 22.
        if (this.undergroundPlan16(root).networks().stream().flatMap(n -> n.modules().stream()).anyMatch(m -> m.kind() == LostCityUnderground16.Kind.EXPANSION_HALL)) {
            // Marked prepared with the hall plan and its protection left empty.
            this.undergroundHallPrepared22 = true;
            return;
        }
        ExpansionChunkGenerator.Context terrain = this.context(root);
        LostCityTerrain21 sampled = new LostCityTerrain21(root, terrain.generator(), terrain.random(), this.heightAccessor, pos -> this.protectsDecoration(pos) || this.cityProtection16.contains(pos.getX(), pos.getY(), pos.getZ()) || this.protectsCore22(pos));
        long start = System.nanoTime();
        // Adapts the city sampler to the hall planner. surfaceY returns -1 for any column whose
        // ground is not dry.
        LostCityUnderground22.Terrain hallTerrain = new LostCityUnderground22.Terrain() {
            @Override
            public int surfaceY(int x, int z) {
                LostCityPlanner.Ground ground = sampled.ground(x, z);
                return ground.dry() ? ground.top() : -1;
            }

            @Override
            public boolean owns(int x, int z) {
                return sampled.owns(x, z);
            }

            @Override
            public boolean solid(int x, int y, int z) {
                return sampled.solid(x, y, z);
            }

            @Override
            public boolean protectedAt(int x, int y, int z) {
                return sampled.protectedAt(x, y, z);
            }

            @Override
            public boolean exteriorAir(int x, int y, int z, int dx, int dz) {
                return sampled.exteriorAir(x, y, z, dx, dz);
            }
        };
        // Generations 23 and 24 use LostCityUnderground23; generation 22 uses
        // LostCityUnderground22.
        this.undergroundHall22 = this.generation == 23 || this.generation == 24
                ? LostCityUnderground23.plan(root.seed(), root.centerX(), root.centerZ(), root.diameter(), hallTerrain)
                : LostCityUnderground22.plan(root.seed(), root.centerX(), root.centerZ(), root.diameter(), hallTerrain);
        // Turns the hall into a protection with an empty surface plan, the same construction
        // restoreCorePlans repeats.
        LostCityProtection16.Builder protection = new LostCityProtection16.Builder();
        protection.add(LostCityPlan.EMPTY, this.undergroundHall22);
        this.undergroundHallProtection22 = protection.build();
        this.undergroundHallPrepared22 = true;
        SanctuaryMod.LOGGER.info("Independent hall{} seed {}: {} networks, {} probes, {} columns in {} ms", this.generation, root.seed(), this.undergroundHall22.networks().size(), this.undergroundHall22.samples(), sampled.columnsUsed(), (System.nanoTime() - start) / 1000000L);
    }

    /**
     * Plans the mineral sanctuary once for generations 23 and 24 with experimental structures on.
     * It avoids decoration and core protection, which at this point covers transit and the hall.
     */
    private void prepareMineral23(List<ExpansionIsland> islands) {
        if ((this.generation != 23 && this.generation != 24) || !this.experimentalStructures || !this.cityStructuresEnabled || this.mineralPrepared23) {
            return;
        }
        this.stage("mineral");
        ExpansionIsland root = islands
                .stream()
                .filter(ExpansionIsland::origin)
                .findFirst()
                .orElseThrow();
        ExpansionChunkGenerator.Context terrain = this.context(root);
        LostCityTerrain21 sampled = new LostCityTerrain21(
                root, terrain.generator(), terrain.random(), this.heightAccessor,
                pos -> this.protectsDecoration(pos) || this.protectsCore22(pos));
        long started = System.nanoTime();
        this.mineralSanctuary23 = MineralSanctuaryPlanner23.plan30(
                root.seed(), root.centerX(), root.centerZ(), root.diameter(),
                new MineralSanctuaryPlanner23.Terrain() {
                    @Override
                    public boolean owns(int x, int z) {
                        return sampled.owns(x, z);
                    }

                    @Override
                    public int surfaceY(int x, int z) {
                        // Unlike the hall adapter, this returns the surface height whether or not
                        // the ground is dry.
                        return sampled.ground(x, z).top();
                    }

                    @Override
                    public boolean solid(int x, int y, int z) {
                        return sampled.solid(x, y, z);
                    }

                    @Override
                    public boolean protectedAt(int x, int y, int z) {
                        return sampled.protectedAt(x, y, z);
                    }
                });
        this.mineralPrepared23 = true;
        SanctuaryMod.LOGGER.info(
                "Mineral sanctuary23 seed {}: accepted={}, columns={}, {} ms; {}",
                root.seed(), !this.mineralSanctuary23.isEmpty(), sampled.columnsUsed(),
                (System.nanoTime() - started) / 1_000_000L,
                this.mineralSanctuary23.diagnostic());
    }

    /**
     * Normalizes an island to its ready() form with an empty reuse token, so lookups for the same
     * island in another status or with a token share one key. An island already ready with no
     * token is returned as is.
     */
    private static ExpansionIsland cityIdentity(ExpansionIsland island) {
        ExpansionIsland ready = island.status().equals("ready") ? island : island.ready();
        return ready.reuseToken().isEmpty() ? ready : ready.withReuseToken("");
    }

    @Override
    public void discardUnpublishedContext(ExpansionIsland island) {
        super.discardUnpublishedContext(island);
        ExpansionIsland key = cityIdentity(island);
        if (this.source().islands().stream()
                .noneMatch(saved -> cityIdentity(saved).equals(key))) {
            this.cityPlans.remove(key);
            this.cityPlacements21.remove(key);
            this.undergroundPlans.remove(key);
            this.undergroundPlans16.remove(key);
            this.citySupports.remove(key);
            this.citySupports16.remove(key);
            this.cityReservations16.remove(key);
            super.discardUnpublishedContext(key);
        }
    }

    /**
     * Returns the surface city plan for an island, computing it once per identity. That
     * computation also fills the placement, support, reservation and underground maps, which is
     * why the other getters call this method first.
     */
    public LostCityPlan lostCityPlan(ExpansionIsland island) {
        // In generations 23 and 24 the origin gets no city.
        if ((this.generation == 23 || this.generation == 24) && island.origin()) {
            return LostCityPlan.EMPTY;
        }
        // Only origins and lost_city islands built for this same generation get a plan. Every
        // other island gets EMPTY without anything being cached.
        if (!ExpansionIsland.spatialGeneration(this.generation)
                || island.generation() != this.generation
                || !island.origin() && !island.climate().equals("lost_city")) {
            return LostCityPlan.EMPTY;
        }
        return this.cityPlans.computeIfAbsent(cityIdentity(island), ignored -> {
            long start = System.nanoTime();
            ExpansionChunkGenerator.Context terrain = this.context(island);
            if (this.generation == 21 || this.generation == 22 || this.generation == 23
                    || this.generation == 24) {
                // Decoration protection is consulted only on the origin island.
                LostCityTerrain21 sampled = new LostCityTerrain21(island, terrain.generator(),
                        terrain.random(), this.heightAccessor,
                        pos -> island.origin() && this.protectsDecoration(pos));
                // Generations 22 to 24 use LostCityPlanner22; generation 21 uses
                // LostCityPlanner21.
                LostCityPlanner21.Result placement = this.generation >= 22
                        ? LostCityPlanner22.plan(island.seed(), island.centerX(), island.centerZ(),
                        island.diameter(), island.origin(), sampled)
                        : LostCityPlanner21.plan(island.seed(), island.centerX(), island.centerZ(),
                        island.diameter(), island.origin(), sampled);
                LostCityPlan surface = placement.surface();
                this.cityPlacements21.put(cityIdentity(island), placement);
                this.citySupports16.put(cityIdentity(island), placement.supports());
                if (placement.reservation() != null) {
                    this.cityReservations16.put(cityIdentity(island), placement.reservation());
                }
                LostCityProtection16.Builder supports = new LostCityProtection16.Builder();
                for (LostCityPlanner16.Support support : placement.supports()) {
                    supports.addViaductSupport(support);
                }
                if (placement.reservation() != null) {
                    supports.addReservation(placement.reservation());
                }
                // Districts in the full surface but not in the core surface join the mask with an
                // empty underground, so the network built under the core keeps clear of them.
                List<LostCityPlan.District> extraDistricts = surface.districts().stream()
                        .filter(d -> !placement.core().surface().districts().contains(d))
                        .toList();
                supports.add(new LostCityPlan(extraDistricts),
                        new LostCityUnderground16.Plan(List.of(), 0));
                LostCityProtection16 supportMask = supports.build();
                // The underground is planned under the core surface only, avoiding both the
                // support mask and whatever the sampler protects.
                LostCityUnderground16.Plan underground = LostCityUnderground16.plan(
                        island.seed(), placement.core().surface(), new LostCityUnderground16.Terrain() {
                            @Override
                            public boolean solid(int x, int y, int z) {
                                return sampled.solid(x, y, z);
                            }

                            @Override
                            public boolean owns(int x, int z) {
                                return sampled.owns(x, z);
                            }

                            @Override
                            public boolean exteriorAir(int x, int y, int z, int dx, int dz) {
                                return sampled.exteriorAir(x, y, z, dx, dz);
                            }

                            @Override
                            public boolean protectedAt(int x, int y, int z) {
                                return supportMask.contains(x, y, z) || sampled.protectedAt(x, y, z);
                            }
                        });
                this.undergroundPlans16.put(cityIdentity(island), underground);
                SanctuaryMod.LOGGER.info(
                        "Lost City" + this.generation
                                + " {} seed {}: {} city districts, {} underground networks, {} noise columns in {} ms",
                        island.id(), island.seed(), surface.districts().size(),
                        underground.networks().size(), sampled.columnsUsed(),
                        (System.nanoTime() - start) / 1_000_000L);
                SanctuaryMod.LOGGER.info("City" + this.generation + " extensions: {}",
                        placement.diagnostics());
                // The full surface, extra districts included, is what gets cached and published.
                return surface;
            }
            // Generations 16, 17, 19 and 20 build supports and the reservation the same way, but
            // plan the underground under the whole surface.
            if (this.generation == 16 || this.generation == 17 || this.generation == 19
                    || this.generation == 20) {
                LostCityTerrain16 sampled = new LostCityTerrain16(island, terrain.generator(),
                        terrain.random(), this.heightAccessor,
                        pos -> island.origin() && this.protectsDecoration(pos));
                LostCityPlanner16.Result placement = LostCityPlanner16.plan(island.seed(),
                        island.centerX(), island.centerZ(), island.diameter(), island.origin(),
                        sampled);
                LostCityPlan surface = placement.surface();
                this.citySupports16.put(cityIdentity(island), placement.supports());
                if (placement.reservation() != null) this.cityReservations16.put(cityIdentity(island), placement.reservation());
                LostCityProtection16.Builder supports = new LostCityProtection16.Builder();
                for (LostCityPlanner16.Support support : placement.supports()) {
                    supports.addViaductSupport(support);
                }
                if (placement.reservation() != null) supports.addReservation(placement.reservation());
                LostCityProtection16 supportMask = supports.build();
                LostCityUnderground16.Plan underground = LostCityUnderground16.plan(island.seed(),
                        surface, new LostCityUnderground16.Terrain() {
                    @Override
                    public boolean solid(int x, int y, int z) {
                        return sampled.solid(x, y, z);
                    }

                    @Override
                    public boolean owns(int x, int z) {
                        return sampled.owns(x, z);
                    }

                    @Override
                    public boolean exteriorAir(int x, int y, int z, int dx, int dz) {
                        return sampled.exteriorAir(x, y, z, dx, dz);
                    }

                    @Override
                    public boolean protectedAt(int x, int y, int z) {
                        return supportMask.contains(x, y, z) || sampled.protectedAt(x, y, z);
                    }
                });
                this.undergroundPlans16.put(cityIdentity(island), underground);
                SanctuaryMod.LOGGER.info(
                        "Lost City16 {} seed {}: {} city districts, {} underground networks, {} noise columns in {} ms",
                        island.id(), island.seed(), surface.districts().size(),
                        underground.networks().size(), sampled.columnsUsed(),
                        (System.nanoTime() - start) / 1_000_000L);
                return surface;
            }
            // Generation 15 has supports but no reservation, and it uses its own protection and
            // underground types.
            if (this.generation == 15) {
                LostCityTerrain15 sampled = new LostCityTerrain15(island, terrain.generator(),
                        terrain.random(), this.heightAccessor,
                        pos -> island.origin() && this.protectsDecoration(pos));
                LostCityPlanner15.Result placement = LostCityPlanner15.plan(island.seed(),
                        island.centerX(), island.centerZ(), island.diameter(), island.origin(),
                        sampled);
                LostCityPlan surface = placement.surface();
                this.citySupports.put(cityIdentity(island), placement.supports());
                LostCityProtection15.Builder supports = new LostCityProtection15.Builder();
                for (LostCityPlanner15.Support support : placement.supports()) {
                    supports.addViaductSupport(support);
                }
                LostCityProtection15 supportMask = supports.build();
                LostCityUnderground15.Plan underground = LostCityUnderground15.plan(island.seed(),
                        surface, new LostCityUnderground15.Terrain() {
                    @Override
                    public boolean solid(int x, int y, int z) {
                        return sampled.solid(x, y, z);
                    }

                    @Override
                    public boolean owns(int x, int z) {
                        return sampled.owns(x, z);
                    }

                    @Override
                    public boolean protectedAt(int x, int y, int z) {
                        return supportMask.contains(x, y, z) || sampled.protectedAt(x, y, z);
                    }
                });
                this.undergroundPlans.put(cityIdentity(island), underground);
                SanctuaryMod.LOGGER.info(
                        "Lost City15 {} seed {}: {} city districts, {} underground networks, {} noise columns in {} ms",
                        island.id(), island.seed(), surface.districts().size(),
                        underground.networks().size(), sampled.columnsUsed(),
                        (System.nanoTime() - start) / 1_000_000L);
                return surface;
            }
            // Remaining generations, such as 13 and 14, sample ground straight from the base noise
            // column.
            LostCityPlan plan = LostCityPlanner.plan(island.seed(), island.centerX(), island.centerZ(), island.diameter(), island.origin(), (x, z) -> {
                // Columns outside the island report no ground.
                if (!island.contains(x, z))
                    return new LostCityPlanner.Ground(0, 0, false, false);
                NoiseColumn column = terrain.generator().getBaseColumn(x, z, this.heightAccessor,
                        terrain.random());
                // Scans down from height 383 to the highest non-air block; a column that is all
                // air ends at 0.
                int top = 383;
                while (top > 0 && column.getBlock(top).isAir()) {
                    top--;
                }
                int bottom = top;
                // Measures solid, fluid-free depth below the top, capped at 24. With top 70 and
                // water first met at 60, bottom stops at 60 and the depth is 10.
                while (bottom > 0 && top - bottom < 24 && column.getBlock(bottom).isSolid()
                        && column.getBlock(bottom).getFluidState().isEmpty()) {
                    bottom--;
                }
                boolean dry = column.getBlock(top).isSolid()
                        && column.getBlock(top).getFluidState().isEmpty();
                // Water protection applies only on the origin, at height 168 or more, over at
                // least 6 blocks of dry depth, and where the hydrology runtime protects that
                // surface block.
                boolean protectedWater =
                        island.origin() && top >= 168 && dry && top - bottom >= 6
                                && PopulationHydrologyRuntime.protects(
                                terrain.generator(),
                                terrain.random(),
                                new BlockPos(x, top, z),
                                1,
                                30,
                                12);
                return new LostCityPlanner.Ground(top, top - bottom, dry, protectedWater);
            });
            SanctuaryMod.LOGGER.info("Lost City plan {} seed {}: {} districts in {} ms", island.id(), island.seed(), plan.districts().size(), (System.nanoTime() - start) / 1000000L);
            return plan;
        });
    }

    /**
     * Checks the village cavern, dry ruins, aerial plan, mineral sanctuary, then the generation's
     * city protection and later plans, in that order. The first match returns true.
     */
    public boolean protectsCityDecoration(BlockPos pos) {
        if (this.village306.cavern() != null
                && this.village306.cavern().getBoundingBox().isInside(pos)) {
            return true;
        }
        for (StructureStart ruin : this.dryRuins307) {
            if (ruin.getBoundingBox().isInside(pos)) {
                return true;
            }
        }
        if (this.generation == 24 && this.aerialPlan24.protects(pos)) {
            return true;
        }
        if (((this.generation == 23 || this.generation == 24)
                && this.mineralSanctuary23.protects(pos.getX(), pos.getY(), pos.getZ()))) {
            return true;
        }
        // Generations outside 15 and 16 to 24 only have plain city plans, and only generation 14
        // uses them: it finds the island at the column and tests that island's published plan.
        if (!((this.generation == 16 || this.generation == 17 || this.generation == 19 || this.generation == 20 || this.generation == 21 || this.generation == 22 || this.generation == 23 || this.generation == 24)
                || this.generation == 15)) {
            if (this.generation != 14) {
                return false;
            }
            ExpansionIsland island = this.islandAt(pos.getX(), pos.getZ());
            LostCityPlan plan = island == null ? null : this.activeCityPlans.get(island.id());
            return plan != null
                    && plan.contains(pos.getX(), pos.getY(), pos.getZ());
        }
        if (this.generation == 15) {
            return this.cityProtection15.contains(pos.getX(), pos.getY(), pos.getZ());
        }
        // Each later plan joins only in the generations that build it, matching the gating in
        // intersectsExperimentalStructures.
        return this.cityProtection16.contains(pos.getX(), pos.getY(), pos.getZ())
                || ((this.generation == 17 || this.generation == 19 || this.generation == 20 || this.generation == 21 || this.generation == 22 || this.generation == 23 || this.generation == 24) && this.ruinsPlan17.protects(pos.getX(), pos.getY(), pos.getZ()))
                || ((this.generation == 19 || this.generation == 20 || this.generation == 21 || this.generation == 22 || this.generation == 23 || this.generation == 24) && this.heritagePlan19.protects(pos.getX(), pos.getY(), pos.getZ()))
                || ((this.generation == 21 || this.generation == 22 || this.generation == 23 || this.generation == 24) && this.transitPlan21.protects(pos.getX(), pos.getY(), pos.getZ()))
                || ((this.generation == 22 || this.generation == 23 || this.generation == 24) && this.undergroundHallProtection22.contains(pos.getX(), pos.getY(), pos.getZ()));
    }

    public boolean intersectsCityConstruction15(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return this.generation == 15 && this.cityProtection15.intersects(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Used only in generation 15. It calls lostCityPlan so the plan is computed, then returns a
     * fresh empty plan when none was stored.
     */
    public LostCityUnderground15.Plan undergroundPlan(ExpansionIsland island) {
        if (this.generation != 15) {
            return new LostCityUnderground15.Plan(List.of(), 0);
        }
        this.lostCityPlan(island);
        return this.undergroundPlans.getOrDefault(cityIdentity(island), new LostCityUnderground15.Plan(List.of(), 0));
    }

    public List<LostCityPlanner15.Support> citySupports(ExpansionIsland island) {
        if (this.generation != 15) {
            return List.of();
        }
        this.lostCityPlan(island);
        return this.citySupports.getOrDefault(cityIdentity(island), List.of());
    }

    public boolean intersectsCityConstruction16(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return (this.generation == 16 || this.generation == 17 || this.generation == 19 || this.generation == 20 || this.generation == 21 || this.generation == 22 || this.generation == 23 || this.generation == 24) && this.cityProtection16.intersects(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Same lazy pattern for generations 16 to 24. Nothing is stored for generation 23 and 24
     * origins, so those get the empty plan.
     */
    public LostCityUnderground16.Plan undergroundPlan16(ExpansionIsland island) {
        if (!(this.generation == 16 || this.generation == 17 || this.generation == 19 || this.generation == 20 || this.generation == 21 || this.generation == 22 || this.generation == 23 || this.generation == 24)) {
            return new LostCityUnderground16.Plan(List.of(), 0);
        }
        this.lostCityPlan(island);
        return this.undergroundPlans16.getOrDefault(cityIdentity(island), new LostCityUnderground16.Plan(List.of(), 0));
    }

    public List<LostCityPlanner16.Support> citySupports16(ExpansionIsland island) {
        if (!(this.generation == 16 || this.generation == 17 || this.generation == 19 || this.generation == 20 || this.generation == 21 || this.generation == 22 || this.generation == 23 || this.generation == 24)) {
            return List.of();
        }
        this.lostCityPlan(island);
        return this.citySupports16.getOrDefault(cityIdentity(island), List.of());
    }

    /**
     * Returns null outside generations 16 to 24, and also when the planner gave no reservation.
     */
    public LostCityPlanner16.Fallback cityReservation16(ExpansionIsland island) {
        if (!(this.generation == 16 || this.generation == 17 || this.generation == 19 || this.generation == 20 || this.generation == 21 || this.generation == 22 || this.generation == 23 || this.generation == 24)) return null;
        this.lostCityPlan(island);
        return this.cityReservations16.get(cityIdentity(island));
    }

    /**
     * Routes structure searches to the planner that placed them. Generations 23 and 24 send every
     * search to ExpansionStructures23, so the single-key branches below apply only to earlier
     * generations.
     */
    @Override
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures, BlockPos origin, int radius, boolean skipReferenced) {
        if (this.generation == 23 || this.generation == 24)
            return ExpansionStructures23.findNearest(level, structures, origin, radius, skipReferenced);
        if (this.generation == 22 && structures.size() == 1 && structures.get(0).is(LostCityUndergroundStructures22.KEY))
            return LostCityUndergroundStructures22.findNearest(level, structures, origin, radius, skipReferenced);
        if (structures.size() == 1 && structures.get(0).is(LostCityStructures.KEY))
            return LostCityStructures.findNearest(level, structures, origin, radius, skipReferenced);
        if ((this.generation == 17 || this.generation == 19 || this.generation == 20 || this.generation == 21 || this.generation == 22 || this.generation == 23 || this.generation == 24) && structures.size() == 1 && structures.get(0).is(RuinsStructures17.KEY))
            return RuinsStructures17.findNearest(level, structures, origin, radius, skipReferenced);
        if ((this.generation == 19 || this.generation == 20 || this.generation == 21 || this.generation == 22 || this.generation == 23 || this.generation == 24) && structures.size() == 1 && structures.get(0).is(HeritageStructures19.KEY))
            return HeritageStructures19.findNearest(level, structures, origin, radius, skipReferenced);
        if ((this.generation == 21 || this.generation == 22 || this.generation == 23 || this.generation == 24) && structures.size() == 1 && structures.get(0).is(TransitStructures21.KEY))
            return TransitStructures21.findNearest(level, structures, origin, radius, skipReferenced);
        return super.findNearestMapStructure(level, structures, origin, radius, skipReferenced);
    }

    /**
     * Non-origin islands use the superclass context. The origin gets one context, created under
     * the instance lock with a second check of the volatile field, so concurrent callers share one
     * noise generator and random state.
     */
    @Override
    protected ExpansionChunkGenerator.Context context(ExpansionIsland island) {
        if (!island.origin()) {
            return super.context(island);
        }
        ExpansionChunkGenerator.Context current = this.originContext;
        if (current != null) {
            return current;
        }
        // The origin terrain context is built once and shared.
        synchronized (this) {
            if (this.originContext == null) {
                // Registries must be set before the first origin context is built.
                if (this.registries == null) {
                    throw new IllegalStateException("Sanctuary used before world attachment");
                }
                // Noise settings are picked by capacity: unified_ followed by the player count.
                Holder.Reference<NoiseGeneratorSettings> settings = this.registries
                        .lookupOrThrow(Registries.NOISE_SETTINGS)
                        .getOrThrow(ResourceKey.create(
                                Registries.NOISE_SETTINGS,
                                SanctuaryMod.id("unified_" + this.capacity().players())
                        ));
                NoiseBasedChunkGenerator delegate = new NoiseBasedChunkGenerator(this.source(),
                        settings);
                RandomState random = RandomState.create(this.registries.lookupOrThrow(Registries.NOISE),
                        island.seed(), settings.value());
                // The hydrology runtime is bound to the cache and server held at this moment.
                // Reassigning planCache later does not change what was passed here.
                PopulationHydrologyRuntime.bindCache(random, this.planCache, this.planningServer);
                this.originContext = new ExpansionChunkGenerator.Context(delegate, random);
            }
            return this.originContext;
        }
    }

    /**
     * Wraps the origin generator and random state for population code, and throws until the origin
     * context exists.
     */
    public PopulationGenerationContext.Binding starterContext() {
        ExpansionChunkGenerator.Context current = this.originContext;
        if (current == null) {
            throw new IllegalStateException("Sanctuary used before world attachment");
        }
        return new PopulationGenerationContext.Binding(current.generator(), current.random());
    }

    /**
     * Non-origin islands get the superclass post-terrain step, while origins skip it. Then, for
     * generations 16 to 24 with structures on, the island's reserved volume is cleared to air
     * inside this chunk.
     */
    @Override
    protected void afterTerrain(ExpansionIsland island, ChunkAccess chunk) {
        if (!island.origin()) super.afterTerrain(island, chunk);
        if (this.generation == 16 || this.generation == 17 || this.generation == 19 || this.generation == 20 || this.generation == 21 || this.generation == 22 || this.generation == 23 || this.generation == 24) {
            if (!this.cityStructuresEnabled) return;
            // Reads the reservation directly without calling lostCityPlan, so nothing is cleared
            // unless the plan was computed earlier.
            LostCityPlanner16.Fallback reserved = this.cityReservations16.get(cityIdentity(island));
            if (reserved == null) return;
            // Clear the part of the reserved volume that falls inside this chunk.
            BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
            ChunkPos at = chunk.getPos();
            // The loops cover only the overlap of the reservation and this chunk. A reservation
            // spanning x 10 to 40, in the chunk covering 0 to 15, clears x 10 to 15 over the full
            // reserved height.
            for (int x = Math.max(reserved.minX(), at.getMinBlockX()); x <= Math.min(reserved.maxX(), at.getMaxBlockX()); x++) {
                for (int z = Math.max(reserved.minZ(), at.getMinBlockZ()); z <= Math.min(reserved.maxZ(), at.getMaxBlockZ()); z++) {
                    for (int y = reserved.minY(); y <= reserved.maxY(); y++) {
                        chunk.setBlockState(mutable.set(x, y, z),
                                Blocks.AIR.defaultBlockState(), 0);
                    }
                }
            }
        }
    }

    /**
     * Holds a heritage plan's components for the core cache; restore passes them back to the
     * HeritagePlan19 constructor.
     */
    private record HeritageSnapshot(List<HeritagePlan19.Site> sites,
                                    List<HeritagePlan19.Landmark> landmarks,
                                    List<HeritagePlan19.Link> links,
                                    List<HeritagePlan19.Segment> segments, int samples, int columns,
                                    Map<HeritagePlan19.Kind, String> diagnostics) {
        HeritagePlan19 restore() {
            return new HeritagePlan19(this.sites, this.landmarks, this.links, this.segments,
                    this.samples, this.columns, this.diagnostics);
        }
    }

    /**
     * Lists everything the core cache stores. The compact constructor rejects null plans, so an
     * entry missing one fails while it is being built.
     */
    private record CorePlans(TransitPlan21 transit, LostCityUnderground16.Plan hall,
                             MineralSanctuaryPlan23 mineral, RuinsPlan17 ruins,
                             HeritageSnapshot heritage, boolean transitPrepared,
                             boolean hallPrepared, boolean mineralPrepared, boolean ruinsPrepared,
                             boolean heritagePrepared) {
        CorePlans {
            Objects.requireNonNull(transit);
            Objects.requireNonNull(hall);
            Objects.requireNonNull(mineral);
            Objects.requireNonNull(ruins);
            Objects.requireNonNull(heritage);
        }
    }

    /**
     * Result of a core cache read: the plans plus the heritage plan and hall protection rebuilt
     * inside the read callback.
     */
    private record RestoredCore(CorePlans plans, HeritagePlan19 heritage,
                                LostCityProtection16 protection) {
    }
}
