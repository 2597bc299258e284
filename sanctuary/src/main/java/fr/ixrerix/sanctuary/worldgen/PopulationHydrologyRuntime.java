/*
 * Plans water and lava for each island region of a population world and writes those plans into
 * chunks. Plans are built lazily per RandomState and kept in a weakly keyed in-memory cache. When
 * bindCache has attached a persistent cache, plans are first read from it as JSON and written back
 * after building. A plan is built by probing the final density through a sign-only memo, creating
 * the water plan, opening banks on the unified presets, deriving lava from the finished water plan
 * and translating both into world coordinates. apply checks that the terrain agrees with the plan
 * before writing any block, and protects tells whether a box around a base overlaps any planned
 * feature.
 */
package fr.ixrerix.sanctuary.worldgen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.loading.DerivedPlanCache;
import fr.ixrerix.sanctuary.loading.PreloadProgress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public final class PopulationHydrologyRuntime {
    /**
     * Water and lava are held in world coordinates; the region field lets restore reject a stored
     * plan whose region does not match the one requested.
     */
    public record RegionPlan(IslandCapacity.Region region, PopulationHydrology.Plan water, PopulationLavaDeposit.Plan lava) {}

    /**
     * One in-memory plan cache per RandomState. Weak keys let a discarded state's plans be
     * collected, and compound lookups also lock the map itself.
     */
    private static final Map<RandomState, PopulationPlanCache<IslandCapacity.Region, RegionPlan>> WORLDS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /** Persistent plan caches bound to a RandomState by bindCache; weak keys like WORLDS. */
    private static final Map<RandomState, CacheBinding> CACHES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * The server is kept only to report cache_read and cache_write phases to PreloadProgress.
     */
    private record CacheBinding(DerivedPlanCache cache, MinecraftServer server) {}
    /**
     * Region plans are stored as JSON trees; the lava access point is written as an array of zero
     * or one position, because Gson cannot reach into Optional.
     */
    private static final Gson PLAN_JSON = new GsonBuilder()
            .registerTypeAdapter(new TypeToken<Optional<PopulationLavaDeposit.Position>>() {}.getType(),
                    (JsonSerializer<Optional<PopulationLavaDeposit.Position>>) (value, type, context) -> {
                        JsonArray array = new JsonArray();
                        value.ifPresent(position -> array.add(context.serialize(position)));
                        return array;
                    })
            .registerTypeAdapter(new TypeToken<Optional<PopulationLavaDeposit.Position>>() {}.getType(),
                    (JsonDeserializer<Optional<PopulationLavaDeposit.Position>>) (json, type, context) ->
                            json.getAsJsonArray().isEmpty() ? Optional.empty()
                                    : Optional.of(context.deserialize(json.getAsJsonArray().get(0), PopulationLavaDeposit.Position.class)))
            .create();

    /**
     * True only for the unified_5, unified_10 and unified_20 presets; regionPlan uses it to decide
     * whether bank outlets are opened.
     */
    public static boolean current30(NoiseBasedChunkGenerator generator) {
        Holder<NoiseGeneratorSettings> settings = generator.generatorSettings();
        return settings.is(SanctuaryMod.id("unified_5"))
                || settings.is(SanctuaryMod.id("unified_10"))
                || settings.is(SanctuaryMod.id("unified_20"));
    }

    private PopulationHydrologyRuntime() {}

    /**
     * Binds the RandomState to a persistent plan cache: region plans built for it are first read
     * from the cache and saved to it once built. The disabled cache reads nothing and saves
     * nothing, so unbound and disabled states both just build the plans.
     */
    public static void bindCache(RandomState state, DerivedPlanCache cache, MinecraftServer server) {
        // A later call for the same state replaces the earlier binding.
        CACHES.put(state, new CacheBinding(cache, server));
    }

    /** A stored plan counts only for the region it was built for. */
    private static RegionPlan restore(JsonElement json, IslandCapacity.Region region) {
        RegionPlan stored = PLAN_JSON.fromJson(json, RegionPlan.class);
        // Returning null makes the read count as a miss, so regionPlan builds the plan afresh.
        return stored != null && region.equals(stored.region()) ? stored : null;
    }

    public static boolean enabled(NoiseBasedChunkGenerator generator) {
        return IslandCapacity.forGenerator(generator) != null;
    }

    public static IslandCapacity capacity(NoiseBasedChunkGenerator generator) {
        // Throws NullPointerException with this message when the generator has no island capacity;
        // callers that may see other generators check enabled first, as apply does.
        return Objects.requireNonNull(IslandCapacity.forGenerator(generator), "Population generation is not enabled");
    }

    private static PopulationPlanCache<IslandCapacity.Region, RegionPlan> regions(RandomState state) {
        // Synchronizing on the wrapper takes the same lock the synchronized map uses, so
        // concurrent callers for one state receive the same cache instance.
        synchronized (WORLDS) {
            return WORLDS.computeIfAbsent(state, ignored -> new PopulationPlanCache<>());
        }
    }

    /**
     * Unlike regions, this never creates a cache, so an unseen state reports 0.
     */
    public static int cachedRegionCount(RandomState state) {
        PopulationPlanCache<IslandCapacity.Region, RegionPlan> regions;
        synchronized (WORLDS) {
            regions = WORLDS.get(state);
        }
        if (regions == null) {
            return 0;
        }
        return regions.size();
    }

    public static RegionPlan regionPlan(
            NoiseBasedChunkGenerator generator,
            RandomState state,
            IslandCapacity.Region region
    ) {
        IslandCapacity capacity = capacity(generator);
        PopulationPlanCache<IslandCapacity.Region, RegionPlan> regions = regions(state);
        // The supplier tries the persistent cache first and builds the plan only on a miss, so a
        // stored plan skips all density sampling.
        return regions.getOrCreate(region, () -> {
            CacheBinding cache = CACHES.get(state);
            // One entry per region coordinate pair; for example, region (2, -1) is stored as
            // hydrology-2_-1.
            String entry = "hydrology-" + region.x() + "_" + region.z();
            if (cache != null) {
                // try-with-resources closes the progress phase even if the read throws.
                try (PreloadProgress.Scope phase = PreloadProgress.phase(cache.server(), "cache_read")) {
                    RegionPlan stored = cache.cache().read(entry, JsonElement.class, json -> restore(json, region));
                    if (stored != null) {
                        return stored;
                    }
                }
            }
            long start = System.nanoTime();
            DensityFunction density = generator.generatorSettings().value().noiseRouter().finalDensity();
            DensitySampler sampler = state.getSampler(density);
            // The planners work in region-local x and z; the lambda shifts them by the region
            // origin before sampling. Any world column at or beyond terrainLimit from the world
            // origin reads as air without sampling; with a limit of 1000, the point (800, 600) has
            // a distance of exactly 1000 and gets -1.
            SignMemo memo = new SignMemo((x, y, z) -> {
                long wx = (long) x + region.originX();
                long wz = (long) z + region.originZ();
                if (Math.hypot(wx, wz) >= capacity.terrainLimit()) {
                    return -1.0F;
                }
                return sampler.sampleValue(SamplerContext.EMPTY_UNCACHED, (int) wx, y, (int) wz);
            });
            // The seed comes from the world seed and the region, so each region's plan does not
            // depend on the order in which regions are generated.
            long seed = PopulationIslandDensity.regionSeed(state.seed(), region);
            PopulationHydrology.Plan water = PopulationHydrology.create(seed, memo).admitted();
            if (current30(generator)) {
                // On the unified presets the banks are opened before lava planning, so the lava
                // plan is built against the final water plan.
                water = BankOutlets30.openBanks(seed, water, memo, 6);
            }
            // Lava planning takes the water plan as input, so it must run after the water plan is
            // complete.
            PopulationLavaDeposit.Plan lava = PopulationLavaDeposit.create(seed, memo, water).admitted();
            // Both plans are built in local coordinates and are translated here once; every query
            // and apply relies on the translated form.
            RegionPlan result = new RegionPlan(
                    region,
                    water.translated(region.originX(), region.originZ()),
                    lava.translated(region.originX(), region.originZ())
            );
            // memo.samples counts distinct probed heights, not calls, and the counts come from the
            // untranslated plans.
            SanctuaryMod.LOGGER.info("Population {} seed {} region {},{}: {} features, {} water columns, {} lava sources, {} density probes, {} ms",
                    capacity.players(), state.seed(), region.x(), region.z(),
                    water.features().size(), water.cells().size(), lava.lavaCells().size(), memo.samples,
                    (System.nanoTime() - start) / 1_000_000L);
            if (cache != null) {
                // The cache is optional: a plan that cannot be encoded is simply not saved.
                try (PreloadProgress.Scope phase = PreloadProgress.phase(cache.server(), "cache_write")) {
                    cache.cache().write(entry, PLAN_JSON.toJsonTree(result));
                } catch (RuntimeException error) {
                    // Only a RuntimeException is caught here; the built plan is still returned and
                    // kept in memory.
                    SanctuaryMod.LOGGER.warn("Could not encode hydrology plan {}: {}", entry, error.toString());
                }
            }
            return result;
        });
    }

    public static RegionPlan regionPlan(ServerLevel level, IslandCapacity.Region region) {
        // The level must carry a population binding; otherwise this throws NullPointerException
        // with the given message.
        PopulationGenerationContext.Binding binding = Objects.requireNonNull(
                PopulationGenerationContext.of(level),
                "Population world required"
        );
        return regionPlan(binding.generator(), binding.random(), region);
    }

    public static List<RegionPlan> plansIntersecting(
            NoiseBasedChunkGenerator generator,
            RandomState state,
            int minX,
            int minZ,
            int maxX,
            int maxZ
    ) {
        IslandCapacity capacity = capacity(generator);
        // Every region between the regions of the two corners is visited, inclusive on both ends.
        IslandCapacity.Region first = capacity.regionAt(minX, minZ);
        IslandCapacity.Region last = capacity.regionAt(maxX, maxZ);
        List<RegionPlan> plans = new ArrayList<>();
        for (int x = first.x(); x <= last.x(); x++) {
            for (int z = first.z(); z <= last.z(); z++) {
                IslandCapacity.Region region = new IslandCapacity.Region(x, z);
                // This is the axis distance from the world origin to the nearest edge of the
                // region, or 0 if the region spans the axis. Span 512..1023 gives 512, span
                // -1024..-513 gives 513, and span -10..10 gives 0.
                double nearestX = Math.max(0, Math.max(region.minX(), -region.maxX()));
                double nearestZ = Math.max(0, Math.max(region.minZ(), -region.maxZ()));
                // Regions lying wholly at or beyond terrainLimit are skipped without building a
                // plan.
                if (Math.hypot(nearestX, nearestZ) < capacity.terrainLimit()) {
                    plans.add(regionPlan(generator, state, region));
                }
            }
        }
        // The returned list is an unmodifiable copy.
        return List.copyOf(plans);
    }

    public static List<PopulationHydrology.Cell> cellsInChunk(NoiseBasedChunkGenerator generator, RandomState state, int cx, int cz) {
        // Chunks outside the existing area get no cells and trigger no plan build; otherwise the
        // plan comes from the region holding the chunk's minimum-corner block.
        if (!capacity(generator).areaExists(cx, cz)) {
            return List.of();
        }
        return regionPlan(generator, state, capacity(generator).regionAt(cx * 16, cz * 16)).water().cellsInChunk(cx, cz);
    }

    public static List<PopulationHydrology.Cell> cellsAt(NoiseBasedChunkGenerator generator, RandomState state, int x, int z) {
        // Columns at or beyond terrainLimit return no cells without building a plan.
        if (Math.hypot(x, z) >= capacity(generator).terrainLimit()) {
            return List.of();
        }
        return regionPlan(generator, state, capacity(generator).regionAt(x, z)).water().cellsAt(x, z);
    }

    public static PopulationHydrology.Cell cellAt(NoiseBasedChunkGenerator generator, RandomState state, int x, int y, int z) {
        for (PopulationHydrology.Cell cell : cellsAt(generator, state, x, z)) {
            // A cell covers heights from one block below its sediment up to the higher of its
            // water and carve tops; bedY 60, sediment 2, waterY 63 and carveTop 65 cover 57..65.
            // The first matching cell is returned, or null if none matches.
            if (y >= cell.bedY() - cell.sedimentDepth() - 1
                    && y <= Math.max(cell.waterY(), cell.carveTop())) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Caches only the sign of the density per column: words 0-5 mark sampled heights,
     * words 6-11 mark heights whose density was positive.
     */
    private static final class SignMemo implements PopulationHydrology.Sampler {
        /**
         * The wrapped sampler is called at most once for each (x, y, z); twelve 64-bit words per
         * column cover heights 0 to 383.
         */
        final PopulationHydrology.Sampler original;
        /**
         * Keyed by packed column; the memo lives only for one plan build, so memory grows with the
         * columns probed while building that plan.
         */
        final Map<Long, long[]> columns = new HashMap<>();
        /**
         * Counts distinct heights actually sampled; it is reported in the build log.
         */
        long samples;

        SignMemo(PopulationHydrology.Sampler original) {
            this.original = original;
        }

        @Override
        public float sample(int x, int y, int z) {
            // Heights outside the six words of the bitset read as air without sampling.
            if (y < 0 || y >= 384) {
                return -1.0F;
            }
            // x fills the high 32 bits and z the low 32; masking z stops a negative z from
            // sign-extending over x. For x = 1 and z = -1 the key is 0x1_ffffffff.
            long key = ((long) x << 32) | (z & 0xffff_ffffL);
            long[] bits = columns.computeIfAbsent(key, ignored -> new long[12]);
            // For y = 130 the word is 2 and the bit is 2; the sign bit sits at the same position
            // in word 8.
            int word = y >>> 6;
            long mask = 1L << (y & 63);
            if ((bits[word] & mask) == 0L) {
                samples++;
                // Zero density counts as not positive and so reads as air.
                if (original.sample(x, y, z) > 0.0F) {
                    bits[word + 6] |= mask;
                }
                bits[word] |= mask;
            }
            // Callers get only +1 or -1, never the density's magnitude.
            return (bits[word + 6] & mask) != 0L ? 1.0F : -1.0F;
        }
    }

    public static void apply(
            NoiseBasedChunkGenerator generator,
            RandomState randomState,
            ChunkAccess chunk
    ) {
        // A no-op for generators without island capacity and for chunks outside the existing area.
        if (!enabled(generator)) {
            return;
        }
        ChunkPos chunkPos = chunk.getPos();
        if (!capacity(generator).areaExists(chunkPos.x(), chunkPos.z())) return;
        RegionPlan region = regionPlan(
                generator,
                randomState,
                capacity(generator).regionAt(chunkPos.getMinBlockX(), chunkPos.getMinBlockZ())
        );
        PopulationHydrology.Plan plan = region.water();
        List<PopulationHydrology.Cell> cells = plan.cellsInChunk(chunkPos.x(), chunkPos.z());
        List<PopulationHydrology.Spring> springs = plan.springsInChunk(chunkPos.x(), chunkPos.z());
        // Collects the outlets of springs, spills and lava falls that lie in this chunk; x >> 4
        // floors, so x = -1 belongs to chunk -1. The list is mutable because spills and falls are
        // appended to it.
        ArrayList<PopulationHydrology.Position> outlets = new ArrayList<>(plan.springs().stream()
                .map(PopulationHydrology.Spring::outlet)
                .filter(candidate -> candidate.x() >> 4 == chunkPos.x() && candidate.z() >> 4 == chunkPos.z())
                .toList());
        for (PopulationHydrology.Spill spill : plan.spills()) {
            PopulationHydrology.Position outlet = spill.outlet();
            if (outlet.x() >> 4 == chunkPos.x() && outlet.z() >> 4 == chunkPos.z()) {
                outlets.add(outlet);
            }
        }
        PopulationLavaDeposit.Plan lava = region.lava();
        for (PopulationLavaFlows.Fall fall : lava.falls()) {
            PopulationLavaDeposit.Position outlet = fall.outlet();
            if (outlet.x() >> 4 == chunkPos.x() && outlet.z() >> 4 == chunkPos.z()) {
                // Lava fall outlets are converted to the water Position type so that all outlets
                // share one list; outlets are only marked, never written.
                outlets.add(new PopulationHydrology.Position(outlet.x(), outlet.y(), outlet.z()));
            }
        }
        List<PopulationLavaDeposit.Cell> lavaCells = lava.cellsInChunk(chunkPos.x(), chunkPos.z());
        List<PopulationLavaDeposit.Position> lavaSupports = lava.supportsInChunk(chunkPos.x(), chunkPos.z());
        // With nothing to place, the chunk is left untouched, heightmaps included.
        if (cells.isEmpty()
                && springs.isEmpty()
                && outlets.isEmpty()
                && lavaCells.isEmpty()
                && lavaSupports.isEmpty()) {
            return;
        }
        // Every check runs before the first write, so a mismatch throws with the chunk still
        // unchanged.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (PopulationHydrology.Cell cell : cells) {
            // Outlet cells skip only this solidity check; they are still written below.
            if (plan.isOutletCell(cell)) {
                continue;
            }
            // Checks from one block below the sediment up to the bed; bedY 60 with sediment 2
            // checks 57..60.
            for (int y = cell.bedY() - cell.sedimentDepth() - 1; y <= cell.bedY(); y++) {
                requireSolid(chunk, pos.set(cell.x(), y, cell.z()), randomState.seed());
            }
        }
        for (PopulationHydrology.Spring spring : springs) {
            PopulationHydrology.Position source = spring.source();
            requireSolid(chunk, pos.set(source.x(), source.y(), source.z()), randomState.seed());
        }
        for (PopulationLavaDeposit.Position support : lavaSupports) {
            requireSolid(chunk, pos.set(support.x(), support.y(), support.z()), randomState.seed());
            // A support must also be something lava cannot ignite, or generation fails.
            if (chunk.getBlockState(pos).ignitedByLava()) {
                throw new IllegalStateException("Lava pocket requires nonflammable natural support at " + pos);
            }
        }
        for (PopulationLavaDeposit.Cell cell : lavaCells) {
            requireSolid(chunk, pos.set(cell.x(), cell.y(), cell.z()), randomState.seed());
        }
        for (PopulationHydrology.Cell cell : cells) {
            // Sediment fills downwards from the bed, with depth 0 at bedY, so sediment 2 at bedY
            // 60 replaces 60 and 59. Block 58 and block 57 were only checked.
            for (int depth = 0; depth < cell.sedimentDepth(); depth++) {
                pos.set(cell.x(), cell.bedY() - depth, cell.z());
                BlockState material = PopulationMaterials.sedimentBlock(cell, randomState.seed(), depth);
                chunk.setBlockState(pos, material, 0);
            }
            // Above the bed, water fills up to waterY when the cell has water, and air fills the
            // rest up to the carve top; bedY 60, waterY 63 and carveTop 65 give water at 61..63
            // and air at 64..65.
            for (int y = cell.bedY() + 1; y <= Math.max(cell.waterY(), cell.carveTop()); y++) {
                pos.set(cell.x(), y, cell.z());
                chunk.setBlockState(
                        pos,
                        cell.hasWater() && y <= cell.waterY()
                                ? Blocks.WATER.defaultBlockState()
                                : Blocks.AIR.defaultBlockState(),
                        0
                );
                if (cell.hasWater() && y <= cell.waterY()) {
                    // Placed fluid is queued for the chunk's post-processing pass.
                    chunk.markPosForPostProcessing(pos);
                }
            }
        }
        for (PopulationHydrology.Spring spring : springs) {
            PopulationHydrology.Position source = spring.source();
            pos.set(source.x(), source.y(), source.z());
            // The spring source was required to be solid and is now turned into water.
            chunk.setBlockState(pos, Blocks.WATER.defaultBlockState(), 0);
            chunk.markPosForPostProcessing(pos);
        }
        for (PopulationLavaDeposit.Cell cell : lavaCells) {
            pos.set(cell.x(), cell.y(), cell.z());
            chunk.setBlockState(
                    pos,
                    (cell.lava() ? Blocks.LAVA : Blocks.AIR).defaultBlockState(),
                    0
            );
            // Only lava is queued; air cells are not.
            if (cell.lava()) chunk.markPosForPostProcessing(pos);
        }
        // Outlets keep their block and are only queued for post-processing.
        for (PopulationHydrology.Position outlet : outlets) {
            pos.set(outlet.x(), outlet.y(), outlet.z());
            chunk.markPosForPostProcessing(pos);
        }
        // Surface and floor heightmaps are rebuilt because the columns changed.
        Heightmap.primeHeightmaps(chunk, EnumSet.of(
                Heightmap.Types.WORLD_SURFACE_WG,
                Heightmap.Types.OCEAN_FLOOR_WG));
    }

    public static boolean protects(
            NoiseBasedChunkGenerator generator,
            RandomState randomState,
            BlockPos base,
            int radius,
            int height,
            int rootDepth
    ) {
        // The horizontal square around the base spans 2·radius+1 blocks; any region plan it
        // touches is built if not yet cached.
        for (RegionPlan region : plansIntersecting(
                generator,
                randomState,
                base.getX() - radius,
                base.getZ() - radius,
                base.getX() + radius,
                base.getZ() + radius
        )) {
            if (protects(region, base, radius, height, rootDepth)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns at the first overlap. Each kind of feature is padded by its own margin in every
     * direction, so bases keep a wider berth from lava flows than from cells.
     */
    private static boolean protects(
            RegionPlan region,
            BlockPos base,
            int radius,
            int height,
            int rootDepth
    ) {
        PopulationHydrology.Plan water = region.water();
        PopulationLavaDeposit.Plan lava = region.lava();
        // The vertical band runs from rootDepth below the base to height above it.
        int low = base.getY() - rootDepth;
        int high = base.getY() + height;
        // Cells are looked up column by column, so the cost grows with (2·radius+1)².
        for (int x = base.getX() - radius; x <= base.getX() + radius; x++) {
            for (int z = base.getZ() - radius; z <= base.getZ() + radius; z++) {
                for (PopulationHydrology.Cell cell : water.cellsAt(x, z)) {
                    // The cell's span here reaches up to carveTop, from one block below its
                    // sediment.
                    if (low <= cell.carveTop()
                            && high >= cell.bedY() - cell.sedimentDepth() - 1) {
                        return true;
                    }
                }
            }
        }
        for (PopulationHydrology.Spring spring : water.springs()) {
            PopulationHydrology.FlowBounds bounds = spring.flowBounds();
            // Interval overlap with 2 blocks of padding: a base at x 100 with radius 3 still
            // overlaps a spring flow whose maxX is 95, since 97 <= 97.
            if (base.getX() + radius >= bounds.minX() - 2
                    && base.getX() - radius <= bounds.maxX() + 2
                    && base.getZ() + radius >= bounds.minZ() - 2
                    && base.getZ() - radius <= bounds.maxZ() + 2
                    && low <= bounds.maxY() + 2
                    && high >= bounds.minY() - 2) {
                return true;
            }
            PopulationHydrology.Position source = spring.source();
            // The spring source is also tested with a larger margin of 3 on each axis.
            if (Math.abs(base.getX() - source.x()) <= radius + 3
                    && Math.abs(base.getZ() - source.z()) <= radius + 3
                    && low <= source.y() + 3
                    && high >= source.y() - 3) {
                return true;
            }
        }
        for (PopulationHydrology.FlowBounds bounds : lava.flowBounds()) {
            // Lava flow bounds get the widest padding, 8 blocks.
            if (base.getX() + radius >= bounds.minX() - 8
                    && base.getX() - radius <= bounds.maxX() + 8
                    && base.getZ() + radius >= bounds.minZ() - 8
                    && base.getZ() - radius <= bounds.maxZ() + 8
                    && low <= bounds.maxY() + 8
                    && high >= bounds.minY() - 8) {
                return true;
            }
        }
        for (PopulationHydrology.Spill spill : water.spills()) {
            PopulationHydrology.FlowBounds bounds = spill.flowBounds();
            if (base.getX() + radius >= bounds.minX() - 3
                    && base.getX() - radius <= bounds.maxX() + 3
                    && base.getZ() + radius >= bounds.minZ() - 3
                    && base.getZ() - radius <= bounds.maxZ() + 3
                    && low <= bounds.maxY() + 3
                    && high >= bounds.minY() - 3) {
                return true;
            }
        }
        // Lava cells and supports are scanned across the whole region plan, not just the square.
        for (PopulationLavaDeposit.Cell cell : lava.cells()) {
            if (Math.abs(base.getX() - cell.x()) <= radius + 2
                    && Math.abs(base.getZ() - cell.z()) <= radius + 2
                    && low <= cell.y() + 2
                    && high >= cell.y() - 2) {
                return true;
            }
        }
        for (PopulationLavaDeposit.Position support : lava.supports()) {
            if (Math.abs(base.getX() - support.x()) <= radius + 2
                    && Math.abs(base.getZ() - support.z()) <= radius + 2
                    && low <= support.y() + 2
                    && high >= support.y() - 2) {
                return true;
            }
        }
        return false;
    }

    private static void requireSolid(ChunkAccess chunk, BlockPos pos, long seed) {
        // Only a block whose collision shape is a full cube passes; air, fluids and partial blocks
        // throw, and the message includes the position and the seed.
        if (!chunk.getBlockState(pos).isCollisionShapeFullBlock(chunk, pos)) {
            throw new IllegalStateException("Population hydrology differs from terrain at "
                    + pos + " for seed " + seed);
        }
    }
}
