/*
 * Plans vanilla overworld structures on islands of native generations 23 and 24 and installs them
 * as structure starts. candidates yields deterministic chunks per island. For each one,
 * planFiltered samples terrain through a caching GroundSampler, ranks eligible catalogue entries
 * by a weighted random race, lets the vanilla Structure generate through a single-island
 * NativeView, shifts the pieces in adjustNativeStart and vets them in supportRejection. generate
 * is the chunk-time hook, while verifyExpansion and preview replay the planning on throwaway
 * ProtoChunks under a deadline. starterMines306 and ancientTemples002 reserve starts that generate
 * installs before any planning, and findNearest answers locate queries from the same candidate
 * sets.
 */
package fr.ixrerix.sanctuary.expansion;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.JsonOps;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.mixin.RuinedPortal23Accessor;
import fr.ixrerix.sanctuary.mixin.ScatteredHeight23Accessor;
import fr.ixrerix.sanctuary.worldgen.PopulationGenerationContext;
import fr.ixrerix.sanctuary.worldgen.PopulationHydrologyRuntime;
import fr.ixrerix.sanctuary.worldgen.SanctuaryBiomeSource;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlan;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlanner16;
import fr.ixrerix.sanctuary.worldgen.city.LostCityProtection16;
import fr.ixrerix.sanctuary.worldgen.city.LostCityUnderground16;
import fr.ixrerix.sanctuary.worldgen.city.LostCityUndergroundPiece20;
import fr.ixrerix.sanctuary.worldgen.mineral.MineralSanctuaryPlan23;
import fr.ixrerix.sanctuary.worldgen.ruins.RuinsPiece20;
import fr.ixrerix.sanctuary.worldgen.ruins.RuinsPlan17;
import fr.ixrerix.sanctuary.worldgen.transit.TransitPiece21;
import fr.ixrerix.sanctuary.worldgen.transit.TransitPlan21;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.structures.DesertPyramidPiece;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.structures.JungleTemplePiece;
import net.minecraft.world.level.levelgen.structure.structures.MineshaftPieces;
import net.minecraft.world.level.levelgen.structure.structures.RuinedPortalPiece;
import net.minecraft.world.level.levelgen.structure.structures.ShipwreckPieces;
import net.minecraft.world.level.levelgen.structure.structures.StrongholdStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class ExpansionStructures23 {
	/**
	 * Width of one candidate cell in chunks, which is 128 blocks; candidates places at most one
	 * rolled chunk per cell, and findNearest scales its search radius by it.
	 */
	public static final int CELL_CHUNKS = 8;
	/**
	 * Caps how many ranked catalogue entries planFiltered tries for one candidate; the vertical
	 * variants of an entry count as one attempt.
	 */
	private static final int MAX_NATIVE_ATTEMPTS_PER_SITE = 12;
	/**
	 * Default number of distinct columns a GroundSampler may compute before it throws
	 * SampleBudgetExceeded; columns already cached do not count again.
	 */
	private static final int MAX_COLUMN_SAMPLES = 4096;
	/**
	 * Either system property turns on the info-level rejection and mine-layer logs.
	 */
	private static final boolean DIAGNOSTICS = Boolean.getBoolean("sanctuary.expansion.structureDiagnostics")
			|| Boolean.getBoolean("sanctuary.test.expansion");
	private ExpansionStructures23() {}

	public static List<ExpansionStructureCatalog23.Entry> catalogue() {
		return ExpansionStructureCatalog23.entries();
	}

	public static String family(String id) {
		return ExpansionStructureCatalog23.family(id);
	}

	public static boolean isPlacing() {
		return NativeStructurePlacement23.seaLevel() != null;
	}

	/**
	 * Only generations 23 and 24 get native planning; generate, verifyExpansion, findNearest and
	 * addSanctuaryCandidates skip other islands through this test.
	 */
	private static boolean nativeGeneration(int generation) {
		return generation == 23 || generation == 24;
	}

	/**
	 * roll seeds the ranking of structure types in planFiltered and, for extra and fallback
	 * candidates, their try order; positions added only for locating carry roll 0 and are never
	 * planned.
	 */
	public record Candidate(ChunkPos chunk, long roll) {}

	/**
	 * The holder names the registry entry, while the start holds the height-adjusted pieces that
	 * get installed into the chunk.
	 */
	public record Accepted(Holder<Structure> structure, StructureStart start) {}

	/**
	 * Thrown by verifyExpansion when not one candidate of the island accepts any structure.
	 */
	public static final class NoSuitableStructureException extends IllegalArgumentException {
		public NoSuitableStructureException() {
			super("No suitable native structure fits this expansion; choose another seed, climate, relief or larger size");
		}
	}

	/**
	 * Signals that a GroundSampler hit its column cap; plan, preview, starterMines306 and
	 * ancientTemples002 catch it and treat the candidate, or the rest of that search, as failed.
	 */
	private static final class SampleBudgetExceeded extends RuntimeException {}

	/**
	 * The island's central chunk always comes first, even when its middle lies outside the island.
	 * After it comes at most one chunk per 128-block cell over a square of cells around it. Each
	 * cell's roll mixes the seed with the cell offsets; remainders 68 to 99 drop the cell, so
	 * about 68 in 100 cells are kept. A kept chunk must have its middle inside the island.
	 * Example: terrainRadius 300 gives cells (300 + 127) / 128 = 3, a 7 by 7 square of 49 cells.
	 */
	public static List<Candidate> candidates(ExpansionIsland island) {
		// Keyed by packed chunk, so duplicates collapse while insertion order, central chunk
		// first, is kept.
		LinkedHashMap<Long, Candidate> result = new LinkedHashMap<>();
		int rootX = island.centerX() >> 4;
		int rootZ = island.centerZ() >> 4;
		ChunkPos central = new ChunkPos(rootX, rootZ);
		result.put(central.pack(), new Candidate(central, mix(island.seed() ^ 0xA230_0C37L)));
		int cells = (island.terrainRadius() + 127) / 128;
		for (int cz = -cells; cz <= cells; cz++) {
			for (int cx = -cells; cx <= cells; cx++) {
				long roll = mix(island.seed() ^ 0xA23_CA7A10L ^ cx * 0x9E37_79B9_7F4A_7C15L
						^ cz * 0xC2B2_AE3D_27D4_EB4FL);
				if (Long.remainderUnsigned(roll, 100) >= 68) continue;
				// Bits from 8 up pick the X offset 0 to 7 inside the cell and bits from 17 up the
				// Z offset, so the candidate can land on any of the cell's 8 by 8 chunks.
				ChunkPos pos = new ChunkPos(rootX + cx * CELL_CHUNKS + (int) Long.remainderUnsigned(roll >>> 8, CELL_CHUNKS),
						rootZ + cz * CELL_CHUNKS + (int) Long.remainderUnsigned(roll >>> 17, CELL_CHUNKS));
				if (island.contains(pos.getMiddleBlockX(), pos.getMiddleBlockZ())) {
					// putIfAbsent keeps the central chunk's own roll if a cell happens to land on
					// it.
					result.putIfAbsent(pos.pack(), new Candidate(pos, roll));
				}
			}
		}
		// The returned list is unmodifiable.
		return List.copyOf(result.values());
	}

	/**
	 * Runs for each chunk at structure-start time. A reserved expedition temple, or on the origin
	 * island a reserved starter mine, claims the chunk that holds its start. That start is set
	 * only when no valid one exists, and the method then returns, so nothing else is planned
	 * there. Otherwise the chunk must be one of the island's candidates, and planning runs without
	 * a deadline against the generator's full biome source.
	 */
	public static void generate(ExpansionChunkGenerator generator, RegistryAccess registries,
			ChunkGeneratorStructureState state, StructureManager manager, ChunkAccess chunk,
			StructureTemplateManager templates, ResourceKey<Level> dimension) {
		// Non-overworld levels and worlds with structures turned off get nothing from this path.
		if (!Level.OVERWORLD.equals(dimension) || !manager.shouldGenerateStructures()) return;
		ExpansionIsland island = generator.islandAt(chunk.getPos().getMiddleBlockX(), chunk.getPos().getMiddleBlockZ());
		// Chunks outside every island, or on islands of other generations, are left untouched
		// here.
		if (island == null || !nativeGeneration(island.generation())) return;
		if (generator instanceof SanctuaryChunkGenerator host) {
			for (Accepted planned : host.expeditionTemples002()) {
				if (planned.start().getChunkPos().equals(chunk.getPos())) {
					StructureStart existing = manager.getStartForStructure(planned.structure().value(), chunk);
					if (existing == null || !existing.isValid()) {
						manager.setStartForStructure(planned.structure().value(), planned.start(), chunk);
					}
					return;
				}
			}
		}
		if (island.origin() && generator instanceof SanctuaryChunkGenerator host) {
			for (Accepted planned : host.starterMines306()) {
				if (planned.start().getChunkPos().equals(chunk.getPos())) {
					StructureStart existing = manager.getStartForStructure(planned.structure().value(), chunk);
					if (existing == null || !existing.isValid()) {
						manager.setStartForStructure(planned.structure().value(), planned.start(), chunk);
					}
					return;
				}
			}
		}
		Candidate candidate = candidates(island).stream().filter(c -> c.chunk().equals(chunk.getPos()))
				.findFirst().orElse(null);
		if (candidate == null) return;
		// Any valid start already carrying native metadata means this chunk was planned before, so
		// a second native structure is never added.
		for (StructureStart old : chunk.getAllStarts().values()) {
			if (!old.isValid() || !(old instanceof NativeStructureMetadata23 metadata)) continue;
			if (metadata.sanctuary$native23() != null) return;
		}
		NativeView view = new NativeView(generator, island, generator.source(), registries);
		// Long.MAX_VALUE disables the deadline, since System.nanoTime can never exceed it.
		Accepted accepted = plan(generator, view, island, candidate, registries, templates, dimension, chunk,
				Long.MAX_VALUE);
		if (accepted != null) {
			// Only an accepted plan is stored; a null plan leaves the chunk without a native
			// structure.
			manager.setStartForStructure(accepted.structure().value(), accepted.start(), chunk);
			diagnostic(island, candidate, "accepted", accepted.structure().unwrapKey().orElseThrow().identifier().toString());
		}
	}

	/**
	 * Preflight for a new non-origin island. It succeeds on the first candidate that accepts any
	 * catalogue structure and throws NoSuitableStructureException when none does. The biome source
	 * is an isolated copy that knows only this island, and every candidate is planned on a fresh
	 * ProtoChunk, so nothing is written to the level. A passed deadline surfaces as
	 * IllegalArgumentException "search_timeout", either between candidates or inside planning.
	 */
	public static void verifyExpansion(ServerLevel level, ExpansionIsland island, long deadlineNanos) {
		if (!nativeGeneration(island.generation()) || island.origin()
				|| !level.structureManager().shouldGenerateStructures()) return;
		// The preflight reads terrain through the level's own generator, so a non-expansion
		// generator is refused outright.
		if (!(level.getChunkSource().getGenerator() instanceof ExpansionChunkGenerator host)) {
			throw new IllegalArgumentException("Native structure preflight requires a Sanctuary world");
		}
		ExpansionBiomeSource isolated = isolatedSource(host, island, level.registryAccess());
		NativeView view = new NativeView(host, island, isolated, level.registryAccess());
		PalettedContainerFactory factory = PalettedContainerFactory.create(level.registryAccess());
		for (Candidate candidate : candidates(island)) {
			checkDeadline(deadlineNanos);
			ProtoChunk chunk = new ProtoChunk(candidate.chunk(), UpgradeData.EMPTY, level, factory, null);
			Accepted accepted = plan(host, view, island, candidate, level.registryAccess(), level.getStructureTemplateManager(),
					level.dimension(), chunk, deadlineNanos);
			// plan already turned budget exhaustion into null, so such candidates simply count as
			// misses.
			if (accepted != null) return;
		}
		throw new NoSuitableStructureException();
	}

	/**
	 * Public entry that considers the whole catalogue. Column-budget exhaustion is logged as
	 * terrain-budget-refused and reported as null, like an ordinary refusal; the deadline
	 * exception is not caught and still propagates.
	 */
	public static Accepted plan(ExpansionChunkGenerator host, ExpansionChunkGenerator view,
			ExpansionIsland island, Candidate candidate, RegistryAccess registries, StructureTemplateManager templates,
			ResourceKey<Level> dimension, ChunkAccess chunk, long deadlineNanos) {
		try {
			return planFiltered(host, view, island, candidate, registries, templates, dimension, chunk,
					deadlineNanos, entry -> true);
		} catch (SampleBudgetExceeded refused) {
			diagnostic(island, candidate, "terrain-budget-refused", "");
			return null;
		}
	}
	/**
	 * Finds the first candidate where the given id is accepted when it is the only entry
	 * considered, so it answers whether that structure can fit the island at all.
	 */
	public static Accepted preview(ServerLevel level, ExpansionIsland island, String structureId,
			long deadlineNanos) {
		return preview(level, island, structureId, deadlineNanos, false);
	}

	/**
	 * Finds the first candidate where the given id wins the normal ranking over the whole
	 * catalogue, so it answers whether the island would produce that structure on its own.
	 */
	public static Accepted previewSelected(ServerLevel level, ExpansionIsland island,
			String structureId, long deadlineNanos) {
		return preview(level, island, structureId, deadlineNanos, true);
	}

	/**
	 * Both previews walk the candidates in order, each on a fresh ProtoChunk against an isolated
	 * biome source. With selectedOnly the filter admits every entry and a result is kept only if
	 * its id matches. Without it, the filter already restricts planning to that id. Candidates
	 * that exhaust the column budget are skipped rather than ending the search.
	 */
	private static Accepted preview(ServerLevel level, ExpansionIsland island, String structureId,
			long deadlineNanos, boolean selectedOnly) {
		// The cast fails with ClassCastException on a level whose generator is not an expansion
		// generator.
		ExpansionChunkGenerator host = (ExpansionChunkGenerator) level.getChunkSource().getGenerator();
		ExpansionBiomeSource source = isolatedSource(host, island, level.registryAccess());
		NativeView view = new NativeView(host, island, source, level.registryAccess());
		PalettedContainerFactory factory = PalettedContainerFactory.create(level.registryAccess());
		for (Candidate candidate : candidates(island)) {
			checkDeadline(deadlineNanos);
			ProtoChunk chunk = new ProtoChunk(candidate.chunk(), UpgradeData.EMPTY, level, factory, null);
			try {
				Accepted accepted = planFiltered(host, view, island, candidate, level.registryAccess(),
						level.getStructureTemplateManager(), level.dimension(), chunk, deadlineNanos,
						entry -> selectedOnly || entry.id().equals(structureId));
				if (accepted != null && accepted.structure().unwrapKey().orElseThrow().identifier()
						.toString().equals(structureId)) {
					return accepted;
				}
			} catch (SampleBudgetExceeded ignored) {
				// Skip candidates that exhaust the sampling budget.
			}
		}
		return null;
	}

	/**
	 * Reserves mineshafts for the root island. Its regular candidates are sorted by the distance
	 * of their chunk middle from block 0,0. Extra chunks from a 48-block grid within three
	 * quarters of terrainRadius around 0,0 are then appended in roll order. At most the first 192
	 * are planned, for mineshafts only, and an accepted start is kept only if its box misses every
	 * start kept so far. Two mines are kept when initialDiameter is 1024, otherwise one, and fewer
	 * when the search runs out.
	 */
	public static List<Accepted> starterMines306(ServerLevel level, SanctuaryChunkGenerator host, ExpansionIsland root) {
		NativeView view = new NativeView(host, root, host.source(), level.registryAccess());
		PalettedContainerFactory factory = PalettedContainerFactory.create(level.registryAccess());
		ArrayList<Candidate> choices = new ArrayList<>(candidates(root));
		choices.sort(Comparator.comparingDouble(c -> Math.hypot(c.chunk().getMiddleBlockX(), c.chunk().getMiddleBlockZ())));
		ArrayList<Candidate> extra = new ArrayList<>();
		int extent = root.terrainRadius() * 3 / 4;
		for (int z = -extent; z <= extent; z += 48) {
			for (int x = -extent; x <= extent; x += 48) {
				ChunkPos at = new ChunkPos(x >> 4, z >> 4);
				// Grid points beyond the circle, or whose chunk is already a regular candidate,
				// are skipped; the 48-block step keeps grid points in distinct chunks.
				if (Math.hypot(x, z) > extent || choices.stream().anyMatch(c -> c.chunk().equals(at))) continue;
				// The roll mixes in the packed chunk, so each grid point gets its own order key
				// and its own mineshaft ranking seed.
				extra.add(new Candidate(at, mix(root.seed() ^ at.pack() ^ 0x306a11eL)));
			}
		}
		extra.sort(Comparator.comparingLong(Candidate::roll));
		choices.addAll(extra);
		ArrayList<Accepted> result = new ArrayList<>();
		// No deadline is used here, so the 192 limit alone bounds the work.
		for (Candidate candidate : choices.stream().limit(192).toList()) {
			ProtoChunk chunk = new ProtoChunk(candidate.chunk(), UpgradeData.EMPTY, level, factory, null);
			try {
				Accepted accepted = planFiltered(host, view, root, candidate, level.registryAccess(),
						level.getStructureTemplateManager(), level.dimension(), chunk, Long.MAX_VALUE,
						entry -> entry.id().equals("minecraft:mineshaft"));
				if (accepted != null && result.stream().noneMatch(old -> old.start().getBoundingBox()
						.intersects(accepted.start().getBoundingBox()))) {
					result.add(accepted);
					if (result.size() >= (host.initialDiameter() == 1024 ? 2 : 1)) break;
				}
			} catch (SampleBudgetExceeded refused) {
				// Skip candidates that exhaust the sampling budget.
			}
		}
		SanctuaryMod.LOGGER.info("Starter mines306 seed {} size {}: {} native mines reserved",
				root.seed(), host.initialDiameter(), result.size());
		return List.copyOf(result);
	}

	/**
	 * Reserves one fixed temple per fixed island: a desert pyramid on kai_efe_rift and a jungle
	 * pyramid on makena_embers. The search runs in three stages: ranked ring candidates under a
	 * shared 32,768-column budget, then every remaining chunk of the island with the budget raised
	 * to 65,536, then forceTemple097 with a fresh sampler. A missing island throws
	 * NoSuchElementException from orElseThrow, and a temple found by no stage throws
	 * IllegalStateException.
	 */
	public static List<Accepted> ancientTemples002(ServerLevel level, SanctuaryChunkGenerator host) {
		ArrayList<Accepted> result = new ArrayList<>();
		PalettedContainerFactory factory = PalettedContainerFactory.create(level.registryAccess());
		for (Map.Entry<String, String> request : List.of(
				Map.entry("kai_efe_rift", "minecraft:desert_pyramid"),
				Map.entry("makena_embers", "minecraft:jungle_pyramid"))) {
			ExpansionIsland island = host.source().islands().stream()
					.filter(i -> i.id().equals(request.getKey())).findFirst().orElseThrow();
			NativeView view = new NativeView(host, island, host.source(), level.registryAccess());
			GroundSampler ground = new GroundSampler(view, level, view.randomState(island), Long.MAX_VALUE);
			// The sampler and its column cache are shared by every candidate of this island.
			// Raising the cap here and again before the fallback lets the fallback reuse columns
			// already sampled.
			ground.maximumColumns = 32_768;
			// Chunks in a ring around the centre, ordered by a seed-and-chunk roll.
			List<Candidate> choices = ancientTempleCandidates002(island);
			Accepted selected = null;
			for (Candidate candidate : choices) {
				ProtoChunk chunk = new ProtoChunk(candidate.chunk(), UpgradeData.EMPTY, level, factory, null);
				try {
					selected = planFiltered(host, view, island, candidate, level.registryAccess(),
							level.getStructureTemplateManager(), level.dimension(), chunk, Long.MAX_VALUE,
							entry -> entry.id().equals(request.getValue()), ground);
					// The first accepted candidate wins; the order is fixed by the seed, so the
					// choice is repeatable.
					if (selected != null) break;
				} catch (SampleBudgetExceeded exhausted) {
					// The shared sampling budget is spent; stop searching these candidates.
					break;
				}
			}
			// Second stage: only chunks not tried above, whose middle lies between 48 and
			// terrainRadius minus 24 blocks from the centre, ordered by their own roll.
			if (selected == null) {
				ground.maximumColumns = 65_536;
				Set<ChunkPos> visited = choices.stream().map(Candidate::chunk).collect(Collectors.toSet());
				ArrayList<Candidate> fallback = new ArrayList<>();
				// Example: terrainRadius 200 gives extent 176, so chunks from centre minus 176 to
				// centre plus 176 blocks on each axis are scanned and then filtered to the ring.
				int extent = island.terrainRadius() - 24;
				for (int z = (island.centerZ() - extent) >> 4; z <= (island.centerZ() + extent) >> 4; z++) {
					for (int x = (island.centerX() - extent) >> 4; x <= (island.centerX() + extent) >> 4; x++) {
						ChunkPos at = new ChunkPos(x, z);
						double distance = Math.hypot(at.getMiddleBlockX() - island.centerX(),
								at.getMiddleBlockZ() - island.centerZ());
						if (visited.contains(at) || distance < 48 || distance > extent) continue;
						fallback.add(new Candidate(at, mix(island.seed() ^ at.pack() ^ 0xB002_7E11L)));
					}
				}
				fallback.sort(Comparator.comparingLong(Candidate::roll));
				for (Candidate candidate : fallback) {
					ProtoChunk chunk = new ProtoChunk(candidate.chunk(), UpgradeData.EMPTY, level, factory, null);
					try {
						selected = planFiltered(host, view, island, candidate, level.registryAccess(),
								level.getStructureTemplateManager(), level.dimension(), chunk, Long.MAX_VALUE,
								entry -> entry.id().equals(request.getValue()), ground);
						if (selected != null) break;
					} catch (SampleBudgetExceeded exhausted) {
						// The shared sampling budget is spent; stop searching the fallback candidates.
						break;
					}
				}
				SanctuaryMod.LOGGER.info(
						"Expedition097 fallback {} seed {}: {} additional candidates, accepted={}, {} sampled columns",
						island.id(), island.seed(), fallback.size(), selected != null, ground.columns.size());
			}
			if (selected == null) {
				// The forced stage gets a new sampler with an empty cache and its own cap, so the
				// shared sampler's exhaustion cannot end it early; the log that follows still
				// counts only the shared sampler's columns.
				selected = forceTemple097(level, host, island, request.getValue(),
						new GroundSampler(view, level, view.randomState(island), Long.MAX_VALUE), choices);
			}
			if (selected == null) {
				throw new IllegalStateException("No supported native expedition temple: " + request
						+ "; seed=" + island.seed() + "; sampled columns=" + ground.columns.size());
			}
			result.add(selected);
			SanctuaryMod.LOGGER.info("Expedition002 {} seed {}: {} at {} / {}, {} sampled columns",
					island.id(), island.seed(), request.getValue(), selected.start().getChunkPos(),
					selected.start().getBoundingBox(), ground.columns.size());
		}
		return List.copyOf(result);
	}

	/**
	 * Builds the temple piece directly with a seeded random instead of going through
	 * Structure.generate, so biome rules do not apply. Sites come from the primary choices only.
	 * Those whose box comes close to the centre, or whose lowest sampled ground is under 48, are
	 * dropped, and at most 32 of the rest are tried, flattest first. The first site that passes
	 * supportRejection on its natural ground returns at once. Otherwise the first site that passes
	 * as a raised, prepared platform is returned after all of them were tried, or null if none
	 * passed.
	 */
	private static Accepted forceTemple097(ServerLevel level, SanctuaryChunkGenerator host,
			ExpansionIsland island, String id, GroundSampler ground, List<Candidate> choices) {
		Holder.Reference<Structure> holder = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
				.getOrThrow(ResourceKey.create(Registries.STRUCTURE, Identifier.parse(id)));
		ExpansionStructureCatalog23.Entry entry = catalogue().stream().filter(e -> e.id().equals(id))
				.findFirst().orElseThrow();
		// The cap is raised on the sampler passed in; a SampleBudgetExceeded from it is not caught
		// here.
		ground.maximumColumns = 65_536;
		record Site(Candidate candidate, int variation) {}
		ArrayList<Site> sites = new ArrayList<>();
		for (Candidate candidate : choices) {
			BoundingBox box = forcedPiece097(id, island.seed(), candidate.chunk()).getBoundingBox();
			// Clamping the centre into the box gives the box's nearest point to the centre.
			int nearestX = Math.clamp(island.centerX(), box.minX(), box.maxX());
			int nearestZ = Math.clamp(island.centerZ(), box.minZ(), box.maxZ());
			// Skip temples that would come within 64 blocks of the island centre.
			if (Math.hypot(nearestX - island.centerX(), nearestZ - island.centerZ()) < 64) continue;
			int low = Integer.MAX_VALUE;
			int high = Integer.MIN_VALUE;
			// Coarse 8-block sampling plus the edges and midpoints of the box; the spread high
			// minus low later ranks the sites by flatness.
			for (int z : samples(box.minZ(), box.maxZ(), 8)) {
				for (int x : samples(box.minX(), box.maxX(), 8)) {
					int y = ground.at(x, z).top;
					low = Math.min(low, y);
					high = Math.max(high, y);
				}
			}
			if (low >= 48) sites.add(new Site(candidate, high - low));
		}
		// Flattest site first; equal spreads fall back to roll order, so ties are deterministic.
		sites.sort(Comparator.comparingInt(Site::variation).thenComparingLong(site -> site.candidate().roll()));
		Accepted platform = null;
		for (Site site : sites.stream().limit(32).toList()) {
			Candidate candidate = site.candidate();
			StructurePiece piece = forcedPiece097(id, island.seed(), candidate.chunk());
			// Prefer the natural layout; otherwise remember the first site that
			// passes on a raised, prepared foundation.
			StructureStart original = new StructureStart(holder.value(), candidate.chunk(), 0, new PiecesContainer(List.of(piece)));
			// targetY 0 matters only to families that adjustNativeStart centres on it. The sea
			// level -64 in the metadata below is the same value planFiltered uses for islands
			// without an active ocean.
			StructureStart natural = adjustNativeStart(holder.value(), original, entry, island, 0, ground);
			if (supportRejection(host, island, entry, natural, ground) == null) {
				((NativeStructureMetadata23) natural).sanctuary$native23(
						new NativeStructureMetadata23.Data(island.seed(), -64));
				SanctuaryMod.LOGGER.info("Expedition097 guaranteed {} at {} with native ground",
						id, candidate.chunk());
				return new Accepted(holder, natural);
			}
			if (platform != null) continue;
			// The platform test samples every column of the box, not the coarse grid used for
			// ranking.
			BoundingBox box = piece.getBoundingBox();
			int low = Integer.MAX_VALUE;
			int high = Integer.MIN_VALUE;
			for (int z = box.minZ(); z <= box.maxZ(); z++) {
				for (int x = box.minX(); x <= box.maxX(); x++) {
					int y = ground.at(x, z).top;
					low = Math.min(low, y);
					high = Math.max(high, y);
				}
			}
			if (low < 48) continue;
			// The floor sits one block above the highest ground, so no column reaches into the
			// piece. bottom lies at least two blocks below the lowest ground and at least 16 below
			// the floor. Example: ground from 60 to 66 gives floor 67 and bottom min(58, 51) = 51.
			int floor = high + 1;
			int bottom = Math.min(low - 2, floor - 16);
			NativeStructurePlacement23.move(piece, floor - box.minY());
			((ScatteredHeight23Accessor) piece).sanctuary$heightPosition(floor);
			StructureStart prepared = new StructureStart(holder.value(), candidate.chunk(), 0,
					new PiecesContainer(List.of(piece)));
			((NativeStructureMetadata23) prepared).sanctuary$native23(
					new NativeStructureMetadata23.Data(island.seed(), -64, bottom));
			// preparedPlatform true judges the footprint and skips the slope, burial and enclosure
			// checks.
			if (supportRejection(host, island, entry, prepared, ground, true) == null) {
				platform = new Accepted(holder, prepared);
			}
		}
		if (platform != null) {
			SanctuaryMod.LOGGER.info("Expedition097 guaranteed {} at {} with prepared foundation {}",
					id, platform.start().getChunkPos(), ExpeditionTemples002.footprint(platform.start()));
		}
		return platform;
	}

	/**
	 * The random depends only on the seed and the chunk, so rebuilding the piece for the same site
	 * gives the same layout, which forceTemple097 relies on when it builds a site's piece twice.
	 * Any id other than the desert pyramid yields a jungle temple. The piece is anchored at the
	 * chunk's minimum block corner.
	 */
	private static StructurePiece forcedPiece097(String id, long seed, ChunkPos at) {
		RandomSource random = RandomSource.create(mix(seed ^ at.pack() ^ 0xB097_7E11L));
		return id.equals("minecraft:desert_pyramid")
				? new DesertPyramidPiece(random, at.getMinBlockX(), at.getMinBlockZ())
				: new JungleTemplePiece(random, at.getMinBlockX(), at.getMinBlockZ());
	}
	/**
	 * Walks a 16-block grid from the island centre out to 72% of radius(), skipping points under
	 * 48 blocks from the centre and beyond that extent. The resulting chunks are ordered by a
	 * seed-and-chunk roll. Example: radius 300 gives extent 216.
	 */
	private static List<Candidate> ancientTempleCandidates002(ExpansionIsland island) {
		ArrayList<Candidate> choices = new ArrayList<>();
		int extent = (int) (island.radius() * 0.72);
		for (int z = -extent; z <= extent; z += 16) {
			for (int x = -extent; x <= extent; x += 16) {
				if (Math.hypot(x, z) < 48 || Math.hypot(x, z) > extent) continue;
				// Addition binds tighter than the shift, so this is the chunk of centre plus
				// offset.
				ChunkPos at = new ChunkPos(island.centerX() + x >> 4, island.centerZ() + z >> 4);
				// The same salt as the fallback stage in ancientTemples002, so a chunk keeps the
				// same roll in both lists.
				choices.add(new Candidate(at, mix(island.seed() ^ at.pack() ^ 0xB002_7E11L)));
			}
		}
		choices.sort(Comparator.comparingLong(Candidate::roll));
		return choices;
	}

	/**
	 * Overload without a shared sampler, so planFiltered builds a fresh one for this call.
	 */
	private static Accepted planFiltered(ExpansionChunkGenerator host, ExpansionChunkGenerator view,
			ExpansionIsland island, Candidate candidate, RegistryAccess registries, StructureTemplateManager templates,
			ResourceKey<Level> dimension, ChunkAccess chunk, long deadlineNanos,
			Predicate<ExpansionStructureCatalog23.Entry> included) {
		return planFiltered(host, view, island, candidate, registries, templates, dimension, chunk,
				deadlineNanos, included, null);
	}

	/**
	 * Decides one candidate. The centre column must have ground at 32 or above. Biomes are read at
	 * the surface, at an underground height and near sea level, swamp-hut heights are scanned, and
	 * each eligible catalogue entry gets a random score divided by its weight. Entries are tried
	 * from the lowest score, at most MAX_NATIVE_ATTEMPTS_PER_SITE of them, each over its vertical
	 * variants. The first start that generates, adjusts and passes supportRejection is tagged with
	 * native metadata and returned; null means nothing fit.
	 */
	private static Accepted planFiltered(ExpansionChunkGenerator host, ExpansionChunkGenerator view,
			ExpansionIsland island, Candidate candidate, RegistryAccess registries, StructureTemplateManager templates,
			ResourceKey<Level> dimension, ChunkAccess chunk, long deadlineNanos,
			Predicate<ExpansionStructureCatalog23.Entry> included, GroundSampler shared) {
		RandomState random = view.randomState(island);
		// A shared sampler carries its cache and budget across calls; otherwise a new one is made
		// that uses the chunk as its height accessor.
		GroundSampler ground = shared == null ? new GroundSampler(view, chunk, random, deadlineNanos) : shared;
		int x = candidate.chunk().getMiddleBlockX();
		int z = candidate.chunk().getMiddleBlockZ();
		Ground centre = ground.at(x, z);
		if (centre.top < 32) return null;
		// The climate sampler and resolver come from the island's random state, so biome reads
		// match the view the structure generates against.
		Climate.Sampler sampler = random.createClimateSampler(SamplerContext.builder().enableCaches().build());
		BiomeResolver resolver = view.getBiomeSource().createResolver(sampler);
		ArrayList<Integer> hutHeights = new ArrayList<>();
		// Scans down from one above the ground, but no higher than 280, to 48 and keeps up to 4
		// hut heights, each at least 8 below the previous one. A height qualifies with a solid or
		// water block below, two air blocks at and above it, and a swamp biome there. Example:
		// with ground top 70 a qualifying 71 is kept, and the next can be 63 or lower.
		for (int y = Math.min(centre.top + 1, 280); y >= 48 && hutHeights.size() < 4; y--) {
			BlockState floor = centre.column.getBlock(y - 1);
			if (!(floor.isSolid() || floor.getFluidState().is(FluidTags.WATER))
					|| !centre.column.getBlock(y).isAir() || !centre.column.getBlock(y + 1).isAir()
					|| !host.structureBiome(resolver.getNoiseBiome(x >> 2, y >> 2, z >> 2)).is(Biomes.SWAMP)
					|| (!hutHeights.isEmpty() && hutHeights.getLast() - y < 8)) continue;
			hutHeights.add(y);
		}
		// Example: ground top 140 gives 80; top 90 gives 50 by the clamp, and top 300 gives 210.
		int undergroundY = Math.clamp(centre.top - 60, 50, 210);
		Holder<Biome> surfaceBiome = host.structureBiome(resolver.getNoiseBiome(x >> 2, centre.top >> 2, z >> 2));
		Holder<Biome> undergroundBiome = host.structureBiome(resolver.getNoiseBiome(x >> 2, undergroundY >> 2, z >> 2));
		// -64 marks an island without an active ocean; the water biome is then read at y 0, since
		// that height is floored at 0.
		int seaLevel = ExpansionOcean23.active(island) ? ExpansionOcean23.seaLevel(island) : -64;
		Holder<Biome> waterBiome = host.structureBiome(
				resolver.getNoiseBiome(x >> 2, Math.max(0, seaLevel - 8) >> 2, z >> 2));
		Registry<Structure> registry = registries.lookupOrThrow(Registries.STRUCTURE);
		ArrayList<Choice> eligible = new ArrayList<>();
		for (ExpansionStructureCatalog23.Entry entry : catalogue()) {
			// Entries must be overworld, allowed for the island's size and admitted by the
			// caller's filter; ids missing from the registry are skipped.
			if (entry.availability() != ExpansionStructureCatalog23.Availability.OVERWORLD
					|| !sizeEligible(entry, island) || !included.test(entry)) continue;
			Holder<Structure> holder = registry.get(Identifier.parse(entry.id())).orElse(null);
			if (holder == null) continue;
			Holder<Biome> biome = entry.habitat() == ExpansionStructureCatalog23.Habitat.UNDERGROUND
					? undergroundBiome
					: entry.habitat() == ExpansionStructureCatalog23.Habitat.OCEAN ? waterBiome : surfaceBiome;
			// Swamp huts are admitted by the scanned hut heights rather than by a biome set. Other
			// entries need their habitat's biome in the structure's biome set, and ocean entries
			// also need water in the centre column.
			if ((entry.family().equals("swamp_hut") ? hutHeights.isEmpty()
					: !holder.value().biomes().contains(biome))
					|| (entry.habitat() == ExpansionStructureCatalog23.Habitat.OCEAN
					&& !ExpansionOcean23.column(island, x, z).water())) continue;
			// The roll is salted with the id's hash, so each entry gets its own value for the same
			// candidate.
			long salt = mix(candidate.roll() ^ entry.id().hashCode() * 0x9E37_79B9_7F4A_7C15L);
			// The top 53 bits plus one, scaled by 2^-53, give a value in (0, 1] and never 0, so
			// the logarithm below stays finite.
			double unit = ((salt >>> 11) + 1.0) * 0x1.0p-53;
			int weight = weight(entry.family()) * (island.structurePriorities().contains(entry.family()) ? 4 : 1);
			// -ln(unit) is exponentially distributed, and dividing by the weight makes the lowest
			// score fall on an entry with probability proportional to its weight. Example: a camp
			// at weight 6 beats a single weight-1 entry with probability 6/7. Families listed in
			// the island's priorities weigh four times more.
			eligible.add(new Choice(entry, holder, -Math.log(unit) / weight));
		}
		// Equal scores fall back to the id, so the order is deterministic.
		eligible.sort(Comparator.comparingDouble(Choice::score)
				.thenComparing(choice -> choice.entry().id()));
		int attempts = 0;
		for (Choice choice : eligible) {
			if (++attempts > MAX_NATIVE_ATTEMPTS_PER_SITE) break;
			checkDeadline(deadlineNanos);
			Structure original = choice.holder().value();
			ExpansionStructureCatalog23.Entry entry = choice.entry();
			boolean hut = entry.family().equals("swamp_hut");
			// On a generation-24 origin island, mineshafts take their heights from
			// MineshaftHeights29 instead of the fixed 20-block steps.
			boolean layeredMine = island.origin() && island.generation() == 24
					&& entry.family().equals("mineshaft");
			List<Integer> mineHeights = null;
			// Huts try each scanned height, underground entries and ruined portals try three
			// heights, and everything else tries one.
			int variants = hut ? hutHeights.size()
					: entry.habitat() == ExpansionStructureCatalog23.Habitat.UNDERGROUND
							|| entry.family().equals("ruined_portal") ? 3 : 1;
			for (int vertical = 0; vertical < variants
					&& (mineHeights == null || vertical < mineHeights.size()); vertical++) {
				checkDeadline(deadlineNanos);
				// Example: undergroundY 80 gives targets 80, 60 and 40 for the three variants.
				int targetY = hut ? hutHeights.get(vertical) : undergroundY - vertical * 20;
				// Huts generate against a view capped just above the hut height, with a matching
				// sampler that treats water as a surface, so heights below overhangs can be used.
				ExpansionChunkGenerator nativeView = hut && view instanceof NativeView local
						? local.atHeight(targetY + 1)
						: view;
				GroundSampler nativeGround = hut ? new GroundSampler(nativeView, chunk, random, deadlineNanos,
						Integer.valueOf(targetY + 1)) : ground;
				Structure generated = original;
				if (entry.family().equals("trial_chambers")) {
					// Trial chambers are re-anchored at the chosen underground height.
					generated = withStartHeight(original, registries, targetY);
				}
				// Biomes pass through structureBiome before the test, the same mapping used when
				// building the eligible list.
				Predicate<Holder<Biome>> valid = b -> original.biomes()
						.contains(host.structureBiome(b));
				StructureStart start;
				// Stronghold generation is serialised on the class across all threads running this
				// method.
				if (original instanceof StrongholdStructure) synchronized (StrongholdStructure.class) {
					start = generated.generate(choice.holder(), dimension, registries, nativeView,
							view.getBiomeSource(), sampler, random, templates, island.seed(), candidate.chunk(), 0,
							chunk, valid);
				} else {
					start = generated.generate(choice.holder(), dimension, registries, nativeView,
							view.getBiomeSource(), sampler, random, templates, island.seed(), candidate.chunk(), 0,
							chunk, valid);
				}
				// An invalid start only skips this variant; the next variant or entry is still
				// tried.
				if (!start.isValid()) {
					diagnostic(island, candidate, "native-refused", entry.id());
					continue;
				}
				if (layeredMine) {
					if (mineHeights == null) {
						// Computed once, from the first valid start of this entry; the list then
						// bounds the remaining variants and supplies their heights.
						mineHeights = MineshaftHeights29.heights(start, undergroundY, ground.level.getMinY(),
								ground.level.getMaxY(), (px, pz) -> ground.at(px, pz).column);
						if (DIAGNOSTICS) {
							SanctuaryMod.LOGGER.info(
									"Native29 mine layers: seed {} chunk {} preferred {} chosen {} native pieces {}",
									island.seed(), candidate.chunk(), undergroundY, mineHeights,
									start.getPieces().size());
						}
					}
					if (vertical >= mineHeights.size()) break;
					targetY = mineHeights.get(vertical);
				}
				// Only underground or in-mountain portals are moved to targetY, so a surface
				// portal at a later variant would only repeat an earlier try.
				if (vertical > 0 && entry.family().equals("ruined_portal") && !undergroundPortal(start)) break;
				// Huts are adjusted with their capped sampler and everything else with the shared
				// one; the rejection check reads the same sampler.
				start = adjustNativeStart(original, start, entry, island, targetY, nativeGround);
				String rejection = supportRejection(host, island, entry, start, nativeGround);
				if (rejection != null) {
					diagnostic(island, candidate, rejection, entry.id());
					continue;
				}
				((NativeStructureMetadata23) start).sanctuary$native23(
						new NativeStructureMetadata23.Data(island.seed(), seaLevel));
				return new Accepted(choice.holder(), start);
			}
		}
		return null;
	}

	/**
	 * Re-encodes the jigsaw structure to JSON through the registry-aware codec, replaces
	 * start_height with an absolute provider at y, and decodes a new Structure. Any other
	 * structure type is refused with IllegalArgumentException, and codec failures throw from
	 * getOrThrow. The registered structure itself is not changed.
	 */
	public static Structure withStartHeight(Structure original, RegistryAccess registries, int y) {
		if (!(original instanceof JigsawStructure)) {
			throw new IllegalArgumentException("Expected native jigsaw structure");
		}
		RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
		// deepCopy keeps the encoded tree untouched while start_height is replaced.
		JsonObject json = Structure.DIRECT_CODEC.encodeStart(ops, original).getOrThrow()
				.getAsJsonObject().deepCopy();
		JsonObject height = new JsonObject();
		height.addProperty("absolute", y);
		json.add("start_height", height);
		return Structure.DIRECT_CODEC.parse(ops, json).getOrThrow();
	}

	/**
	 * Shifts the pieces vertically by family and returns a new start that keeps the chunk and the
	 * reference count. Families not named here keep the height native generation gave them. The
	 * returned start always names the registered structure passed as original, even when a
	 * re-anchored copy generated the pieces.
	 */
	private static StructureStart adjustNativeStart(Structure original, StructureStart start,
			ExpansionStructureCatalog23.Entry entry, ExpansionIsland island, int targetY, GroundSampler ground) {
		List<StructurePiece> pieces = start.getPieces();
		if (entry.family().equals("stronghold") || entry.family().equals("mineshaft")
				|| undergroundPortal(start)) {
			BoundingBox box = start.getBoundingBox();
			// Centres the whole start on targetY. Example: a box from 10 to 50 has middle 30, so
			// targetY 80 moves every piece up 50.
			int dy = targetY - ((box.minY() + box.maxY()) / 2);
			for (StructurePiece piece : pieces) NativeStructurePlacement23.move(piece, dy);
		} else if (entry.family().equals("igloo")) {
			// The last piece is cast to a template piece; its block (3, 0, 0), turned by its
			// placement settings, is the column whose ground decides the shift.
			TemplateStructurePiece top = (TemplateStructurePiece) pieces.getLast();
			BlockPos entrance = top.templatePosition().offset(StructureTemplate.calculateRelativePosition(
					top.placeSettings(), new BlockPos(3, 0, 0)));
			// Example: ground top 72 at that column moves every piece by -18.
			int dy = ground.at(entrance.getX(), entrance.getZ()).top - 90;
			for (StructurePiece piece : pieces) NativeStructurePlacement23.move(piece, dy);
		} else if (entry.family().equals("desert_pyramid") || entry.family().equals("jungle_pyramid")
				|| entry.family().equals("swamp_hut")) {
			// Each piece is placed on its own footprint, reading every column. Desert pyramids use
			// the lowest ground plus one; jungle temples and huts use the average. Example: tops
			// 64, 65 and 66 give heights 65, 66 and 67, so an average of 66 or a lowest of 65.
			for (StructurePiece piece : pieces) {
				BoundingBox box = piece.getBoundingBox();
				int sum = 0;
				int count = 0;
				int lowest = Integer.MAX_VALUE;
				for (int z = box.minZ(); z <= box.maxZ(); z++) {
					for (int x = box.minX(); x <= box.maxX(); x++) {
						int height = ground.at(x, z).top + 1;
						sum += height;
						count++;
						lowest = Math.min(lowest, height);
					}
				}
				int height = entry.family().equals("desert_pyramid") ? lowest : sum / count;
				// Desert pyramids sink 0, 1 or 2 blocks, chosen from the seed and the chunk, so
				// the same site always sinks the same amount.
				int burial = entry.family().equals("desert_pyramid") ? (int) Long.remainderUnsigned(
						mix(island.seed() ^ start.getChunkPos().pack() ^ 0x2_31D3_5E47L), 3) : 0;
				NativeStructurePlacement23.move(piece, height - burial - box.minY());
				((ScatteredHeight23Accessor) piece).sanctuary$heightPosition(height);
			}
		} else if (entry.family().equals("monument")) {
			// The monument sits one block above the highest ocean floor found on a 4-block grid
			// over its box, so no sampled floor reaches into it.
			int floor = Integer.MIN_VALUE;
			BoundingBox box = start.getBoundingBox();
			for (int z = box.minZ(); z <= box.maxZ(); z += 4) {
				for (int x = box.minX(); x <= box.maxX(); x += 4) floor = Math.max(floor, ExpansionOcean23.column(island, x, z).floorY());
			}
			int dy = floor + 1 - box.minY();
			for (StructurePiece piece : pieces) NativeStructurePlacement23.move(piece, dy);
		} else if (entry.family().equals("shipwreck") || entry.family().equals("ocean_ruin")
				|| entry.family().equals("buried_treasure")) {
			for (StructurePiece piece : pieces) {
				BoundingBox box = piece.getBoundingBox();
				int x = box.getCenter().getX();
				int z = box.getCenter().getZ();
				// Ocean habitats read the ocean column's floor; the others read the sampled ground
				// top.
				int floor = entry.habitat() == ExpansionStructureCatalog23.Habitat.OCEAN
						? ExpansionOcean23.column(island, x, z).floorY()
						: ground.at(x, z).top;
				// Shipwrecks read every column of the template footprint. They use the average
				// floor plus one, or for shore habitats the beached height computed from the
				// lowest column with a seed-and-chunk random.
				if (piece instanceof ShipwreckPieces.ShipwreckPiece ship) {
					int min = Integer.MAX_VALUE;
					int sum = 0;
					int count = 0;
					Vec3i size = ship.template().getSize();
					BlockPos at = ship.templatePosition();
					for (int dz = 0; dz < size.getZ(); dz++) {
						for (int dx = 0; dx < size.getX(); dx++) {
							int height = entry.habitat() == ExpansionStructureCatalog23.Habitat.OCEAN
									? ExpansionOcean23.column(island, at.getX() + dx, at.getZ() + dz).floorY() + 1
									: ground.at(at.getX() + dx, at.getZ() + dz).top + 1;
							min = Math.min(min, height);
							sum += height;
							count++;
						}
					}
					// count is 0 only for an empty template; the piece then sits one above the
					// floor at its centre.
					int height = count == 0 ? floor + 1
							: entry.habitat() == ExpansionStructureCatalog23.Habitat.SHORE
							? ship.calculateBeachedPosition(min, RandomSource.create(island.seed()
							^ start.getChunkPos().pack())) : sum / count;
					ship.adjustPositionHeight(height);
					BoundingBox actual = ship.template().getBoundingBox(ship.placeSettings(), ship.templatePosition());
					// After adjustPositionHeight the piece's box is realigned with the template's
					// real box, so later checks see the moved extent.
					box.move(0, actual.minY() - box.minY(), 0);
				} else {
					// Ocean ruins and buried treasure get their base one block above the floor at
					// the piece's centre.
					NativeStructurePlacement23.move(piece, floor + 1 - box.minY());
				}
			}
		}
		return new StructureStart(original, start.getChunkPos(), start.getReferences(), new PiecesContainer(pieces));
	}

	private static String supportRejection(ExpansionChunkGenerator host, ExpansionIsland island,
			ExpansionStructureCatalog23.Entry entry, StructureStart start, GroundSampler ground) {
		return supportRejection(host, island, entry, start, ground, false);
	}

	/**
	 * Returns null when the start may be placed, otherwise a short reason that diagnostic logs.
	 * Cheap whole-box tests run first: the origin buffer, world height, the island edge and the
	 * reference range. Sanctuary reservations and hydrology come next, and per-piece terrain
	 * support comes last. preparedPlatform stops after the reservation tests and judges the
	 * footprint instead of the raw box.
	 */
	private static String supportRejection(ExpansionChunkGenerator host, ExpansionIsland island,
			ExpansionStructureCatalog23.Entry entry, StructureStart start, GroundSampler ground,
			boolean preparedPlatform) {
		// A prepared platform is judged by its footprint rather than its raw bounding box.
		BoundingBox total = preparedPlatform ? ExpeditionTemples002.footprint(start) : start.getBoundingBox();
		// Origin mineshafts of generation 24 are judged by their occupied volumes from
		// MineshaftAdmission29 instead of one box; null volumes are refused as lacking native
		// support.
		boolean nativeMine = island.origin() && island.generation() == 24 && entry.family().equals("mineshaft");
		List<BoundingBox> occupied = nativeMine
				? MineshaftAdmission29.volumes(start, (x, z) -> ground.at(x, z).column)
				: null;
		if (nativeMine && occupied == null) return "mineshaft-no-native-support";
		if (island.origin() && entry.habitat() != ExpansionStructureCatalog23.Habitat.UNDERGROUND
				&& !undergroundPortal(start)) {
			// Surface structures keep a 56-block buffer around the origin island's
			// centre; underground ones are exempt.
			int nearestX = Math.clamp(island.centerX(), total.minX(), total.maxX());
			int nearestZ = Math.clamp(island.centerZ(), total.minZ(), total.maxZ());
			if (Math.hypot((double) nearestX - island.centerX(), (double) nearestZ - island.centerZ()) < 56) {
				return "natural-arrival-buffer";
			}
		}
		// Keeps 3 blocks above the world bottom and 4 below the world top free.
		if (total.minY() < ground.level.getMinY() + 3 || total.maxY() > ground.level.getMaxY() - 4) {
			return "outside-height";
		}
		// Only the four corners are tested: the island is a disc, which is convex, so four corners
		// inside mean the whole rectangle is inside.
		for (BoundingBox footprint : nativeMine ? occupied : List.of(total)) {
			if (!inside(island, footprint.minX(), footprint.minZ(), 3)
					|| !inside(island, footprint.maxX(), footprint.minZ(), 3)
					|| !inside(island, footprint.minX(), footprint.maxZ(), 3)
					|| !inside(island, footprint.maxX(), footprint.maxZ(), 3)) return "outside-island";
		}
		// Every block of the structure must lie within 128 blocks of the start chunk on each side.
		if (total.minX() < start.getChunkPos().getMinBlockX() - 128
				|| total.maxX() > start.getChunkPos().getMaxBlockX() + 128
				|| total.minZ() < start.getChunkPos().getMinBlockZ() - 128
				|| total.maxZ() > start.getChunkPos().getMaxBlockZ() + 128) {
			return "outside-native-reference-range";
		}
		if (host instanceof SanctuaryChunkGenerator city) {
			// Reserved temples block their footprint plus a 4-block margin, so no other structure
			// may touch them.
			if (city.expeditionTemples002().stream().anyMatch(temple -> ExpeditionTemples002.footprint(temple.start())
					.inflatedBy(4).intersects(total))) return "reserved-expedition-temple";
			for (BoundingBox volume : nativeMine ? occupied : List.of(total)) {
				// First a horizontal test against the lost city plan alone.
				if (city.lostCityPlan(island).intersects(volume.minX(), volume.minZ(), volume.maxX(), volume.maxZ())) {
					return "occupied-city";
				}
			}
			// Build the island's city protection once per sampler and reuse it.
			if (ground.localCity == null) {
				LostCityProtection16.Builder local = new LostCityProtection16.Builder();
				local.add(city.lostCityPlan(island), city.undergroundPlan16(island));
				for (LostCityPlanner16.Support support : city.citySupports16(island)) local.addViaductSupport(support);
				LostCityPlanner16.Fallback reservation = city.cityReservation16(island);
				if (reservation != null) local.addReservation(reservation);
				// The cache is tied to one island; each sampler in this class serves a single
				// island, which keeps it valid.
				ground.localCity = local.build();
			}
			// Non-mine structures are tested with a margin of 2 blocks around, 12 below and 4
			// above the box.
			BoundingBox legacyProtection = new BoundingBox(total.minX() - 2, total.minY() - 12, total.minZ() - 2,
					total.maxX() + 2, total.maxY() + 4, total.maxZ() + 2);
			for (BoundingBox volume : nativeMine ? occupied : List.of(legacyProtection)) {
				if (ground.localCity.intersects(volume.minX(), volume.minY(), volume.minZ(),
						volume.maxX(), volume.maxY(), volume.maxZ())
						|| city.intersectsCityConstruction15(volume.minX(), volume.minY(), volume.minZ(),
						volume.maxX(), volume.maxY(), volume.maxZ())
						|| city.intersectsCityConstruction16(volume.minX(), volume.minY(), volume.minZ(),
						volume.maxX(), volume.maxY(), volume.maxZ())
						|| city.intersectsExperimentalStructures(volume.minX(), volume.minY(), volume.minZ(),
						volume.maxX(), volume.maxY(), volume.maxZ())) return "reserved-secret";
			}
			// Hydrology near the origin is checked for everything but swamp huts, which run their
			// own hydrology test further down.
			if (island.origin() && !entry.family().equals("swamp_hut")) {
				PopulationGenerationContext.Binding binding = city.starterContext();
				// Mines test each occupied volume against every region plan found within 16 blocks
				// of the box. Other structures ask protects about a volume based at the box's
				// bottom centre, with radius half the wider span plus 3 and height the vertical
				// span plus 16.
				if (nativeMine) {
					List<PopulationHydrologyRuntime.RegionPlan> regions =
							PopulationHydrologyRuntime.plansIntersecting(binding.generator(), binding.random(),
									total.minX() - 16, total.minZ() - 16, total.maxX() + 16, total.maxZ() + 16);
					for (BoundingBox volume : occupied) {
						for (PopulationHydrologyRuntime.RegionPlan region : regions) {
							if (MineshaftAdmission29.hydrology(region, volume)) return "protected-hydrology";
						}
					}
				} else if (PopulationHydrologyRuntime.protects(binding.generator(), binding.random(),
						total.getCenter().atY(total.minY()),
						Math.max(total.getXSpan(), total.getZSpan()) / 2 + 3,
						total.getYSpan() + 16, 26)) {
					return "protected-hydrology";
				}
			}
		}
		// A prepared platform needs no further terrain checks.
		if (preparedPlatform) {
			return null;
		}
		if (entry.family().equals("swamp_hut")) {
			if (host instanceof SanctuaryChunkGenerator sanctuary && island.origin()) {
				PopulationGenerationContext.Binding binding = sanctuary.starterContext();
				// The hut box reaches 10 blocks below the hut, so hydrology under its supports is
				// included.
				BoundingBox box = new BoundingBox(total.minX(), total.minY() - 8 - 2, total.minZ(),
						total.maxX(), total.maxY(), total.maxZ());
				for (PopulationHydrologyRuntime.RegionPlan region : PopulationHydrologyRuntime.plansIntersecting(
						binding.generator(), binding.random(), total.minX() - 16, total.minZ() - 16,
						total.maxX() + 16, total.maxZ() + 16)) {
					String refusal = SwampHutPlacement28.hydrologyRejection(region, box);
					if (refusal != null) return refusal;
				}
			}
			// SwampHutPlacement28 then decides the hut's own support from the sampled columns.
			return SwampHutPlacement28.rejection(start, (x, z) -> ground.at(x, z).column);
		}
		// Underground entries and underground portals are judged as buried; ocean entries as
		// aquatic.
		boolean underground = entry.habitat() == ExpansionStructureCatalog23.Habitat.UNDERGROUND
				|| undergroundPortal(start);
		boolean aquatic = entry.habitat() == ExpansionStructureCatalog23.Habitat.OCEAN;
		int siteMin = Integer.MAX_VALUE;
		int siteMax = Integer.MIN_VALUE;
		for (StructurePiece piece : start.getPieces()) {
			BoundingBox box = piece.getBoundingBox();
			// Corridors of non-native mines need MineshaftSupport28 anchoring, while native mines
			// were already judged by their volumes. Either way, corridors skip the enclosure and
			// slope tests.
			if (entry.family().equals("mineshaft") && piece instanceof MineshaftPieces.MineShaftCorridor) {
				if (!nativeMine && !MineshaftSupport28.anchored(piece, (x, z) -> ground.at(x, z).column)) {
					return "mineshaft-no-native-support";
				}
				continue;
			}
			// Native mine crossings are judged by MineshaftCrossing29 against the other pieces
			// instead of by the column tests.
			if (nativeMine && piece instanceof MineshaftPieces.MineShaftCrossing) {
				String crossingRefusal = MineshaftCrossing29.rejection(piece, start.getPieces(),
						(x, z) -> ground.at(x, z).column, ground.level.getMaxY());
				if (crossingRefusal != null) return crossingRefusal;
				continue;
			}
			int low = Integer.MAX_VALUE;
			int high = Integer.MIN_VALUE;
			int supported = 0;
			int sampled = 0;
			// A surface piece also counts as buried when its top lies more than 6 blocks below the
			// ground at its centre. Buried pieces are sampled every 8 blocks, others every 4.
			boolean buriedPiece = underground || !aquatic && box.maxY() < ground.at(
					box.getCenter().getX(), box.getCenter().getZ()).top - 6;
			int step = buriedPiece ? 8 : 4;
			for (int z : samples(box.minZ(), box.maxZ(), step)) {
				for (int x : samples(box.minX(), box.maxX(), step)) {
					// Every sample point, not only the corners, must lie within the island margin.
					if (!inside(island, x, z, 3)) return "footprint-outside-island";
					sampled++;
					if (aquatic) {
						ExpansionOcean23.Column ocean = ExpansionOcean23.column(island, x, z);
						// Monuments need water at least 26 deep; other ocean entries need 5.
						if (!ocean.water() || ocean.depth() < (entry.family().equals("monument") ? 26 : 5)) {
							return "insufficient-ocean";
						}
						// The monument must stay below waterLevel minus 1 and float at most 12
						// blocks above the floor.
						if (entry.family().equals("monument") && (box.maxY() >= ocean.waterLevel() - 1
								|| box.minY() - ocean.floorY() > 12)) return "monument-depth-or-foundation";
						// The block 3 below the ocean floor must be solid ground without fluid.
						if (!ground.at(x, z).solid(ocean.floorY() - 3)) return "ocean-floor-not-supported";
					} else {
						Ground column = ground.at(x, z);
						if (buriedPiece) {
							// A column supports a buried piece when its ground is at least 5 above
							// the piece's top and solid blocks lie within 6 of both the floor
							// under the piece and the roof over it.
							boolean floor = column.solidNear(box.minY() - 1, 6);
							boolean roof = column.solidNear(box.maxY() + 1, 6);
							if (column.top >= box.maxY() + 5 && floor && roof) supported++;
						} else {
							// thickness is capped at 24 by Ground, so the pyramid minimum of 18 is
							// reachable.
							if (column.top < 40 || column.thickness < (entry.family().endsWith("pyramid") ? 18 : 8)) {
								return "unsupported-foundation";
							}
							if (entry.family().equals("trail_ruins") && !column.solidNear(box.minY() - 1, 4)) {
								return "unsupported-buried-ruin";
							}
							// Foundations may float at most 10 blocks above the ground and sink at
							// most 12, or 32 for trail ruins and pyramids.
							int maxBurial = entry.family().equals("trail_ruins") || entry.family().endsWith("pyramid")
									? 32 : 12;
							// Mansions are checked against the lowest point of the whole structure.
							int foundationY = entry.family().equals("mansion") ? total.minY() : box.minY();
							if (foundationY > column.top + 10 || foundationY < column.top - maxBurial) {
								return "surface-height-mismatch";
							}
							low = Math.min(low, column.top);
							high = Math.max(high, column.top);
							// Within one piece the ground may vary by 5 for pyramids and by 9
							// otherwise.
							if (high - low > (entry.family().endsWith("pyramid") ? 5 : 9)) {
								return "surface-slope";
							}
						}
					}
				}
			}
			// Example: 12 samples need 11 supported columns at 0.85, or 8 at 0.65 for mineshafts.
			if (buriedPiece && supported < Math.ceil(sampled
						* (entry.family().equals("mineshaft") ? .65 : .85))) {
				if (nativeMine && DIAGNOSTICS) {
					SanctuaryMod.LOGGER.info(
							"Native29 mine enclosure: seed {} chunk {} piece {} box {} supported {}/{} required {}",
							island.seed(), start.getChunkPos(), piece.getClass().getSimpleName(), box,
							supported, sampled, (int) Math.ceil(sampled * .65));
				}
				return "cavity-not-enclosed";
			}
			// Across all surface pieces together, the ground may vary by at most 20.
			if (!buriedPiece && !aquatic) {
				siteMin = Math.min(siteMin, low);
				siteMax = Math.max(siteMax, high);
				if (siteMax - siteMin > 20) return "site-slope";
			}
		}
		return null;
	}

	/**
	 * Answers locate requests for expansion worlds whose root generation is native, and returns
	 * null otherwise or when nothing valid is found. Candidate chunks come from ready native
	 * islands and reserved temples and mines, plus the sanctuary plans for sanctuary ids. They are
	 * kept within radius cells of the origin, deduplicated and visited nearest first. Each is
	 * loaded to STRUCTURE_STARTS, which can generate it, and the closest valid start of any wanted
	 * structure wins.
	 */
	public static Pair<BlockPos, Holder<Structure>> findNearest(ServerLevel level, HolderSet<Structure> wanted,
			BlockPos origin, int radius, boolean skipReferenced) {
		if (!(level.getChunkSource().getGenerator() instanceof ExpansionChunkGenerator generator)
				|| !nativeGeneration(generator.rootGeneration())
				|| !level.structureManager().shouldGenerateStructures()) return null;
		// A native request has a wanted id that is an overworld catalogue entry; a sanctuary
		// request has a wanted id in the sanctuary namespace.
		boolean nativeRequested = wanted.stream().anyMatch(h -> {
			ExpansionStructureCatalog23.Entry e = ExpansionStructureCatalog23.entry(
					h.unwrapKey().orElseThrow().identifier().toString());
			return e != null && e.availability() == ExpansionStructureCatalog23.Availability.OVERWORLD;
		});
		boolean sanctuaryRequested = wanted.stream().anyMatch(h -> h.unwrapKey().orElseThrow()
				.identifier().getNamespace().equals("sanctuary"));
		ArrayList<Candidate> candidates = new ArrayList<>();
		for (ExpansionIsland island : generator.source().islands()) {
			if (!nativeRequested || !nativeGeneration(island.generation()) || !island.status().equals("ready")) continue;
			for (Candidate candidate : candidates(island)) {
				// Long arithmetic keeps large radii from overflowing; the box spans radius times 8
				// chunks on each side of the origin's chunk.
				if (Math.abs((long) candidate.chunk().x() - (origin.getX() >> 4)) <= (long) radius * CELL_CHUNKS
						&& Math.abs((long) candidate.chunk().z() - (origin.getZ() >> 4)) <= (long) radius * CELL_CHUNKS) candidates.add(candidate);
			}
		}
		if (nativeRequested && generator instanceof SanctuaryChunkGenerator sanctuary) {
			// Reserved temples and starter mines are always considered.
			for (Accepted temple : sanctuary.expeditionTemples002()) {
				ChunkPos at = temple.start().getChunkPos();
				addPosition(candidates, at.x(), at.z());
			}
			for (Accepted mine : sanctuary.starterMines306()) {
				ChunkPos at = mine.start().getChunkPos();
				addPosition(candidates, at.x(), at.z());
			}
		}
		if (sanctuaryRequested && generator instanceof SanctuaryChunkGenerator sanctuary) addSanctuaryCandidates(sanctuary, candidates);
		// Drop candidates outside the search box of radius cells around the origin.
		candidates.removeIf(c -> Math.abs((long) c.chunk().x() - (origin.getX() >> 4)) > (long) radius * CELL_CHUNKS
				|| Math.abs((long) c.chunk().z() - (origin.getZ() >> 4)) > (long) radius * CELL_CHUNKS);
		// Duplicate chunks collapse to their first entry; the sort below then rebuilds the order.
		candidates = new ArrayList<>(candidates.stream().collect(Collectors.toMap(
				c -> c.chunk().pack(), c -> c, (first, second) -> first)).values());
		// Equal distances fall back to chunk X, then Z, so the visit order is deterministic.
		candidates.sort(Comparator.comparingDouble((Candidate c) -> horizontalDistanceSquared(origin,
				c.chunk().getMiddleBlockX(), c.chunk().getMiddleBlockZ()))
				.thenComparingInt(c -> c.chunk().x()).thenComparingInt(c -> c.chunk().z()));
		Holder<Structure> bestHolder = null;
		StructureStart best = null;
		BlockPos bestPos = null;
		double bestDistance = Double.POSITIVE_INFINITY;
		for (Candidate candidate : candidates) {
			// The distance minus 192 blocks is used as a lower bound. Once its square exceeds the
			// best distance found, the loop stops, because later candidates are farther. Example:
			// a chunk 500 blocks away gives 308, so the loop stops if a start closer than 308 is
			// already known.
			double minimumDistance = Math.max(0.0, Math.sqrt(horizontalDistanceSquared(origin,
					candidate.chunk().getMiddleBlockX(), candidate.chunk().getMiddleBlockZ())) - CELL_CHUNKS * 24.0);
			// Sanctuary requests visit every candidate.
			if (!sanctuaryRequested && minimumDistance * minimumDistance > bestDistance) break;
			ChunkAccess chunk = level.getChunk(candidate.chunk().x(), candidate.chunk().z(), ChunkStatus.STRUCTURE_STARTS, true);
			for (Holder<Structure> holder : wanted) {
				ExpansionStructureCatalog23.Entry entry = ExpansionStructureCatalog23.entry(holder.unwrapKey()
						.orElseThrow().identifier().toString());
				// Ids outside the catalogue pass this test; only catalogue entries of another
				// availability are skipped.
				if (entry != null && entry.availability() != ExpansionStructureCatalog23.Availability.OVERWORLD) continue;
				StructureStart start = level.structureManager().getStartForStructure(holder.value(), chunk);
				if (start == null || !start.isValid() || (skipReferenced && !start.canBeReferenced())) continue;
				BlockPos position = locator(start, origin);
				double distance = horizontalDistanceSquared(origin, position.getX(), position.getZ());
				if (distance < bestDistance) {
					best = start;
					bestPos = position;
					bestHolder = holder;
					bestDistance = distance;
				}
			}
		}
		if (best == null) return null;
		// With skipReferenced the chosen start gets one more reference.
		if (skipReferenced) level.structureManager().addReference(best);
		return Pair.of(bestPos, bestHolder);
	}
	/**
	 * Adds start chunks from every sanctuary plan. These are lost city districts of ready native
	 * islands, heritage sites and segments, ruins networks, transit modules, underground hall
	 * networks, the village, dry ruins, and the mineral chamber when present. Aerial sites are
	 * added only when the root generation is 24.
	 */
	private static void addSanctuaryCandidates(SanctuaryChunkGenerator generator, List<Candidate> positions) {
		for (ExpansionIsland island : generator.source().islands()) {
			if (!nativeGeneration(island.generation()) || !island.status().equals("ready")) continue;
			for (LostCityPlan.District district : generator.lostCityPlan(island).districts()) {
				addPosition(positions, district.startChunkX(), district.startChunkZ());
			}
		}
		generator.heritagePlan19().sites().forEach(s -> addPosition(positions, s.startChunkX(), s.startChunkZ()));
		generator.heritagePlan19().segments().forEach(s -> addPosition(positions, s.startChunkX(), s.startChunkZ()));
		generator.ruinsPlan17().networks().forEach(s -> addPosition(positions, s.startChunkX(), s.startChunkZ()));
		generator.transitPlan21().modules().forEach(s -> addPosition(positions, s.startChunkX(), s.startChunkZ()));
		generator.undergroundHall22().networks().forEach(s -> addPosition(positions, s.startChunkX(), s.startChunkZ()));
		if (generator.village306().start() != null) {
			ChunkPos village = generator.village306().start().getChunkPos();
			addPosition(positions, village.x(), village.z());
		}
		generator.dryRuins307().forEach(s -> addPosition(positions, s.getChunkPos().x(), s.getChunkPos().z()));
		MineralSanctuaryPlan23 mineral = generator.mineralSanctuary23();
		if (!mineral.isEmpty()) addPosition(positions, mineral.chamber().startChunkX(), mineral.chamber().startChunkZ());
		if (generator.rootGeneration() == 24) {
			generator.aerialPlan24().sites().forEach(site -> addPosition(positions, site.startChunkX(), site.startChunkZ()));
		}
	}

	/**
	 * roll 0, since these positions are only loaded and read, never planned.
	 */
	private static void addPosition(List<Candidate> positions, int x, int z) {
		positions.add(new Candidate(new ChunkPos(x, z), 0L));
	}

	/**
	 * Prefers the access pieces of underground city, transit and ruins starts, taking the one
	 * nearest the origin; any other start reports its first piece's locator position.
	 */
	private static BlockPos locator(StructureStart start, BlockPos origin) {
		ArrayList<StructurePiece> entrances = new ArrayList<>();
		for (StructurePiece piece : start.getPieces()) {
			if (piece instanceof LostCityUndergroundPiece20 room
					&& room.module().kind() == LostCityUnderground16.Kind.ACCESS) entrances.add(piece);
			if (piece instanceof TransitPiece21 tunnel
					&& tunnel.module().kind() == TransitPlan21.Kind.ACCESS) entrances.add(piece);
			if (piece instanceof RuinsPiece20 room
					&& room.room().kind() == RuinsPlan17.Kind.ACCESS) entrances.add(piece);
		}
		return entrances.stream().map(StructurePiece::getLocatorPosition)
				.min(Comparator.comparingDouble(origin::distSqr))
				.orElseGet(() -> start.getPieces().getFirst().getLocatorPosition());
	}

	/**
	 * Reads the portal's vertical placement through an accessor; underground and in-mountain
	 * portals are treated as underground structures throughout this class.
	 */
	private static boolean undergroundPortal(StructureStart start) {
		if (!(start.getPieces().getFirst() instanceof RuinedPortalPiece portal)) return false;
		RuinedPortalPiece.VerticalPlacement placement =
				((RuinedPortal23Accessor) portal).sanctuary$verticalPlacement();
		return placement == RuinedPortalPiece.VerticalPlacement.UNDERGROUND
				|| placement == RuinedPortalPiece.VerticalPlacement.IN_MOUNTAIN;
	}

	/**
	 * Five families need a diameter of at least 256; all other families fit any island.
	 */
	private static boolean sizeEligible(ExpansionStructureCatalog23.Entry entry, ExpansionIsland island) {
		return switch (entry.family()) {
			case "mansion", "trial_chambers", "stronghold" -> island.diameter() >= 256;
			case "village", "monument" -> island.diameter() >= 256;
			default -> true;
		};
	}

	/**
	 * Relative weights for the ranking race in planFiltered; unlisted families weigh 1.
	 */
	private static int weight(String family) {
		return switch (family) {
			case "camp" -> 6;
			case "village", "shipwreck", "swamp_hut", "buried_treasure", "trail_ruins" -> 2;
			case "ruined_portal", "mineshaft", "ocean_ruin" -> 3;
			default -> 1;
		};
	}

	/**
	 * Returns sorted, distinct coordinates: both ends, the midpoint and every step from low.
	 * Example: 0 to 20 by 8 gives 0, 8, 10, 16, 20.
	 */
	private static int[] samples(int low, int high, int step) {
		TreeSet<Integer> values = new TreeSet<>();
		values.add(low);
		values.add(high);
		values.add((low + high) / 2);
		for (int value = low; value <= high; value += step) values.add(value);
		return values.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * Strict test against terrainRadius minus margin, measured from the island centre.
	 */
	private static boolean inside(ExpansionIsland island, int x, int z, int margin) {
		return Math.hypot((double) x - island.centerX(), (double) z - island.centerZ()) < island.terrainRadius() - margin;
	}

	private static double horizontalDistanceSquared(BlockPos origin, int x, int z) {
		double dx = (double) x - origin.getX();
		double dz = (double) z - origin.getZ();
		return dx * dx + dz * dz;
	}

	/**
	 * Xor-shift, then multiply by an odd constant, twice, then a final xor-shift; each step is
	 * invertible, so distinct inputs always give distinct outputs.
	 */
	private static long mix(long value) {
		value = (value ^ value >>> 30) * -4658895280553007687L;
		value = (value ^ value >>> 27) * -7723592293110705685L;
		return value ^ value >>> 31;
	}

	/**
	 * Long.MAX_VALUE disables the check, because System.nanoTime never exceeds it.
	 */
	private static void checkDeadline(long deadline) {
		if (System.nanoTime() > deadline) throw new IllegalArgumentException("search_timeout");
	}

	/**
	 * Logs only when DIAGNOSTICS is on.
	 */
	private static void diagnostic(ExpansionIsland island, Candidate candidate, String reason, String id) {
		if (DIAGNOSTICS) SanctuaryMod.LOGGER.info("Native23 {} seed {} chunk {} {} {}",
				island.id(), island.seed(), candidate.chunk(), reason, id);
	}
	/**
	 * score is the weighted exponential draw; lower scores are tried first.
	 */
	private record Choice(ExpansionStructureCatalog23.Entry entry, Holder<Structure> holder, double score) {}

	/**
	 * One sampled column: top is the highest surface block, and thickness is how many solid,
	 * fluid-free blocks run down from it, capped at 24.
	 */
	private static final class Ground {
		final NoiseColumn column;
		final int top;
		final int thickness;

		Ground(NoiseColumn column, int min, int max) {
			this(column, min, max, false);
		}

		/**
		 * Scans down from max to the first solid block, or with waterSurface to the first water
		 * block too. If none is found, top ends at min minus 1 and thickness is 0. Example: stone
		 * from 70 down to 60 over air gives top 70 and thickness 11.
		 */
		Ground(NoiseColumn column, int min, int max, boolean waterSurface) {
			this.column = column;
			int y = max;
			while (y >= min && !column.getBlock(y).isSolid() && (!waterSurface
					|| !column.getBlock(y).getFluidState().is(FluidTags.WATER))) y--;
			top = y;
			while (y >= min && top - y < 24 && solid(y)) y--;
			thickness = top - y;
		}

		/**
		 * Fluids and waterlogged blocks do not count as solid here.
		 */
		boolean solid(int y) {
			BlockState block = column.getBlock(y);
			return block.isSolid() && block.getFluidState().isEmpty();
		}

		/**
		 * True if any block within tolerance above or below y is solid.
		 */
		boolean solidNear(int y, int tolerance) {
			for (int dy = -tolerance; dy <= tolerance; dy++) if (solid(y + dy)) return true;
			return false;
		}
	}

	/**
	 * Caches Ground columns by block position and enforces a column budget and a deadline.
	 * maximumColumns may be raised between calls, and localCity caches the island's city
	 * protection for supportRejection.
	 */
	private static final class GroundSampler {
		final ExpansionChunkGenerator generator;
		final LevelHeightAccessor level;
		final RandomState random;
		final long deadline;
		final Integer localCeiling;
		final Map<Long, Ground> columns = new HashMap<>();
		int maximumColumns = MAX_COLUMN_SAMPLES;
		LostCityProtection16 localCity;

		GroundSampler(ExpansionChunkGenerator generator, LevelHeightAccessor level, RandomState random,
				long deadline) {
			this(generator, level, random, deadline, null);
		}

		GroundSampler(ExpansionChunkGenerator generator, LevelHeightAccessor level, RandomState random,
				long deadline, Integer localCeiling) {
			this.generator = generator;
			this.level = level;
			this.random = random;
			this.deadline = deadline;
			this.localCeiling = localCeiling;
		}

		Ground at(int x, int z) {
			// X fills the high 32 bits and Z the low 32, so every int pair maps to its own key.
			long key = ((long) x << 32) ^ (z & 0xFFFF_FFFFL);
			Ground old = columns.get(key);
			// Cache hits skip the deadline check and do not use the budget.
			if (old != null) return old;
			checkDeadline(deadline);
			if (columns.size() >= maximumColumns) throw new SampleBudgetExceeded();
			// With a local ceiling the scan starts there and also stops at water.
			Ground result = new Ground(generator.getBaseColumn(x, z, level, random), level.getMinY(),
					localCeiling == null ? level.getMaxY() : localCeiling, localCeiling != null);
			columns.put(key, result);
			return result;
		}
	}

	/**
	 * Builds a biome source that knows only this island. A SanctuaryBiomeSource is copied and, for
	 * sanctuary hosts, given only this island's city plan; any other source is replaced by a plain
	 * ExpansionBiomeSource over every registered biome.
	 */
	private static ExpansionBiomeSource isolatedSource(ExpansionChunkGenerator host, ExpansionIsland island,
			RegistryAccess registries) {
		ExpansionBiomeSource isolated;
		if (host.source() instanceof SanctuaryBiomeSource source) {
			SanctuaryBiomeSource copy = source.copy();
			if (host instanceof SanctuaryChunkGenerator sanctuary) {
				copy.setCityPlans(Map.of(island.id(), sanctuary.lostCityPlan(island)));
			}
			isolated = copy;
		} else {
			List<Holder<Biome>> biomes = registries.lookupOrThrow(Registries.BIOME).listElements()
					.map(h -> (Holder<Biome>) h).toList();
			isolated = new ExpansionBiomeSource(biomes);
		}
		isolated.setIslands(List.of(island));
		return isolated;
	}

	/**
	 * Generator that sees one island. On the origin island, terrain, heights and random state come
	 * from the host; other islands use the base generator's own computation over the given source.
	 * Biome mapping always delegates to the host.
	 */
	private static final class NativeView extends ExpansionChunkGenerator {
		private final ExpansionChunkGenerator host;
		private final ExpansionIsland island;
		private Integer localCeiling;

		NativeView(ExpansionChunkGenerator host, ExpansionIsland island, ExpansionBiomeSource source,
				RegistryAccess registries) {
			super(source, host.initialDiameter(), true);
			this.host = host;
			this.island = island;
			// Assigns the inherited registries field, which atHeight passes on to its copy.
			this.registries = registries;
		}

		/**
		 * Returns a copy with the same island and source whose getBaseHeight scans down from the
		 * ceiling; the original view is unchanged.
		 */
		NativeView atHeight(int ceiling) {
			NativeView result = new NativeView(host, island, source(), registries);
			result.localCeiling = ceiling;
			return result;
		}

		@Override
		public int rootGeneration() { return island.generation(); }
		@Override public Holder<Biome> structureBiome(Holder<Biome> biome) { return host.structureBiome(biome); }
		/**
		 * Without an active ocean the view reports 192.
		 */
		@Override public int getSeaLevel() { return ExpansionOcean23.active(island) ? ExpansionOcean23.seaLevel(island) : 192; }
		@Override public RandomState randomState(ExpansionIsland candidate) {
			return island.origin() ? host.randomState(candidate) : super.randomState(candidate);
		}
		@Override public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
			if (localCeiling != null) {
				NoiseColumn column = getBaseColumn(x, z, level, random);
				// Returns one above the first block under the ceiling that the heightmap type
				// treats as opaque, or the world bottom when there is none.
				for (int y = localCeiling; y >= level.getMinY(); y--) {
					if (type.isOpaque().test(column.getBlock(y))) return y + 1;
				}
				return level.getMinY();
			}
			// Without a ceiling, origin islands use the host's heights.
			return island.origin() ? host.getBaseHeight(x, z, type, level, random)
					: super.getBaseHeight(x, z, type, level, random);
		}
		@Override public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
			return island.origin() ? host.getBaseColumn(x, z, level, random)
					: super.getBaseColumn(x, z, level, random);
		}
	}
}
