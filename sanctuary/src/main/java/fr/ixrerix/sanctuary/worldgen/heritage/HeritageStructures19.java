/*
 * Places one heritage-network structure start per eligible chunk and finds the nearest placed one.
 * Both only act in the overworld of a SanctuaryChunkGenerator whose root generation is 19 to 24
 * and whose experimental structures are on. generate runs per chunk and needs three things: an
 * origin island of the root generation, a plan site or segment starting in that chunk, and no
 * valid existing start. It then builds a start seeded by the island and stores it in the structure
 * manager. findNearest keeps plan sites on ready islands within a chunk radius, orders them by
 * distance, and forces each start chunk to STRUCTURE_STARTS before reading its start. A per-thread
 * depth counter lets nested code ask whether placing is running.
 */
package fr.ixrerix.sanctuary.worldgen.heritage;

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

public final class HeritageStructures19 {
	/**
	 * Registry key looked up in both generate and findNearest; its id differs from the structure
	 * type id registered below.
	 */
	public static final ResourceKey<Structure> KEY = ResourceKey.create(Registries.STRUCTURE, SanctuaryMod.id("heritage_networks"));
	/**
	 * These registrations run during static initialization of this class, so they happen once, the
	 * first time the class is touched.
	 */
	public static final StructureType<HeritageStructure19> TYPE = Registry.register(BuiltInRegistries.STRUCTURE_TYPE, SanctuaryMod.id("heritage_networks_v19"), () -> HeritageStructure19.CODEC);
	public static final StructurePieceType PIECE = Registry.register(BuiltInRegistries.STRUCTURE_PIECE, SanctuaryMod.id("heritage_piece_v19"), HeritagePiece19::new);
	public static final StructurePieceType PIECE21 = Registry.register(BuiltInRegistries.STRUCTURE_PIECE, SanctuaryMod.id("heritage_piece_v21"), HeritagePiece21::new);
	public static final StructurePieceType PIECE20 = Registry.register(BuiltInRegistries.STRUCTURE_PIECE, SanctuaryMod.id("heritage_piece_v20"), HeritagePiece20::new);
	/**
	 * Nesting depth of placing calls on the current thread; zero means not placing.
	 */
	private static final ThreadLocal<Integer> PLACEMENT_DEPTH = ThreadLocal.withInitial(() -> 0);

	private HeritageStructures19() {
	}

	/**
	 * Has no body; calling it only triggers class initialization and so the static registrations
	 * above.
	 */
	public static void register() {
	}

	public static boolean isPlacing() {
		return PLACEMENT_DEPTH.get() > 0;
	}

	/**
	 * Counts nested runs: an outer call moves depth 0 to 1, an inner one 1 to 2, and each restores
	 * its previous value in finally, even when renderer throws.
	 */
	static void placing(Runnable renderer) {
		int previous = PLACEMENT_DEPTH.get();
		PLACEMENT_DEPTH.set(previous + 1);
		try {
			renderer.run();
		} finally {
			// At the outermost level the thread-local entry is removed instead of set to 0, so no
			// value stays attached to the thread; isPlacing still reads 0 through the initial
			// supplier.
			if (previous == 0) {
				PLACEMENT_DEPTH.remove();
			} else {
				PLACEMENT_DEPTH.set(previous);
			}
		}
	}

	public static void generate(ExpansionChunkGenerator generator, RegistryAccess registries, ChunkGeneratorStructureState state, StructureManager manager, ChunkAccess chunk, StructureTemplateManager templates, ResourceKey<Level> level) {
		// All five conditions must hold; any other dimension, generator or root generation, or a
		// disabled experimental flag, leaves the chunk untouched.
		if (Level.OVERWORLD.equals(level) && manager.shouldGenerateStructures() && generator instanceof SanctuaryChunkGenerator sanctuary && (generator.rootGeneration() == 19 || generator.rootGeneration() == 20 || generator.rootGeneration() == 21 || generator.rootGeneration() == 22 || generator.rootGeneration() == 23 || generator.rootGeneration() == 24) && sanctuary.experimentalStructures()) {
			ExpansionIsland island = generator.islandForChunk(chunk.getPos().x(), chunk.getPos().z());
			// Chunks without an island, on non-origin islands, or on islands of another generation
			// are skipped.
			if (island != null && island.origin() && island.generation() == generator.rootGeneration()) {
				HeritagePlan19 plan = sanctuary.heritagePlan19();
				// Only chunks where the plan has a site or a segment starting produce a start;
				// hasStart scans both lists linearly.
				if (!hasStart(plan, chunk.getPos().x(), chunk.getPos().z())) {
					return;
				}
				Holder<Structure> holder = registries.lookupOrThrow(Registries.STRUCTURE).getOrThrow(KEY);
				Structure structure = holder.value();
				StructureStart previous = manager.getStartForStructure(structure, chunk);
				// A valid start already stored for this chunk is kept, so repeat calls do not
				// place a second one.
				if (previous != null && previous.isValid()) {
					return;
				}
				// Climate sampling and the seed both come from the island, so the same island
				// yields the same start.
				RandomState random = generator.randomState(island);
				Climate.Sampler sampler = random.createClimateSampler(SamplerContext.builder().enableCaches().build());
				StructureStart start = structure.generate(
					holder,
					level,
					registries,
					generator,
					generator.getBiomeSource(),
					sampler,
					random,
					templates,
					island.seed(),
					chunk.getPos(),
					previous == null ? 0 : previous.getReferences(),
					chunk,
					structure.biomes()::contains
				);
				// Invalid starts are dropped rather than stored.
				if (start.isValid()) {
					manager.setStartForStructure(structure, start, chunk);
				}
			}
		}
	}

	/**
	 * Returns null when the gate fails, when the requested set lacks the heritage structure, or
	 * when no candidate has a usable start; otherwise returns the locator position of the first
	 * site piece in the closest usable start.
	 */
	public static Pair<BlockPos, Holder<Structure>> findNearest(ServerLevel level, HolderSet<Structure> structures, BlockPos origin, int radius, boolean skipReferenced) {
		if (Level.OVERWORLD.equals(level.dimension()) && level.getChunkSource().getGenerator() instanceof SanctuaryChunkGenerator generator && (generator.rootGeneration() == 19 || generator.rootGeneration() == 20 || generator.rootGeneration() == 21 || generator.rootGeneration() == 22 || generator.rootGeneration() == 23 || generator.rootGeneration() == 24) && generator.experimentalStructures() && level.structureManager().shouldGenerateStructures()) {
			Holder<Structure> holder = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getOrThrow(KEY);
			if (!structures.contains(holder)) {
				return null;
			}
			ArrayList<HeritagePlan19.Site> candidates = new ArrayList<>();
			// The arithmetic shift is floor division by 16, so block -1 maps to chunk -1 and block
			// 17 to chunk 1.
			int originChunkX = origin.getX() >> 4;
			int originChunkZ = origin.getZ() >> 4;
			for (HeritagePlan19.Site network : generator.heritagePlan19().sites()) {
				ExpansionIsland island = generator.islandForChunk(network.startChunkX(), network.startChunkZ());
				// The radius is in chunks and checked per axis, giving a square; casting to long
				// keeps the subtraction from overflowing near int limits.
				if (island != null && island.origin() && island.generation() == generator.rootGeneration() && island.status().equals("ready") && Math.abs((long) network.startChunkX() - originChunkX) <= radius && Math.abs((long) network.startChunkZ() - originChunkZ) <= radius) {
					candidates.add(network);
				}
			}
			// Ordering uses squared block distance to each site's locator, not to its start chunk.
			candidates.sort(Comparator.comparingDouble(n -> origin.distSqr(locator(n))));
			HashSet<Long> visited = new HashSet<>();
			for (HeritagePlan19.Site network : candidates) {
				// Packs X into the high 32 bits and Z into the low 32, so sites sharing a start
				// chunk load and test it once.
				long key = ((long) network.startChunkX() << 32) ^ (network.startChunkZ() & 0xFFFFFFFFL);
				if (!visited.add(key)) {
					continue;
				}
				// The true flag loads or generates the chunk up to STRUCTURE_STARTS, which can be
				// costly for far candidates.
				ChunkAccess chunk = level.getChunk(network.startChunkX(), network.startChunkZ(), ChunkStatus.STRUCTURE_STARTS, true);
				StructureStart start = level.structureManager().getStartForStructure(holder.value(), chunk);
				// With skipReferenced, starts that can no longer be referenced are passed over and
				// the next closest is tried.
				if (start == null || !start.isValid() || skipReferenced && !start.canBeReferenced()) {
					continue;
				}
				if (skipReferenced) {
					// The chosen start gains a reference, which later skipReferenced searches see
					// through canBeReferenced.
					level.structureManager().addReference(start);
				}
				// The first piece from any of the three piece classes that reports isSite gives
				// the position; a valid start with no such piece makes orElseThrow throw
				// NoSuchElementException.
				StructurePiece entrance = start.getPieces().stream().filter(p -> p instanceof HeritagePiece19 site && site.isSite() || p instanceof HeritagePiece20 detail && detail.isSite() || p instanceof HeritagePiece21 current && current.isSite()).findFirst().orElseThrow();
				return Pair.of(entrance.getLocatorPosition(), holder);
			}
			return null;
		} else {
			return null;
		}
	}

	static BlockPos locator(HeritagePlan19.Site site) {
		return HeritagePiece19.locator(site);
	}

	/**
	 * True if any site or segment starts exactly at chunk (x, z).
	 */
	static boolean hasStart(HeritagePlan19 plan, int x, int z) {
		return plan.sites().stream().anyMatch(s -> s.startChunkX() == x && s.startChunkZ() == z) || plan.segments().stream().anyMatch(s -> s.startChunkX() == x && s.startChunkZ() == z);
	}
}
