/*
 * Builds, caches and writes per-region water and lava plans for worlds whose noise generator has
 * an island capacity. regionPlan samples the generator's final density through a SignMemo and
 * builds a water plan, an optional River30 overlay and then a lava plan that depends on the water.
 * It caches the result per RandomState and region. apply writes a chunk's share of that plan, and
 * the query methods (cellsAt, cellAt, plansIntersecting, protects) read the same cached plans.
 * Both caches hold their RandomState keys weakly.
 */
package fr.ixrerix.sanctuary.worldgen;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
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
	 * Both plans are stored already translated to world block coordinates, so callers never add
	 * the region origin themselves.
	 */
	public record RegionPlan(IslandCapacity.Region region, PopulationHydrology.Plan water,
			PopulationLavaDeposit.Plan lava) {
	}

	/**
	 * Each world's RandomState gets its own plan cache; callers lock on the map so that
	 * computeIfAbsent and get agree on a single cache per state.
	 */
	private static final Map<RandomState, PopulationPlanCache<
			IslandCapacity.Region,
			RegionPlan>> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Holds one world-wide river plan per RandomState, shared by every region of that world; it is
	 * only read or filled inside a synchronized block on the map.
	 */
	private static final Map<RandomState, PopulationHydrology.Plan> RIVERS30 = new WeakHashMap<>();

	/**
	 * Decides whether regionPlan opens banks and overlays the River30 network; only the three
	 * unified settings enable it.
	 */
	public static boolean current30(NoiseBasedChunkGenerator generator) {
		Holder<NoiseGeneratorSettings> settings = generator.generatorSettings();
		return settings.is(SanctuaryMod.id("unified_5")) || settings.is(SanctuaryMod.id("unified_10"))
				|| settings.is(SanctuaryMod.id("unified_20"));
	}

	/**
	 * The plan is built while the lock is held, so concurrent callers for any state wait for the
	 * first build. Unlike regionPlan, the sampler here takes world coordinates directly, with no
	 * region offset or terrain-limit cut.
	 */
	public static PopulationHydrology.Plan river30(
			NoiseBasedChunkGenerator generator,
			RandomState state) {
		synchronized (RIVERS30) {
			return RIVERS30.computeIfAbsent(state, ignored -> {
				DensitySampler sampler = state.getSampler(
						generator.generatorSettings().value().noiseRouter().finalDensity());
				PopulationHydrology.Plan plan = River30.create(
						state.seed(),
						(int)capacity(generator).radius(),
						new SignMemo((x, y, z) -> sampler.sampleValue(SamplerContext.EMPTY_UNCACHED, x, y, z)));
				SanctuaryMod.LOGGER.info(
						"River30 seed {}: {} cells, {} outlets, {} path points",
						state.seed(),
						plan.cells().size(),
						plan.spills().size(),
						plan.features().stream().mapToInt(f -> f.path().size()).sum());
				return plan;
			});
		}
	}

	private PopulationHydrologyRuntime() {
	}

	public static boolean enabled(NoiseBasedChunkGenerator generator) {
		return IslandCapacity.forGenerator(generator) != null;
	}

	/**
	 * Throws NullPointerException with a fixed message when the generator has no capacity; enabled
	 * is the non-throwing check.
	 */
	public static IslandCapacity capacity(NoiseBasedChunkGenerator generator) {
		return Objects.requireNonNull(IslandCapacity.forGenerator(generator), "Population generation is not enabled");
	}

	private static PopulationPlanCache<
			IslandCapacity.Region,
			RegionPlan> regions(RandomState state) {
		synchronized (WORLDS) {
			return WORLDS.computeIfAbsent(state, ignored -> new PopulationPlanCache<>());
		}
	}

	/**
	 * Reads without creating a cache, so asking about an unseen state returns 0 and leaves the map
	 * unchanged.
	 */
	public static int cachedRegionCount(RandomState state) {
		PopulationPlanCache<
				IslandCapacity.Region,
				RegionPlan> regions;
		synchronized (WORLDS) {
			regions = WORLDS.get(state);
		}
		if (regions == null)
			return 0;
		return regions.size();
	}

	/**
	 * The supplier runs only when the region's cache has no plan yet. It builds everything in
	 * region-local coordinates and translates to world coordinates at the end.
	 */
	public static RegionPlan regionPlan(
			NoiseBasedChunkGenerator generator,
			RandomState state,
			IslandCapacity.Region region) {
		IslandCapacity capacity = capacity(generator);
		PopulationPlanCache<
				IslandCapacity.Region,
				RegionPlan> regions = regions(state);
		return regions.getOrCreate(region, () -> {
			long start = System.nanoTime();
			DensityFunction density = generator.generatorSettings()
					.value()
					.noiseRouter()
					.finalDensity();
			DensitySampler sampler = state.getSampler(density);
			// Local x,z are shifted by the region origin in long arithmetic. For example, origin
			// (512, -256) and local (10, 3) give world (522, -253). Columns at or past
			// terrainLimit from the world origin read as empty (-1) without sampling.
			SignMemo memo = new SignMemo((x, y, z) -> {
				long wx = (long)x + region.originX();
				long wz = (long)z + region.originZ();
				if (Math.hypot(wx, wz) >= capacity.terrainLimit())
					return -1.0F;
				return sampler.sampleValue(
						SamplerContext.EMPTY_UNCACHED,
						(int)wx,
						y,
						(int)wz);
			});
			// The seed is derived from the world seed and the region, so each region gets its own
			// but reproducible layout.
			long seed = PopulationIslandDensity.regionSeed(state.seed(), region);
			// Water must be final before lava is built, because the lava plan takes the water plan
			// as input.
			PopulationHydrology.Plan water = PopulationHydrology.create(seed, memo).admitted();
			// The River30 plan is in world coordinates, so it is shifted by minus the origin to
			// match the local water plan before the overlay.
			if (current30(generator))
				water = River30.openBanks(seed, water, memo, 1)
						.overlay30(river30(generator, state).translated(-region.originX(), -region.originZ()));
			PopulationLavaDeposit.Plan lava = PopulationLavaDeposit.create(seed, memo, water).admitted();
			RegionPlan result = new RegionPlan(
					region,
					water.translated(region.originX(), region.originZ()),
					lava.translated(region.originX(), region.originZ()));
			SanctuaryMod.LOGGER.info(
					"Population {} seed {} region {},{}: {} features, {} water columns, {} lava sources, {} density probes, {} ms",
					capacity.players(),
					state.seed(),
					region.x(),
					region.z(),
					water.features().size(),
					water.cells().size(),
					lava.lavaCells().size(),
					memo.samples,
					(System.nanoTime() - start) / 1_000_000L);
			return result;
		});
	}

	/**
	 * Fails with NullPointerException when the level has no population binding.
	 */
	public static RegionPlan regionPlan(ServerLevel level, IslandCapacity.Region region) {
		PopulationGenerationContext.Binding binding = java.util.Objects.requireNonNull(
				PopulationGenerationContext.of(level),
				"Population world required");
		return regionPlan(binding.generator(), binding.random(), region);
	}

	/**
	 * Visits every region in the grid rectangle spanned by the regions containing the two corners,
	 * and returns an unmodifiable list.
	 */
	public static List<RegionPlan> plansIntersecting(
			NoiseBasedChunkGenerator generator,
			RandomState state,
			int minX,
			int minZ,
			int maxX,
			int maxZ) {
		IslandCapacity capacity = capacity(generator);
		IslandCapacity.Region first = capacity.regionAt(minX, minZ);
		IslandCapacity.Region last = capacity.regionAt(maxX, maxZ);
		List<RegionPlan> result = new ArrayList<>();
		for (int x = first.x(); x <= last.x(); x++)
			for (int z = first.z(); z <= last.z(); z++) {
				IslandCapacity.Region region = new IslandCapacity.Region(x, z);
				// Finds the distance from 0 to the interval [min, max] on each axis. Examples: min
				// 1024 gives 1024, max -1 gives 1, and an interval containing 0 gives 0. Regions
				// whose closest point lies beyond the terrain limit are skipped without building a
				// plan.
				double nearestX = Math.max(0, Math.max(region.minX(), -region.maxX()));
				double nearestZ = Math.max(0, Math.max(region.minZ(), -region.maxZ()));
				if (Math.hypot(nearestX, nearestZ) < capacity.terrainLimit())
					result.add(regionPlan(generator, state, region));
			}
		return List.copyOf(result);
	}

	public static List<PopulationHydrology.Cell> cellsInChunk(
			NoiseBasedChunkGenerator generator,
			RandomState state,
			int cx,
			int cz) {
		// Multiplying chunk coordinates by 16 gives the chunk's minimum block, which selects its
		// region.
		if (!capacity(generator).areaExists(cx, cz))
			return List.of();
		return regionPlan(generator, state, capacity(generator).regionAt(cx * 16, cz * 16))
				.water()
				.cellsInChunk(cx, cz);
	}

	public static List<PopulationHydrology.Cell> cellsAt(
			NoiseBasedChunkGenerator generator,
			RandomState state,
			int x,
			int z) {
		// Columns outside the terrain limit return an empty list before any plan is built.
		if (Math.hypot(x, z) >= capacity(generator).terrainLimit())
			return List.of();
		return regionPlan(generator, state, capacity(generator).regionAt(x, z)).water().cellsAt(x, z);
	}

	public static PopulationHydrology.Cell cellAt(
			NoiseBasedChunkGenerator generator,
			RandomState state,
			int x,
			int y,
			int z) {
		// A cell spans from one block below its sediment base up to the higher of its water
		// surface and carve top. For example, bedY 60, sediment 2, waterY 63 and carveTop 65 cover
		// y 57 to 65. The first matching cell in list order wins, and null means none.
		for (PopulationHydrology.Cell cell : cellsAt(generator, state, x, z))
			if (y >= cell.bedY() - cell.sedimentDepth() - 1
					&& y <= Math.max(cell.waterY(), cell.carveTop()))
				return cell;
		return null;
	}

	/**
	 * Caches only the sign of density per block, using twelve longs per column. Words 0 to 5 mark
	 * which of y 0 to 383 were sampled, and words 6 to 11 mark which were positive. samples counts
	 * real probes for the log line.
	 */
	private static final class SignMemo implements PopulationHydrology.Sampler {
		final PopulationHydrology.Sampler original;
		final Map<Long, long[]> columns = new HashMap<>();
		long samples;

		SignMemo(PopulationHydrology.Sampler original) {
			this.original = original;
		}

		@Override
		public float sample(int x, int y, int z) {
			// Heights outside 0 to 383 read as empty and never reach the underlying sampler.
			if (y < 0 || y >= 384)
				return -1.0F;
			// x fills the high 32 bits and z the low 32. Masking z stops a negative z from
			// sign-extending over x, so x 1, z -1 gives 0x00000001_FFFFFFFF.
			long key = ((long)x << 32) | ((long)z & 0xffff_ffffL);
			long[] bits = columns.computeIfAbsent(key, ignored -> new long[12]);
			// For example, y 130 gives word 2 and bit 2; its positive flag lives in word 8.
			int word = y >>> 6;
			long mask = 1L << (y & 63);
			if ((bits[word] & mask) == 0L) {
				samples++;
				if (original.sample(x, y, z) > 0.0F)
					bits[word + 6] |= mask;
				bits[word] |= mask;
			}
			return (bits[word + 6] & mask) != 0L ? 1.0F : -1.0F;
		}
	}

	/**
	 * Runs in three phases. First it collects the chunk's cells, springs, outlets and lava
	 * entries, returning early if there are none. Next it checks every position the plan assumes
	 * is solid, so a mismatch throws before anything is written. Last it writes blocks with flags
	 * 0, queues fluids for post-processing and re-primes the worldgen heightmaps that carving
	 * changed.
	 */
	public static void apply(
			NoiseBasedChunkGenerator generator,
			RandomState randomState,
			ChunkAccess chunk) {
		if (!enabled(generator))
			return;
		ChunkPos chunkPos = chunk.getPos();
		if (!capacity(generator).areaExists(chunkPos.x(), chunkPos.z()))
			return;
		RegionPlan region = regionPlan(
				generator,
				randomState,
				capacity(generator).regionAt(
						chunkPos.getMinBlockX(),
						chunkPos.getMinBlockZ()));
		PopulationHydrology.Plan plan = region.water();
		List<PopulationHydrology.Cell> cells = plan.cellsInChunk(chunkPos.x(), chunkPos.z());
		List<PopulationHydrology.Spring> springs = plan.springsInChunk(chunkPos.x(), chunkPos.z());
		// Outlets from springs, spills and lava falls are kept when their block's chunk (x >> 4, z
		// >> 4) is this chunk. The shift rounds down, so x -1 falls in chunk -1.
		ArrayList<PopulationHydrology.Position> outlets = new ArrayList<>(
				plan.springs().stream()
						.map(PopulationHydrology.Spring::outlet)
						.filter(outlet -> outlet.x() >> 4 == chunkPos.x() && outlet.z() >> 4 == chunkPos.z())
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
			if (outlet.x() >> 4 == chunkPos.x() && outlet.z() >> 4 == chunkPos.z())
				outlets.add(new PopulationHydrology.Position(outlet.x(), outlet.y(), outlet.z()));
		}
		List<PopulationLavaDeposit.Cell> lavaCells = lava.cellsInChunk(chunkPos.x(), chunkPos.z());
		List<PopulationLavaDeposit.Position> lavaSupports = lava.supportsInChunk(chunkPos.x(), chunkPos.z());
		if (cells.isEmpty() && springs.isEmpty() && outlets.isEmpty() && lavaCells.isEmpty() && lavaSupports.isEmpty())
			return;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (PopulationHydrology.Cell cell : cells) {
			// Outlet cells are exempt from the solidity check.
			if (plan.isOutletCell(cell))
				continue;
			for (int y = cell.bedY() - cell.sedimentDepth() - 1; y <= cell.bedY(); y++)
				requireSolid(chunk, pos.set(cell.x(), y, cell.z()), randomState.seed());
		}
		for (PopulationHydrology.Spring spring : springs) {
			PopulationHydrology.Position source = spring.source();
			requireSolid(chunk, pos.set(source.x(), source.y(), source.z()), randomState.seed());
		}
		for (PopulationLavaDeposit.Position support : lavaSupports) {
			requireSolid(chunk, pos.set(support.x(), support.y(), support.z()), randomState.seed());
			// Lava supports must be full blocks that lava cannot ignite.
			if (chunk.getBlockState(pos).ignitedByLava())
				throw new IllegalStateException(
						"Lava pocket requires nonflammable natural support at " + pos);
		}
		for (PopulationLavaDeposit.Cell cell : lavaCells)
			requireSolid(chunk, pos.set(cell.x(), cell.y(), cell.z()), randomState.seed());
		for (PopulationHydrology.Cell cell : cells) {
			// Sediment is written downward from bedY, with depth 0 at the bed.
			for (int depth = 0; depth < cell.sedimentDepth(); depth++) {
				pos.set(cell.x(), cell.bedY() - depth, cell.z());
				BlockState material = PopulationMaterials.sedimentBlock(cell, randomState.seed(), depth);
				chunk.setBlockState(pos, material, 0);
			}
			// Above the bed, blocks up to waterY become water when the cell has water, and the
			// rest up to carveTop become air.
			for (int y = cell.bedY() + 1; y <= Math.max(cell.waterY(), cell.carveTop()); y++) {
				pos.set(cell.x(), y, cell.z());
				chunk.setBlockState(
						pos,
						cell.hasWater() && y <= cell.waterY()
								? Blocks.WATER.defaultBlockState()
								: Blocks.AIR.defaultBlockState(),
						0);
				if (cell.hasWater() && y <= cell.waterY())
					chunk.markPosForPostProcessing(pos);
			}
		}
		for (PopulationHydrology.Spring spring : springs) {
			PopulationHydrology.Position source = spring.source();
			pos.set(source.x(), source.y(), source.z());
			chunk.setBlockState(pos, Blocks.WATER.defaultBlockState(), 0);
			chunk.markPosForPostProcessing(pos);
		}
		for (PopulationLavaDeposit.Cell cell : lavaCells) {
			pos.set(cell.x(), cell.y(), cell.z());
			chunk.setBlockState(pos, (cell.lava() ? Blocks.LAVA : Blocks.AIR).defaultBlockState(), 0);
			if (cell.lava())
				chunk.markPosForPostProcessing(pos);
		}
		// Outlets are only queued for post-processing; no block is placed at them.
		for (PopulationHydrology.Position outlet : outlets) {
			pos.set(outlet.x(), outlet.y(), outlet.z());
			chunk.markPosForPostProcessing(pos);
		}
		Heightmap.primeHeightmaps(chunk, EnumSet.of(
				Heightmap.Types.WORLD_SURFACE_WG,
				Heightmap.Types.OCEAN_FLOOR_WG));
	}

	/**
	 * Returns true when the box around base (radius horizontally, rootDepth below to height above)
	 * comes within a margin of any water or lava feature in the overlapping region plans.
	 */
	public static boolean protects(
			NoiseBasedChunkGenerator generator,
			RandomState randomState,
			BlockPos base,
			int radius,
			int height,
			int rootDepth) {
		for (RegionPlan region : plansIntersecting(
				generator,
				randomState,
				base.getX() - radius,
				base.getZ() - radius,
				base.getX() + radius,
				base.getZ() + radius)) {
			if (protects(region, base, radius, height, rootDepth))
				return true;
		}
		return false;
	}

	private static boolean protects(
			RegionPlan region,
			BlockPos base,
			int radius,
			int height,
			int rootDepth) {
		PopulationHydrology.Plan water = region.water();
		PopulationLavaDeposit.Plan lava = region.lava();
		int low = base.getY() - rootDepth;
		int high = base.getY() + height;
		// Water cells need a real vertical overlap, checked column by column over (2r+1) squared
		// columns. The later checks use fixed margins: 2 for spring flows, 3 for spring sources
		// and spills, 8 for lava flows and 2 for lava cells and supports.
		for (int x = base.getX() - radius; x <= base.getX() + radius; x++)
			for (int z = base.getZ() - radius; z <= base.getZ() + radius; z++)
				for (PopulationHydrology.Cell cell : water.cellsAt(x, z))
					if (low <= cell.carveTop()
							&& high >= cell.bedY() - cell.sedimentDepth() - 1)
						return true;
		for (PopulationHydrology.Spring spring : water.springs()) {
			PopulationHydrology.FlowBounds bounds = spring.flowBounds();
			if (base.getX() + radius >= bounds.minX() - 2
					&& base.getX() - radius <= bounds.maxX() + 2
					&& base.getZ() + radius >= bounds.minZ() - 2
					&& base.getZ() - radius <= bounds.maxZ() + 2
					&& low <= bounds.maxY() + 2
					&& high >= bounds.minY() - 2)
				return true;
			PopulationHydrology.Position source = spring.source();
			if (Math.abs(base.getX() - source.x()) <= radius + 3
					&& Math.abs(base.getZ() - source.z()) <= radius + 3
					&& low <= source.y() + 3
					&& high >= source.y() - 3)
				return true;
		}
		for (PopulationHydrology.FlowBounds bounds : lava.flowBounds()) {
			if (base.getX() + radius >= bounds.minX() - 8
					&& base.getX() - radius <= bounds.maxX() + 8
					&& base.getZ() + radius >= bounds.minZ() - 8
					&& base.getZ() - radius <= bounds.maxZ() + 8
					&& low <= bounds.maxY() + 8
					&& high >= bounds.minY() - 8)
				return true;
		}
		for (PopulationHydrology.Spill spill : water.spills()) {
			PopulationHydrology.FlowBounds bounds = spill.flowBounds();
			if (base.getX() + radius >= bounds.minX() - 3
					&& base.getX() - radius <= bounds.maxX() + 3
					&& base.getZ() + radius >= bounds.minZ() - 3
					&& base.getZ() - radius <= bounds.maxZ() + 3
					&& low <= bounds.maxY() + 3
					&& high >= bounds.minY() - 3)
				return true;
		}
		for (PopulationLavaDeposit.Cell cell : lava.cells()) {
			if (Math.abs(base.getX() - cell.x()) <= radius + 2
					&& Math.abs(base.getZ() - cell.z()) <= radius + 2
					&& low <= cell.y() + 2
					&& high >= cell.y() - 2)
				return true;
		}
		for (PopulationLavaDeposit.Position support : lava.supports()) {
			if (Math.abs(base.getX() - support.x()) <= radius + 2
					&& Math.abs(base.getZ() - support.z()) <= radius + 2
					&& low <= support.y() + 2
					&& high >= support.y() - 2)
				return true;
		}
		return false;
	}

	/**
	 * Requires a full-block collision shape. A failure means the density sampled for the plan
	 * disagrees with the terrain actually generated, and the seed is included to reproduce it.
	 */
	private static void requireSolid(ChunkAccess chunk, BlockPos pos, long seed) {
		if (!chunk.getBlockState(pos).isCollisionShapeFullBlock(chunk, pos))
			throw new IllegalStateException(
					"Population hydrology differs from terrain at " + pos + " for seed " + seed);
	}
}
