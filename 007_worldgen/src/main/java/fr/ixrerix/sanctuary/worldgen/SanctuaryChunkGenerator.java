/*
 * Plans and caches island layouts for several world generations and answers protection queries
 * against those plans. Each instance carries a generation value, and that value picks its codec,
 * its journal directory and which planners run. The constructor rejects a biome source of a
 * different generation. On initialize and setIslands, cities are planned first, then ruins,
 * heritage and transit. Each later stage reads the earlier stages' masks through its sampling
 * predicate. Per-island plans are built lazily into concurrent maps keyed by a normalized island
 * identity, and the origin island's terrain context is built once under a lock.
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
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlan;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlanner;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlanner15;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlanner16;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlanner21;
import fr.ixrerix.sanctuary.worldgen.city.LostCityProtection15;
import fr.ixrerix.sanctuary.worldgen.city.LostCityProtection16;
import fr.ixrerix.sanctuary.worldgen.city.LostCityStructures;
import fr.ixrerix.sanctuary.worldgen.city.LostCityTerrain15;
import fr.ixrerix.sanctuary.worldgen.city.LostCityTerrain16;
import fr.ixrerix.sanctuary.worldgen.city.LostCityTerrain21;
import fr.ixrerix.sanctuary.worldgen.city.LostCityUnderground15;
import fr.ixrerix.sanctuary.worldgen.city.LostCityUnderground16;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritagePlan19;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritagePlanner19;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritagePlanner21;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritageStructures19;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritageTerrain19;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritageTerrain21;
import fr.ixrerix.sanctuary.worldgen.ruins.RuinsPlan17;
import fr.ixrerix.sanctuary.worldgen.ruins.RuinsPlanner17;
import fr.ixrerix.sanctuary.worldgen.ruins.RuinsStructures17;
import fr.ixrerix.sanctuary.worldgen.ruins.RuinsTerrain17;
import fr.ixrerix.sanctuary.worldgen.transit.TransitPlan21;
import fr.ixrerix.sanctuary.worldgen.transit.TransitPlanner21;
import fr.ixrerix.sanctuary.worldgen.transit.TransitStructures21;
import fr.ixrerix.sanctuary.worldgen.transit.TransitTerrain21;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class SanctuaryChunkGenerator extends ExpansionChunkGenerator {
    /**
     * Decoding rejects any integer other than these three with an error result. These are the same
     * values capacity() switches on, and a diameter that arrives another way would make capacity()
     * throw.
     */
    public static final Codec<Integer> DIAMETER_CODEC = Codec.INT.validate(value ->
            List.of(512, 724, 1024)
                    .contains(value)
                    ? DataResult.success(value)
                    : DataResult.error(() -> "Sanctuary diameter must be 512, 724 or 1024"));
    /**
     * Generation 13 codec, built through the two-argument constructor; initial_diameter defaults
     * to 724 when absent. Each codec below pairs a generation-specific biome source codec with a
     * fixed generation value. codec() returns the one matching this instance, so an encoded
     * generator decodes back to the same generation.
     */
    public static final MapCodec<SanctuaryChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            SanctuaryBiomeSource.CODEC.fieldOf("biome_source").forGetter(SanctuaryChunkGenerator::source),
            DIAMETER_CODEC.optionalFieldOf("initial_diameter", 724).forGetter(SanctuaryChunkGenerator::initialDiameter)
    ).apply(i, SanctuaryChunkGenerator::new));
    /**
     * Generation 14 has no experimental_structures field, so the three-argument constructor leaves
     * the flag false.
     */
    public static final MapCodec<SanctuaryChunkGenerator> CITY_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            SanctuaryBiomeSource.CITY_CODEC.fieldOf("biome_source").forGetter(SanctuaryChunkGenerator::source),
            DIAMETER_CODEC.optionalFieldOf("initial_diameter", 724).forGetter(SanctuaryChunkGenerator::initialDiameter)
    ).apply(i, (source, diameter) -> new SanctuaryChunkGenerator(source, diameter, 14)));
    /**
     * Generation 15; same fields as the generation 14 codec.
     */
    public static final MapCodec<SanctuaryChunkGenerator> CITY15_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            SanctuaryBiomeSource.CITY15_CODEC.fieldOf("biome_source").forGetter(SanctuaryChunkGenerator::source),
            DIAMETER_CODEC.optionalFieldOf("initial_diameter", 724).forGetter(SanctuaryChunkGenerator::initialDiameter)
    ).apply(i, (source, diameter) -> new SanctuaryChunkGenerator(source, diameter, 15)));
    /**
     * Generation 16; same fields, still without the experimental flag.
     */
    public static final MapCodec<SanctuaryChunkGenerator> CITY16_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            SanctuaryBiomeSource.CITY16_CODEC.fieldOf("biome_source").forGetter(SanctuaryChunkGenerator::source),
            DIAMETER_CODEC.optionalFieldOf("initial_diameter", 724).forGetter(SanctuaryChunkGenerator::initialDiameter)
    ).apply(i, (source, diameter) -> new SanctuaryChunkGenerator(source, diameter, 16)));
    /**
     * From generation 17 on, the codec also carries experimental_structures, which defaults to
     * true when absent. The constructor still ANDs it with its own generation check.
     */
    public static final MapCodec<SanctuaryChunkGenerator> RUINS17_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            SanctuaryBiomeSource.RUINS17_CODEC.fieldOf("biome_source").forGetter(SanctuaryChunkGenerator::source),
            DIAMETER_CODEC.optionalFieldOf("initial_diameter", 724)
                    .forGetter(SanctuaryChunkGenerator::initialDiameter),
            Codec.BOOL.optionalFieldOf("experimental_structures", true)
                    .forGetter(SanctuaryChunkGenerator::experimentalStructures)
    ).apply(i, (source, diameter, experimental) -> new SanctuaryChunkGenerator(source, diameter, 17, experimental)));
    /**
     * Generation 19 adds heritage planning on top of ruins when the flag is on.
     */
    public static final MapCodec<SanctuaryChunkGenerator> HERITAGE19_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            SanctuaryBiomeSource.HERITAGE19_CODEC.fieldOf("biome_source").forGetter(SanctuaryChunkGenerator::source),
            DIAMETER_CODEC.optionalFieldOf("initial_diameter", 724)
                    .forGetter(SanctuaryChunkGenerator::initialDiameter),
            Codec.BOOL.optionalFieldOf("experimental_structures", true)
                    .forGetter(SanctuaryChunkGenerator::experimentalStructures)
    ).apply(i, (source, diameter, experimental) -> new SanctuaryChunkGenerator(source, diameter, 19, experimental)));
    /**
     * Generation 20 uses the same planners as generation 19.
     */
    public static final MapCodec<SanctuaryChunkGenerator> ARCHITECTURE20_CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    SanctuaryBiomeSource.ARCHITECTURE20_CODEC.fieldOf("biome_source")
                            .forGetter(SanctuaryChunkGenerator::source),
                    DIAMETER_CODEC.optionalFieldOf("initial_diameter", 724)
                            .forGetter(SanctuaryChunkGenerator::initialDiameter),
                    Codec.BOOL.optionalFieldOf("experimental_structures", true)
                            .forGetter(SanctuaryChunkGenerator::experimentalStructures)
            ).apply(i, (source, diameter, experimental) -> new SanctuaryChunkGenerator(source, diameter, 20, experimental)));
    /**
     * Generation 21 adds its own city planner, heritage planner and transit stage.
     */
    public static final MapCodec<SanctuaryChunkGenerator> NETWORK21_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            SanctuaryBiomeSource.NETWORK21_CODEC.fieldOf("biome_source").forGetter(SanctuaryChunkGenerator::source),
            DIAMETER_CODEC.optionalFieldOf("initial_diameter", 724)
                    .forGetter(SanctuaryChunkGenerator::initialDiameter),
            Codec.BOOL.optionalFieldOf("experimental_structures", true)
                    .forGetter(SanctuaryChunkGenerator::experimentalStructures)
    ).apply(i, (source, diameter, experimental) -> new SanctuaryChunkGenerator(source, diameter, 21, experimental)));

    /**
     * True only when requested and the generation is 17, 19, 20 or 21. This flag gates the ruins,
     * heritage and transit stages.
     */
    private final boolean experimentalStructures;
    /**
     * Starts EMPTY and is replaced by prepareRuins. It is volatile so that protection queries on
     * other threads see the finished plan.
     */
    private volatile RuinsPlan17 ruinsPlan17 = RuinsPlan17.EMPTY;
    /**
     * Set after the first ruins plan, so later setIslands calls keep that plan instead of
     * replanning.
     */
    private boolean ruinsPrepared;
    /**
     * Filled by either the 19 or the 21 heritage planner, since both return this type.
     */
    private volatile HeritagePlan19 heritagePlan19 = HeritagePlan19.EMPTY;
    /**
     * Set after the first heritage plan; stops replanning on later island updates.
     */
    private boolean heritagePrepared;
    /**
     * Full generation-21 planner results keyed by cityIdentity. Entries are written as a side
     * effect of lostCityPlan and removed when an unpublished island is discarded.
     */
    private final Map<ExpansionIsland, LostCityPlanner21.Result> cityPlacements21 =
            new ConcurrentHashMap<>();
    /**
     * Volatile for the same reason as the ruins plan; only generation 21 replaces EMPTY.
     */
    private volatile TransitPlan21 transitPlan21 = TransitPlan21.EMPTY;
    /**
     * Set once the transit plan exists, blocking any later replanning.
     */
    private boolean transitPrepared;

    public TransitPlan21 transitPlan21() {
        return transitPlan21;
    }

    /**
     * Forces city planning through lostCityPlan first, then reads the stored result. It returns
     * null when no generation-21 placement was made, for example for an island that is neither the
     * origin nor lost_city, or for another generation.
     */
    public LostCityPlanner21.Result cityPlacement21(ExpansionIsland island) {
        lostCityPlan(island);
        return cityPlacements21.get(cityIdentity(island));
    }

    /**
     * Terrain context of the origin island, built once inside context(). starterContext and every
     * decoration protection object depend on it already being set.
     */
    private volatile ExpansionChunkGenerator.Context originContext;
    /**
     * Fixed at construction; nearly every branch in this class compares against it.
     */
    private final int generation;
    /**
     * Taken from the level in initialize and handed to every terrain sampler, so planning has to
     * come after initialize.
     */
    private LevelHeightAccessor heightAccessor;
    /**
     * Surface plan per island identity, computed once by lostCityPlan. The computation that fills
     * an entry also fills the support, reservation, underground and placement maps for that
     * island.
     */
    private final Map<ExpansionIsland, LostCityPlan> cityPlans = new ConcurrentHashMap<>();
    /**
     * Immutable snapshot of published plans keyed by island id. Only generation 14 protection
     * lookups read it.
     */
    private volatile Map<String, LostCityPlan> activeCityPlans = Map.of();
    /**
     * Generation 15 underground networks per island identity.
     */
    private final Map<ExpansionIsland, LostCityUnderground15.Plan> undergroundPlans = new ConcurrentHashMap<>();
    /**
     * Generation 15 viaduct supports per island identity.
     */
    private final Map<ExpansionIsland, List<LostCityPlanner15.Support>> citySupports = new ConcurrentHashMap<>();
    /**
     * Combined generation 15 mask, rebuilt by prepareCities.
     */
    private volatile LostCityProtection15 cityProtection15 = LostCityProtection15.EMPTY;
    /**
     * Underground networks per island identity, used for generations 16 to 21.
     */
    private final Map<ExpansionIsland, LostCityUnderground16.Plan> undergroundPlans16 = new ConcurrentHashMap<>();
    /**
     * Viaduct supports per island identity for generations 16 to 21.
     */
    private final Map<ExpansionIsland, List<LostCityPlanner16.Support>> citySupports16 = new ConcurrentHashMap<>();
    /**
     * Combined mask for generations 16 to 21, rebuilt by prepareCities. The ruins, heritage and
     * transit predicates read it.
     */
    private volatile LostCityProtection16 cityProtection16 = LostCityProtection16.EMPTY;
    /**
     * Reserved box per island identity. afterTerrain clears that box to air in each chunk it
     * overlaps.
     */
    private final Map<ExpansionIsland, LostCityPlanner16.Fallback> cityReservations16 = new ConcurrentHashMap<>();
    /**
     * Read from the level's structure setting in initialize, before any planning. When false,
     * prepareCities publishes empty plans for generations 15, 16, 17, 19, 20 and 21, and the three
     * experimental stages return early.
     */
    private boolean cityStructuresEnabled;
    /**
     * One protection object per chunk, created on first query and kept. The key packs chunk x and
     * z into one long.
     */
    private final ConcurrentHashMap<Long, SanctuaryDecorationProtection> protections = new ConcurrentHashMap<>();
    /**
     * LongAdder keeps concurrent increments from many writer threads cheap; sum() gives the
     * running total.
     */
    private final LongAdder rejectedWrites = new LongAdder();

    /**
     * Positions outside the checked Y range, or in chunks where the capacity's area does not
     * exist, are never protected. For any other position, the chunk's protection object is created
     * on first use from starterContext, so this throws if the origin context is not built yet.
     */
    public boolean protectsDecoration(BlockPos pos) {
        if (pos.getY() < 0 || pos.getY() >= 384
                || !capacity().areaExists(pos.getX() >> 4, pos.getZ() >> 4)) return false;
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        // Chunk x fills the high 32 bits and z fills the low 32 bits. The mask stops a negative z
        // from sign-extending into the x half. Example: cx=1, cz=-1 gives 0x00000001FFFFFFFF.
        long key = ((long) cx << 32) ^ (cz & 0xffffffffL);
        return protections.computeIfAbsent(key,
                k -> SanctuaryDecorationProtection.create(starterContext(), cx, cz)).protects(pos);
    }

    /**
     * Only counts; other code decides when a write is refused.
     */
    public void rejectedDecorationWrite() {
        rejectedWrites.increment();
    }

    public long rejectedDecorationWrites() {
        return rejectedWrites.sum();
    }

    /**
     * The public constructor always builds generation 13 with experimental structures off.
     */
    public SanctuaryChunkGenerator(SanctuaryBiomeSource source, int initialDiameter) {
        this(source, initialDiameter, 13);
    }

    /**
     * Used by codecs whose format has no experimental flag, so the flag is false.
     */
    private SanctuaryChunkGenerator(SanctuaryBiomeSource source, int initialDiameter, int generation) {
        this(source, initialDiameter, generation, false);
    }

    /**
     * The generation check runs after super(), so a mismatched biome source throws before the
     * instance is returned. The experimental flag is forced off for generations that have no
     * experimental stages.
     */
    private SanctuaryChunkGenerator(SanctuaryBiomeSource source, int initialDiameter, int generation, boolean experimentalStructures) {
        super(source, initialDiameter, true);
        this.experimentalStructures = (generation == 17 || generation == 19 || generation == 20
                || generation == 21) && experimentalStructures;
        this.generation = generation;
        if (generation != source.generation()) {
            throw new IllegalArgumentException("Sanctuary generator and biome source versions must agree");
        }
    }

    /**
     * Narrows the parent's biome source; every constructor here only accepts a
     * SanctuaryBiomeSource.
     */
    @Override
    public SanctuaryBiomeSource source() {
        return (SanctuaryBiomeSource) super.source();
    }

    /**
     * Maps the generation back to the codec that created it. Generation 13, and any value not
     * listed, falls through to CODEC, which always constructs generation 13.
     */
    @Override
    protected MapCodec<SanctuaryChunkGenerator> codec() {
        return generation == 21 ? NETWORK21_CODEC : generation == 20
                ? ARCHITECTURE20_CODEC : generation == 19 ? HERITAGE19_CODEC
                : generation == 17 ? RUINS17_CODEC : generation == 16
                ? CITY16_CODEC : generation == 15
                ? CITY15_CODEC : generation == 14 ? CITY_CODEC : CODEC;
    }

    /**
     * Builds a new generator on a copied biome source with the same generation and flag. All
     * caches and plans start empty in the new instance. The diameter is not validated here, so
     * capacity() throws later unless it is 512, 724 or 1024.
     */
    public SanctuaryChunkGenerator withInitialDiameter(int diameter) {
        return new SanctuaryChunkGenerator(source().copy(), diameter, generation, experimentalStructures);
    }

    public boolean experimentalStructures() {
        return experimentalStructures;
    }

    /**
     * The constructor still clears the flag for generations without experimental stages.
     */
    public SanctuaryChunkGenerator withExperimentalStructures(boolean enabled) {
        return new SanctuaryChunkGenerator(source().copy(), initialDiameter(), generation, enabled);
    }

    public RuinsPlan17 ruinsPlan17() {
        return ruinsPlan17;
    }

    public HeritagePlan19 heritagePlan19() {
        return heritagePlan19;
    }

    /**
     * Box test in block coordinates across the stages active at this generation: ruins from 17,
     * heritage from 19, and transit only at 21. Generations outside those sets return false.
     */
    public boolean intersectsExperimentalStructures(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return ((generation == 17 || generation == 19 || generation == 20 || generation == 21)
                && ruinsPlan17.intersectsProtection(minX, minY, minZ, maxX, maxY, maxZ))
                || ((generation == 19 || generation == 20 || generation == 21)
                && heritagePlan19.intersectsProtection(minX, minY, minZ, maxX, maxY, maxZ))
                || (generation == 21 && transitPlan21.intersectsProtection(
                        minX, minY, minZ, maxX, maxY, maxZ));
    }

    /**
     * Example: the default diameter 724 gives TEN. A diameter that bypassed DIAMETER_CODEC throws
     * IllegalStateException.
     */
    public IslandCapacity capacity() {
        return switch (initialDiameter()) {
            case 512 -> IslandCapacity.FIVE;
            case 724 -> IslandCapacity.TEN;
            case 1024 -> IslandCapacity.TWENTY;
            default -> throw new IllegalStateException("Unvalidated Sanctuary size");
        };
    }

    /**
     * Replaces the mod's population biomes with a vanilla biome for structure purposes; for
     * example, sanctuary:population_clearing becomes minecraft:plains. Unlisted biomes are
     * returned unchanged. A holder with no registry key throws from orElseThrow, and a missing
     * target biome throws from getOrThrow.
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
            default -> null;
        };
        return equivalent == null ? biome : registries.lookupOrThrow(Registries.BIOME)
                .getOrThrow(ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(equivalent)));
    }

    /**
     * Example: generation 21 gives sanctuary-world-v21, so each generation writes under its own
     * directory name.
     */
    @Override
    public String journalDirectory() {
        return "sanctuary-world-v" + generation;
    }

    @Override
    public int rootGeneration() {
        return generation;
    }

    /**
     * The height accessor and structure flag must be set before any planning. Calling context() on
     * the first island builds the shared origin context when that island is the origin.
     * protectsDecoration, which the planner predicates call, needs that context. Cities come
     * before ruins, heritage and transit because each later predicate reads the earlier masks. An
     * empty list throws from getFirst.
     */
    @Override
    public void initialize(ServerLevel level, List<ExpansionIsland> islands) {
        this.heightAccessor = level;
        cityStructuresEnabled = level.structureManager().shouldGenerateStructures();
        super.initialize(level, islands);
        context(islands.getFirst());
        prepareCities(islands);
        prepareRuins(islands);
        prepareHeritage(islands);
        prepareTransit(islands);
    }

    /**
     * Planning runs before super.setIslands takes the new list. The ruins, heritage and transit
     * stages are already flagged as prepared after their first run, so here mostly new islands get
     * city plans; islands already cached by identity reuse theirs.
     */
    @Override
    public void setIslands(List<ExpansionIsland> islands) {
        prepareCities(islands);
        prepareRuins(islands);
        prepareHeritage(islands);
        prepareTransit(islands);
        super.setIslands(islands);
    }

    /**
     * Does nothing for non-spatial generations. With structures disabled, it publishes empty masks
     * and plans for the listed generations. Otherwise it plans, or reads from cache, every island
     * in list order, then builds a protection mask from the surface plans, underground networks,
     * viaduct supports and, for 16 and up, reservations.
     */
    private void prepareCities(List<ExpansionIsland> islands) {
        if (!ExpansionIsland.spatialGeneration(generation)) return;
        if (generation == 15 && !cityStructuresEnabled) {
            cityProtection15 = LostCityProtection15.EMPTY;
            activeCityPlans = Map.of();
            source().setCityPlans(Map.of());
            return;
        }
        if ((generation == 16 || generation == 17 || generation == 19 || generation == 20 || generation == 21)
                && !cityStructuresEnabled) {
            cityProtection16 = LostCityProtection16.EMPTY;
            activeCityPlans = Map.of();
            source().setCityPlans(Map.of());
            return;
        }
        // LinkedHashMap keeps island list order for the biome source. A repeated island id keeps
        // its first position but holds the later plan.
        var published = new LinkedHashMap<String, LostCityPlan>();
        for (ExpansionIsland island : islands) {
            published.put(island.id(), lostCityPlan(island));
        }
        // Each planner reads its own cached entries through undergroundPlan and citySupports,
        // which trigger planning for any island not yet planned.
        if (generation == 15) {
            var protection = new LostCityProtection15.Builder();
            for (ExpansionIsland island : islands) {
                protection.add(published.get(island.id()), undergroundPlan(island));
                for (LostCityPlanner15.Support support : citySupports(island)) {
                    protection.addViaductSupport(support);
                }
            }
            cityProtection15 = protection.build();
        }
        // Generation 21 shares this mask type, so its city, support and reservation data land in
        // the same maps as generation 16.
        if (generation == 16 || generation == 17 || generation == 19 || generation == 20 || generation == 21) {
            var protection = new LostCityProtection16.Builder();
            for (ExpansionIsland island : islands) {
                protection.add(published.get(island.id()), undergroundPlan16(island));
                for (LostCityPlanner16.Support support : citySupports16(island)) {
                    protection.addViaductSupport(support);
                }
                LostCityPlanner16.Fallback reservation = cityReservation16(island);
                if (reservation != null) protection.addReservation(reservation);
            }
            cityProtection16 = protection.build();
        }
        // activeCityPlans gets an immutable copy, while the biome source receives the
        // LinkedHashMap itself.
        activeCityPlans = Map.copyOf(published);
        source().setCityPlans(published);
    }

    /**
     * Runs once, only for experimental generations with structures on, and only around the origin
     * island; a list without an origin throws NoSuchElementException. The sampler predicate
     * refuses positions already under decoration or city protection, so cityProtection16 must be
     * built first.
     */
    private void prepareRuins(List<ExpansionIsland> islands) {
        if ((generation != 17 && generation != 19 && generation != 20 && generation != 21)
                || !experimentalStructures || !cityStructuresEnabled || ruinsPrepared) return;
        ExpansionIsland root = islands.stream().filter(ExpansionIsland::origin).findFirst().orElseThrow();
        ExpansionChunkGenerator.Context terrain = context(root);
        RuinsTerrain17 sampled = new RuinsTerrain17(root, terrain.generator(), terrain.random(), heightAccessor,
                pos -> protectsDecoration(pos) || cityProtection16.contains(pos.getX(), pos.getY(), pos.getZ()));
        // Timing is used only for the log line.
        long start = System.nanoTime();
        RuinsPlan17 plan = RuinsPlanner17.plan(root.seed(), root.centerX(), root.centerZ(),
                root.diameter(), sampled);
        ruinsPlan17 = plan;
        ruinsPrepared = true;
        SanctuaryMod.LOGGER.info("Experimental ruins17 seed {}: {} networks, {} probes, {} noise columns in {} ms",
                root.seed(), plan.networks().size(), plan.samples(), sampled.columnsUsed(),
                (System.nanoTime() - start) / 1_000_000);
    }

    /**
     * Generation 21 uses its own terrain sampler and planner, and the other generations use the 19
     * versions; both store into heritagePlan19. The predicate adds ruins protection, so ruins must
     * be planned first. discoverLandmarks receives the origin's city plan, taken from the cache or
     * computed on the spot, together with the ruins plan before planning starts.
     */
    private void prepareHeritage(List<ExpansionIsland> islands) {
        if ((generation != 19 && generation != 20 && generation != 21)
                || !experimentalStructures || !cityStructuresEnabled || heritagePrepared) return;
        ExpansionIsland root = islands.stream().filter(ExpansionIsland::origin).findFirst().orElseThrow();
        ExpansionChunkGenerator.Context terrain = context(root);
        // The generation 21 branch returns early so the generation 19 path below never runs for
        // it.
        if (generation == 21) {
            HeritageTerrain21 sampled = new HeritageTerrain21(root, terrain.generator(), terrain.random(),
                    heightAccessor, pos -> protectsDecoration(pos)
                    || cityProtection16.contains(pos.getX(), pos.getY(), pos.getZ())
                    || ruinsPlan17.protects(pos.getX(), pos.getY(), pos.getZ()));
            long start = System.nanoTime();
            sampled.discoverLandmarks(lostCityPlan(root), ruinsPlan17);
            HeritagePlan19 plan = HeritagePlanner21.plan(root.seed(), root.centerX(), root.centerZ(),
                    root.diameter(), sampled);
            heritagePlan19 = plan;
            heritagePrepared = true;
            SanctuaryMod.LOGGER.info("Heritage21 seed {}: {} sites, {} routes, {} segments, {} probes, {} native columns in {} ms; {}",
                    root.seed(), plan.sites().size(), plan.links().size(), plan.segments().size(),
                    plan.samples(), sampled.columnsUsed(), (System.nanoTime() - start) / 1_000_000,
                    plan.diagnostics());
            return;
        }
        // The generation 19 and 20 path mirrors the branch above, using the 19 sampler and
        // planner.
        HeritageTerrain19 sampled = new HeritageTerrain19(root, terrain.generator(), terrain.random(),
                heightAccessor, pos -> protectsDecoration(pos)
                || cityProtection16.contains(pos.getX(), pos.getY(), pos.getZ())
                || ruinsPlan17.protects(pos.getX(), pos.getY(), pos.getZ()));
        long start = System.nanoTime();
        sampled.discoverLandmarks(lostCityPlan(root), ruinsPlan17);
        HeritagePlan19 plan = HeritagePlanner19.plan(root.seed(), root.centerX(), root.centerZ(),
                root.diameter(), sampled);
        heritagePlan19 = plan;
        heritagePrepared = true;
        SanctuaryMod.LOGGER.info("Heritage19 seed {}: {} sites, {} routes, {} segments, {} probes, {} native columns in {} ms; {}",
                root.seed(), plan.sites().size(), plan.links().size(), plan.segments().size(),
                plan.samples(), sampled.columnsUsed(), (System.nanoTime() - start) / 1_000_000,
                plan.diagnostics());
    }

    /**
     * Only generation 21. Its predicate stacks decoration, city, ruins and heritage protection,
     * which is why it runs last in initialize and setIslands.
     */
    private void prepareTransit(List<ExpansionIsland> islands) {
        if (generation != 21 || !experimentalStructures || !cityStructuresEnabled || transitPrepared) return;
        ExpansionIsland root = islands.stream().filter(ExpansionIsland::origin).findFirst().orElseThrow();
        ExpansionChunkGenerator.Context terrain = context(root);
        TransitTerrain21 sampled = new TransitTerrain21(root, terrain.generator(), terrain.random(),
                heightAccessor, pos -> protectsDecoration(pos)
                || cityProtection16.contains(pos.getX(), pos.getY(), pos.getZ())
                || ruinsPlan17.protects(pos.getX(), pos.getY(), pos.getZ())
                || heritagePlan19.protects(pos.getX(), pos.getY(), pos.getZ()));
        long start = System.nanoTime();
        transitPlan21 = TransitPlanner21.plan(root.seed(), root.centerX(), root.centerZ(),
                root.diameter(), sampled);
        transitPrepared = true;
        SanctuaryMod.LOGGER.info(
                "Transit21 seed {}: {} modules, {} probes, {} columns in {} ms; {}",
                root.seed(), transitPlan21.modules().size(), transitPlan21.samples(),
                sampled.columnsUsed(), (System.nanoTime() - start) / 1_000_000,
                transitPlan21.diagnostic());
    }

    /**
     * Normalizes an island into a cache key. A status other than ready is converted with ready(),
     * and a non-empty reuse token is cleared. The same island in another state, or with another
     * token, therefore maps to one plan entry, assuming ExpansionIsland equality covers the
     * remaining fields.
     */
    private static ExpansionIsland cityIdentity(ExpansionIsland island) {
        ExpansionIsland ready = island.status().equals("ready") ? island : island.ready();
        return ready.reuseToken().isEmpty() ? ready : ready.withReuseToken("");
    }

    /**
     * Cached plans are dropped only when no island saved in the biome source has the same
     * identity, so discarding a variant of a saved island keeps its plans. The parent is also told
     * to discard the normalized key, not just the island as passed.
     */
    @Override
    public void discardUnpublishedContext(ExpansionIsland island) {
        super.discardUnpublishedContext(island);
        ExpansionIsland key = cityIdentity(island);
        if (source().islands().stream().noneMatch(saved -> cityIdentity(saved).equals(key))) {
            cityPlans.remove(key);
            cityPlacements21.remove(key);
            undergroundPlans.remove(key);
            undergroundPlans16.remove(key);
            citySupports.remove(key);
            citySupports16.remove(key);
            cityReservations16.remove(key);
            super.discardUnpublishedContext(key);
        }
    }

    /**
     * Returns EMPTY without caching for non-spatial generations, islands of another generation,
     * and non-origin islands whose climate is not lost_city. Otherwise it computes once per
     * identity. The computation fills the support, reservation, underground and placement maps as
     * side effects, which is why the accessors below call this before reading those maps.
     */
    public LostCityPlan lostCityPlan(ExpansionIsland island) {
        if (!ExpansionIsland.spatialGeneration(generation) || island.generation() != generation
                || (!island.origin() && !island.climate().equals("lost_city"))) return LostCityPlan.EMPTY;
        return cityPlans.computeIfAbsent(cityIdentity(island), ignored -> {
            long start = System.nanoTime();
            ExpansionChunkGenerator.Context terrain = context(island);
            if (generation == 21) {
                // Decoration protection only constrains the origin island; other islands pass
                // every position.
                LostCityTerrain21 sampled = new LostCityTerrain21(island, terrain.generator(),
                        terrain.random(), heightAccessor, pos -> island.origin()
                        && protectsDecoration(pos));
                LostCityPlanner21.Result placement = LostCityPlanner21.plan(island.seed(), island.centerX(),
                        island.centerZ(), island.diameter(), island.origin(), sampled);
                LostCityPlan surface = placement.surface();
                // Recomputing cityIdentity yields the same key that computeIfAbsent is filling, so
                // all maps stay aligned.
                cityPlacements21.put(cityIdentity(island), placement);
                citySupports16.put(cityIdentity(island), placement.supports());
                if (placement.reservation() != null) cityReservations16.put(cityIdentity(island), placement.reservation());
                var supports = new LostCityProtection16.Builder();
                for (LostCityPlanner16.Support support : placement.supports()) {
                    supports.addViaductSupport(support);
                }
                if (placement.reservation() != null) supports.addReservation(placement.reservation());
                // Districts in the final surface but not in the core surface go into the support
                // mask with an empty underground plan. Underground networks, which are planned
                // from the core only, then treat those districts as protected.
                List<LostCityPlan.District> extraDistricts = surface.districts().stream()
                        .filter(d -> !placement.core().surface().districts().contains(d)).toList();
                supports.add(new LostCityPlan(extraDistricts), new LostCityUnderground16.Plan(List.of(), 0));
                LostCityProtection16 supportMask = supports.build();
                // The adapter delegates terrain questions to the sampler. protectedAt also reports
                // positions covered by supports, the reservation and the extra districts.
                LostCityUnderground16.Plan underground = LostCityUnderground16.plan(island.seed(),
                        placement.core().surface(), new LostCityUnderground16.Terrain() {
                            @Override public boolean solid(int x, int y, int z) {
                                return sampled.solid(x, y, z);
                            }

                            @Override public boolean owns(int x, int z) {
                                return sampled.owns(x, z);
                            }

                            @Override public boolean exteriorAir(int x, int y, int z, int dx, int dz) {
                                return sampled.exteriorAir(x, y, z, dx, dz);
                            }

                            @Override public boolean protectedAt(int x, int y, int z) {
                                return supportMask.contains(x, y, z) || sampled.protectedAt(x, y, z);
                            }
                        });
                undergroundPlans16.put(cityIdentity(island), underground);
                SanctuaryMod.LOGGER.info("Lost City21 {} seed {}: {} city districts, {} underground networks, {} noise columns in {} ms",
                        island.id(), island.seed(), surface.districts().size(), underground.networks().size(),
                        sampled.columnsUsed(), (System.nanoTime() - start) / 1_000_000);
                SanctuaryMod.LOGGER.info("City21 extensions: {}", placement.diagnostics());
                return surface;
            }
            // Same flow as generation 21 but without the core and extension split: underground is
            // planned from the whole surface.
            if (generation == 16 || generation == 17 || generation == 19 || generation == 20) {
                LostCityTerrain16 sampled = new LostCityTerrain16(island, terrain.generator(), terrain.random(),
                        heightAccessor, pos -> island.origin() && protectsDecoration(pos));
                LostCityPlanner16.Result placement = LostCityPlanner16.plan(island.seed(), island.centerX(),
                        island.centerZ(), island.diameter(), island.origin(), sampled);
                LostCityPlan surface = placement.surface();
                citySupports16.put(cityIdentity(island), placement.supports());
                if (placement.reservation() != null) cityReservations16.put(cityIdentity(island), placement.reservation());
                var supports = new LostCityProtection16.Builder();
                for (LostCityPlanner16.Support support : placement.supports()) {
                    supports.addViaductSupport(support);
                }
                if (placement.reservation() != null) supports.addReservation(placement.reservation());
                LostCityProtection16 supportMask = supports.build();
                // This Terrain adapter matches the generation 21 one; only the surface passed in
                // differs.
                LostCityUnderground16.Plan underground = LostCityUnderground16.plan(island.seed(), surface,
                        new LostCityUnderground16.Terrain() {
                            @Override public boolean solid(int x, int y, int z) {
                                return sampled.solid(x, y, z);
                            }

                            @Override public boolean owns(int x, int z) {
                                return sampled.owns(x, z);
                            }

                            @Override public boolean exteriorAir(int x, int y, int z, int dx, int dz) {
                                return sampled.exteriorAir(x, y, z, dx, dz);
                            }

                            @Override public boolean protectedAt(int x, int y, int z) {
                                return supportMask.contains(x, y, z) || sampled.protectedAt(x, y, z);
                            }
                        });
                undergroundPlans16.put(cityIdentity(island), underground);
                SanctuaryMod.LOGGER.info("Lost City16 {} seed {}: {} city districts, {} underground networks, {} noise columns in {} ms",
                        island.id(), island.seed(), surface.districts().size(), underground.networks().size(),
                        sampled.columnsUsed(), (System.nanoTime() - start) / 1_000_000);
                return surface;
            }
            // Generation 15 writes into its own maps. Its Terrain interface has no exteriorAir,
            // and its planner produces no reservation.
            if (generation == 15) {
                LostCityTerrain15 sampled = new LostCityTerrain15(island, terrain.generator(), terrain.random(),
                        heightAccessor, pos -> island.origin() && protectsDecoration(pos));
                LostCityPlanner15.Result placement = LostCityPlanner15.plan(island.seed(), island.centerX(),
                        island.centerZ(), island.diameter(), island.origin(), sampled);
                LostCityPlan surface = placement.surface();
                citySupports.put(cityIdentity(island), placement.supports());
                LostCityProtection15.Builder supports = new LostCityProtection15.Builder();
                for (LostCityPlanner15.Support support : placement.supports()) {
                    supports.addViaductSupport(support);
                }
                LostCityProtection15 supportMask = supports.build();
                LostCityUnderground15.Plan underground = LostCityUnderground15.plan(island.seed(), surface,
                        new LostCityUnderground15.Terrain() {
                            @Override public boolean solid(int x, int y, int z) {
                                return sampled.solid(x, y, z);
                            }

                            @Override public boolean owns(int x, int z) {
                                return sampled.owns(x, z);
                            }

                            @Override public boolean protectedAt(int x, int y, int z) {
                                return supportMask.contains(x, y, z) || sampled.protectedAt(x, y, z);
                            }
                        });
                undergroundPlans.put(cityIdentity(island), underground);
                SanctuaryMod.LOGGER.info("Lost City15 {} seed {}: {} city districts, {} underground networks, {} noise columns in {} ms",
                        island.id(), island.seed(), surface.districts().size(), underground.networks().size(),
                        sampled.columnsUsed(), (System.nanoTime() - start) / 1_000_000);
                return surface;
            }
            // The remaining spatial generations use the column-sampling planner. Columns outside
            // the island report zero height, zero depth, not dry and not protected.
            LostCityPlan plan = LostCityPlanner.plan(island.seed(), island.centerX(), island.centerZ(),
                    island.diameter(), island.origin(), (x, z) -> {
                        if (!island.contains(x, z)) return new LostCityPlanner.Ground(0, 0, false, false);
                        NoiseColumn column = terrain.generator().getBaseColumn(x, z, heightAccessor,
                                terrain.random());
                        // Scans down from the top index to the first non-air block; an all-air
                        // column stops at zero.
                        int top = 383;
                        while (top > 0 && column.getBlock(top).isAir()) top--;
                        int bottom = top;
                        // Walks down through dry solid blocks, stopping at zero, after 24 steps,
                        // or at the first non-solid or fluid block. Example: top 100 with dry
                        // solid blocks down to 90 and air at 89 ends at bottom 89, so the depth is
                        // 11. A non-solid top block gives a depth of 0.
                        while (bottom > 0 && top - bottom < 24
                                && column.getBlock(bottom).isSolid()
                                && column.getBlock(bottom).getFluidState().isEmpty()) bottom--;
                        boolean dry = column.getBlock(top).isSolid()
                                && column.getBlock(top).getFluidState().isEmpty();
                        // Checked only on the origin island, for dry columns whose top is at least
                        // 168 with a dry depth of at least 6. Any other column is never marked as
                        // protected water.
                        boolean protectedWater = island.origin() && top >= 168 && dry && top - bottom >= 6
                                && PopulationHydrologyRuntime.protects(terrain.generator(), terrain.random(),
                                new BlockPos(x, top, z), 1, 30, 12);
                        return new LostCityPlanner.Ground(top, top - bottom, dry, protectedWater);
                    });
            SanctuaryMod.LOGGER.info("Lost City plan {} seed {}: {} districts in {} ms", island.id(),
                    island.seed(), plan.districts().size(), (System.nanoTime() - start) / 1_000_000);
            return plan;
        });
    }

    /**
     * For 16 to 21, the city mask is unioned with each experimental plan active at this
     * generation. Generation 15 uses its own mask, and generation 14 checks the published plan of
     * the island at the position. Every other generation returns false.
     */
    public boolean protectsCityDecoration(BlockPos pos) {
        if (generation == 16 || generation == 17 || generation == 19 || generation == 20
                || generation == 21) {
            return cityProtection16.contains(pos.getX(), pos.getY(), pos.getZ())
                    || ((generation == 17 || generation == 19 || generation == 20
                    || generation == 21)
                    && ruinsPlan17.protects(pos.getX(), pos.getY(), pos.getZ()))
                    || ((generation == 19 || generation == 20 || generation == 21)
                    && heritagePlan19.protects(pos.getX(), pos.getY(), pos.getZ()))
                    || (generation == 21 && transitPlan21.protects(
                            pos.getX(), pos.getY(), pos.getZ()));
        }
        if (generation == 15) return cityProtection15.contains(pos.getX(), pos.getY(), pos.getZ());
        if (generation != 14) return false;
        // A position outside every island, or an island with no published plan, is not protected.
        ExpansionIsland island = islandAt(pos.getX(), pos.getZ());
        LostCityPlan plan = island == null ? null : activeCityPlans.get(island.id());
        return plan != null && plan.contains(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Box intersection against the generation 15 mask; false for all other generations.
     */
    public boolean intersectsCityConstruction15(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return generation == 15 && cityProtection15.intersects(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Triggers planning, then returns the stored plan or a newly allocated empty plan when none
     * exists.
     */
    public LostCityUnderground15.Plan undergroundPlan(ExpansionIsland island) {
        if (generation != 15) return new LostCityUnderground15.Plan(List.of(), 0);
        lostCityPlan(island);
        return undergroundPlans.getOrDefault(cityIdentity(island), new LostCityUnderground15.Plan(List.of(), 0));
    }

    /**
     * Empty for other generations and for islands that got no city plan.
     */
    public List<LostCityPlanner15.Support> citySupports(ExpansionIsland island) {
        if (generation != 15) return List.of();
        lostCityPlan(island);
        return citySupports.getOrDefault(cityIdentity(island), List.of());
    }

    /**
     * Box intersection against the shared mask used by generations 16 to 21.
     */
    public boolean intersectsCityConstruction16(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return (generation == 16 || generation == 17 || generation == 19 || generation == 20
                || generation == 21) && cityProtection16.intersects(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Same pattern as undergroundPlan, reading the map used by generations 16 to 21.
     */
    public LostCityUnderground16.Plan undergroundPlan16(ExpansionIsland island) {
        if (generation != 16 && generation != 17 && generation != 19 && generation != 20
                && generation != 21) return new LostCityUnderground16.Plan(List.of(), 0);
        lostCityPlan(island);
        return undergroundPlans16.getOrDefault(cityIdentity(island), new LostCityUnderground16.Plan(List.of(), 0));
    }

    /**
     * Supports come from the 16 or 21 planner, depending on which branch planned the island.
     */
    public List<LostCityPlanner16.Support> citySupports16(ExpansionIsland island) {
        if (generation != 16 && generation != 17 && generation != 19 && generation != 20
                && generation != 21) return List.of();
        lostCityPlan(island);
        return citySupports16.getOrDefault(cityIdentity(island), List.of());
    }

    /**
     * Null when the generation has no reservations, or when planning produced none for this
     * island.
     */
    public LostCityPlanner16.Fallback cityReservation16(ExpansionIsland island) {
        if (generation != 16 && generation != 17 && generation != 19 && generation != 20
                && generation != 21) return null;
        lostCityPlan(island);
        return cityReservations16.get(cityIdentity(island));
    }

    /**
     * A single-structure set whose entry matches one of the mod's keys goes to that structure's
     * own search. Ruins, heritage and transit are routed only for generations that plan them; the
     * Lost City search applies to any generation. Everything else goes to the parent search.
     */
    @Override
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level,
            HolderSet<Structure> structures, BlockPos origin, int radius, boolean skipReferenced) {
        if (structures.size() == 1 && structures.get(0).is(LostCityStructures.KEY)) {
            return LostCityStructures.findNearest(level, structures, origin, radius, skipReferenced);
        }
        if ((generation == 17 || generation == 19 || generation == 20 || generation == 21)
                && structures.size() == 1 && structures.get(0).is(RuinsStructures17.KEY)) {
            return RuinsStructures17.findNearest(level, structures, origin, radius, skipReferenced);
        }
        if ((generation == 19 || generation == 20 || generation == 21) && structures.size() == 1
                && structures.get(0).is(HeritageStructures19.KEY)) {
            return HeritageStructures19.findNearest(level, structures, origin, radius, skipReferenced);
        }
        if (generation == 21 && structures.size() == 1 && structures.get(0).is(TransitStructures21.KEY)) {
            return TransitStructures21.findNearest(
                    level, structures, origin, radius, skipReferenced);
        }
        return super.findNearestMapStructure(level, structures, origin, radius, skipReferenced);
    }

    /**
     * Non-origin islands use the parent context. For the origin, double-checked locking on the
     * volatile field builds, once per instance, a noise generator from the unified settings named
     * after the capacity's player count, plus a RandomState seeded by the island seed. It throws
     * if registries are not attached yet.
     */
    @Override
    protected ExpansionChunkGenerator.Context context(ExpansionIsland island) {
        if (!island.origin()) return super.context(island);
        ExpansionChunkGenerator.Context current = originContext;
        if (current != null) return current;
        synchronized (this) {
            if (originContext == null) {
                if (registries == null) throw new IllegalStateException("Sanctuary used before world attachment");
                Holder.Reference<NoiseGeneratorSettings> settings = registries.lookupOrThrow(Registries.NOISE_SETTINGS)
                        .getOrThrow(ResourceKey.create(Registries.NOISE_SETTINGS,
                                SanctuaryMod.id("unified_" + capacity().players())));
                NoiseBasedChunkGenerator delegate = new NoiseBasedChunkGenerator(source(), settings);
                RandomState random = RandomState.create(registries.lookupOrThrow(Registries.NOISE),
                        island.seed(), settings.value());
                originContext = new ExpansionChunkGenerator.Context(delegate, random);
            }
            return originContext;
        }
    }

    /**
     * Reads the origin context without creating it, so it throws until context() has run for the
     * origin island.
     */
    public PopulationGenerationContext.Binding starterContext() {
        ExpansionChunkGenerator.Context current = originContext;
        if (current == null) throw new IllegalStateException("Sanctuary used before world attachment");
        return new PopulationGenerationContext.Binding(current.generator(), current.random());
    }

    /**
     * The parent's afterTerrain runs only for non-origin islands. Then, for generations 16 to 21
     * with structures on, every block of the island's reserved box inside this chunk is set to
     * air.
     */
    @Override
    protected void afterTerrain(ExpansionIsland island, ChunkAccess chunk) {
        if (!island.origin()) super.afterTerrain(island, chunk);
        if ((generation == 16 || generation == 17 || generation == 19 || generation == 20
                || generation == 21) && cityStructuresEnabled) {
            // Reads the map directly without planning, so nothing is cleared for an island whose
            // plan has not been computed yet.
            LostCityPlanner16.Fallback reserved = cityReservations16.get(cityIdentity(island));
            if (reserved == null) return;
            BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
            var at = chunk.getPos();
            // X and Z are clamped to the chunk, while Y spans the whole reserved range. Example:
            // reserved x 10..40 in a chunk covering 16..31 clears x 16..31; a box outside the
            // chunk leaves the loops empty.
            for (int x = Math.max(reserved.minX(), at.getMinBlockX()); x <= Math.min(
                    reserved.maxX(), at.getMaxBlockX()); x++) {
                for (int z = Math.max(reserved.minZ(), at.getMinBlockZ()); z <= Math.min(
                        reserved.maxZ(), at.getMaxBlockZ()); z++) {
                    for (int y = reserved.minY(); y <= reserved.maxY(); y++) {
                        chunk.setBlockState(mutable.set(x, y, z), Blocks.AIR
                                .defaultBlockState(), 0);
                    }
                }
            }
        }
    }
}
