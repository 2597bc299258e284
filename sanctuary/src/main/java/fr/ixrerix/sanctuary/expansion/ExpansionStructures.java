/*
 * Chooses and places vanilla structures on expansion islands during chunk generation. For a chunk
 * whose center lies on an island, a seeded roll first picks a single candidate chunk in each
 * 8x8-chunk cell and applies a 72 percent gate. It then samples the biome at the surface and
 * collects the village and landmark structures allowed there. Candidates are tried in rotation
 * from a rolled index. Each start must pass native generation and then a terrain check on every
 * piece's footprint, and the first start that passes is stored in the StructureManager. Rejection
 * reasons are logged only when diagnostics are enabled.
 */
package fr.ixrerix.sanctuary.expansion;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class ExpansionStructures {
	/**
	 * Read once when the class loads; setting either system property to true turns on the
	 * diagnostic log lines.
	 */
	private static final boolean DIAGNOSTICS = Boolean.getBoolean("sanctuary.test.expansion")
		|| Boolean.getBoolean("sanctuary.expansion.structureDiagnostics");
	/**
	 * Side length of a cell, in chunks; each cell offers at most one candidate chunk.
	 */
	private static final int CELL_CHUNKS = 8;
	private static final List<String> VILLAGES = List.of("village_plains", "village_desert", "village_savanna", "village_snowy", "village_taiga");
	private static final List<String> LANDMARKS = List.of("desert_pyramid", "jungle_pyramid", "swamp_hut");
	/**
	 * Suffixes appended to "abandoned_camp_"; a name with no registry entry resolves to null and
	 * is skipped by addMatching.
	 */
	private static final List<String> CAMPS = List.of(
		"forest", "birch_forest", "old_growth_birch_forest", "old_growth_pine_taiga", "old_growth_spruce_taiga", "pale_garden", "savanna",
		"dappled_forest", "snowy_taiga", "cherry_grove", "swamp", "sparse_jungle", "meadow", "wooded_badlands", "flower_forest", "windswept_forest", "taiga",
		"bamboo_jungle");

	private ExpansionStructures() {
	}

	public static void generate(ExpansionChunkGenerator generator, RegistryAccess registries, ChunkGeneratorStructureState state, StructureManager manager, ChunkAccess chunk,
		StructureTemplateManager templates, ResourceKey<Level> level) {
		if (!manager.shouldGenerateStructures()) {
			return;
		}

		int blockX = chunk.getPos().getMiddleBlockX();
		int blockZ = chunk.getPos().getMiddleBlockZ();
		ExpansionIsland island = generator.islandAt(blockX, blockZ);
		if (island == null) {
			return;
		}
		// A nonzero roll only comes back for the chosen chunk of its cell, and the same value also
		// seeds every later choice.
		long roll = candidateRoll(island, chunk.getPos().x(), chunk.getPos().z());
		// Low bits give a 72 percent chance: a remainder of 0 to 71 continues. A roll of exactly 0
		// counts as not chosen.
		if (roll == 0 || Long.remainderUnsigned(roll, 100) >= 72) {
			return;
		}

		RandomState randomState = generator.randomState(island);
		// The world-surface heightmap gives the first free Y above the ground, so subtracting 1
		// yields the top solid block.
		int surfaceY = generator.getBaseHeight(blockX, blockZ, Heightmap.Types.WORLD_SURFACE_WG, chunk, randomState) - 1;
		if (surfaceY < 48) {
			diagnostic(island, chunk, "no-surface", "height=" + surfaceY);
			return;
		}
		Climate.Sampler sampler = randomState.createClimateSampler(SamplerContext.builder().enableCaches().build());
		// Noise biomes are in quarter-block units, so for example blockX 100 becomes 25.
		Holder<Biome> biome = generator.getBiomeSource()
			.createResolver(sampler)
			.getNoiseBiome(blockX >> 2, surfaceY >> 2, blockZ >> 2);
		Registry<Structure> registry = registries.lookupOrThrow(Registries.STRUCTURE);
		List<Holder<Structure>> villages = new ArrayList<>();
		// Villages need an island at least 256 across and a second 36 percent gate drawn from
		// higher roll bits, so this draw does not depend on the first gate.
		if (island.diameter() >= 256 && Long.remainderUnsigned(roll >>> 9, 100) < 36) {
			for (String name : VILLAGES) {
				addMatching(villages, registry.get(Identifier.fromNamespaceAndPath("minecraft", name)).orElse(null), biome);
			}
		}
		List<Holder<Structure>> landmarks = new ArrayList<>();
		for (String name : LANDMARKS) {
			addMatching(landmarks, registry.get(Identifier.fromNamespaceAndPath("minecraft", name)).orElse(null), biome);
		}
		for (String suffix : CAMPS) {
			addMatching(landmarks, registry.get(Identifier.fromNamespaceAndPath("minecraft", "abandoned_camp_" + suffix)).orElse(null), biome);
		}
		if (villages.isEmpty() && landmarks.isEmpty()) {
			diagnostic(island, chunk, "no-compatible-structure",
				"biome=" + biome.unwrapKey().orElseThrow().identifier() + " height=" + surfaceY);
			return;
		}
		// Villages are tried before landmarks. Landmarks are only reached when no village was
		// accepted, because acceptance returns.
		for (List<Holder<Structure>> candidates : List.of(villages, landmarks)) {
			if (candidates.isEmpty()) {
				continue;
			}
			// Because the start index comes from the roll, a cell makes the same choice on every
			// run. Attempts wrap around, so with 3 candidates and index 2 the order is 2, 0, 1.
			int selectedIndex = (int) Long.remainderUnsigned(roll >>> 19, candidates.size());
			for (int attempt = 0; attempt < candidates.size(); attempt++) {
				Holder<Structure> selected = candidates.get((selectedIndex + attempt) % candidates.size());
				Structure structure = selected.value();
				// An existing valid start for this structure in the chunk ends the whole method
				// without placing anything else.
				StructureStart previous = manager.getStartForStructure(structure, chunk);
				if (previous != null && previous.isValid()) {
					return;
				}
				String name = selected.unwrapKey().orElseThrow().identifier().toString();
				// Uses the island's seed, carries over the reference count of any earlier start,
				// and only accepts biomes in the structure's own biome set.
				StructureStart start = structure.generate(selected, level, registries, generator, generator.getBiomeSource(), sampler, randomState, templates,
					island.seed(), chunk.getPos(), previous == null ? 0 : previous.getReferences(), chunk, structure.biomes()::contains);
				if (!start.isValid()) {
					diagnostic(island, chunk, "native-rejected", name + " biome=" + biome.unwrapKey().orElseThrow().identifier() + " height=" + surfaceY);
					continue;
				}
				// The two pyramids count as temples, which calls for 24 solid blocks beneath them
				// and a slope of at most 4 blocks.
				boolean temple = name.equals("minecraft:desert_pyramid") || name.equals("minecraft:jungle_pyramid");
				String rejection = supportRejection(generator, island, chunk, randomState, start, temple);
				if (rejection == null) {
					manager.setStartForStructure(structure, start, chunk);
					diagnostic(island, chunk, "accepted", name + " pieces=" + start.getPieces().size() + " bounds=" + start.getBoundingBox());
					return;
				}
				diagnostic(island, chunk, "support-rejected", name + " " + rejection + " bounds=" + start.getBoundingBox());
			}
		}
	}

	private static void addMatching(List<Holder<Structure>> candidates, Holder<Structure> structure, Holder<Biome> biome) {
		if (structure != null && structure.value().biomes().contains(biome)) {
			candidates.add(structure);
		}
	}

	// Picks one candidate chunk per cell of CELL_CHUNKS x CELL_CHUNKS chunks, counted from the island center; other chunks get 0.
	private static long candidateRoll(ExpansionIsland island, int chunkX, int chunkZ) {
		// Chunk offset from the chunk that holds the island center; floorDiv keeps negative
		// centers right, so -20 maps to chunk -2.
		int localX = chunkX - Math.floorDiv(island.centerX(), 16);
		int localZ = chunkZ - Math.floorDiv(island.centerZ(), 16);
		int cellX = Math.floorDiv(localX, CELL_CHUNKS);
		int cellZ = Math.floorDiv(localZ, CELL_CHUNKS);
		// Mixing the cell coordinates with the island seed gives each cell its own value.
		long roll = mix(island.seed() ^ 0xA1_257A_0C7L ^ cellX * 0x9E3779B97F4A7C15L ^ cellZ * 0xC2B2AE3D27D4EB4FL);
		// Bits from shift 3 pick the local X and bits from shift 12 pick the local Z. If these
		// give 5 and 2, only local cell position (5,2) passes.
		if (Math.floorMod(localX, CELL_CHUNKS) != (int) Long.remainderUnsigned(roll >>> 3, CELL_CHUNKS)
			|| Math.floorMod(localZ, CELL_CHUNKS) != (int) Long.remainderUnsigned(roll >>> 12, CELL_CHUNKS)) {
			return 0;
		}
		return roll;
	}

	private static String supportRejection(ExpansionChunkGenerator generator, ExpansionIsland island, ChunkAccess chunk, RandomState randomState, StructureStart start,
		boolean temple) {
		BoundingBox total = start.getBoundingBox();
		// The cheap checks run first: all four corners of the overall box must lie inside the
		// island circle shrunk by 4 blocks.
		if (!inside(island, total.minX(), total.minZ(), 4) || !inside(island, total.maxX(), total.minZ(), 4)
			|| !inside(island, total.minX(), total.maxZ(), 4) || !inside(island, total.maxX(), total.maxZ(), 4)) {
			return "outside-island";
		}
		// The structure must keep 4 blocks of clearance below the chunk's top Y.
		if (total.minY() < chunk.getMinY() || total.maxY() > chunk.getMaxY() - 4) {
			return "outside-height";
		}
		// Caches the sampled ground per column, since padded piece footprints overlap and columns
		// would otherwise be sampled again.
		Map<Long, Ground> columns = new HashMap<>();
		int depth = temple ? 24 : 12;
		int allMin = Integer.MAX_VALUE;
		int allMax = Integer.MIN_VALUE;
		for (StructurePiece piece : start.getPieces()) {
			BoundingBox box = piece.getBoundingBox();
			int low = Integer.MAX_VALUE;
			int high = Integer.MIN_VALUE;
			// Each footprint is padded by one block on every side, so the edges also rest on
			// ground.
			for (int z = box.minZ() - 1; z <= box.maxZ() + 1; z++) {
				for (int x = box.minX() - 1; x <= box.maxX() + 1; x++) {
					if (!inside(island, x, z, 4)) {
						return "footprint-outside-island at " + x + "," + z;
					}
					// Packs x into the high 32 bits and z into the low 32; the mask stops a
					// negative z from sign-extending over x.
					long key = ((long) x << 32) ^ (z & 0xFFFF_FFFFL);
					Ground ground = columns.get(key);
					if (ground == null) {
						ground = ground(generator, chunk, randomState, x, z);
						columns.put(key, ground);
					}
					// ground() caps thickness at 24, so a temple needs the full scan to reach 24
					// solid blocks without a gap or fluid.
					if (ground.top() < 48 || ground.thickness() < depth) {
						return "foundation at " + x + "," + z + " top=" + ground.top() + " thickness=" + ground.thickness() + " required=" + depth;
					}
					low = Math.min(low, ground.top());
					high = Math.max(high, ground.top());
					// Checked while scanning so it fails early: the top heights under one piece
					// may differ by at most 4 for temples or 8 otherwise.
					if (high - low > (temple ? 4 : 8)) {
						return "piece-slope=" + (high - low) + " low=" + low + " high=" + high;
					}
				}
			}
			allMin = Math.min(allMin, low);
			allMax = Math.max(allMax, high);
			// Across all pieces the spread of tops is capped at 20. Pieces at 60-64 and 78-82 give
			// 22 and are rejected.
			if (allMax - allMin > 20) {
				return "site-slope=" + (allMax - allMin);
			}
		}
		return null;
	}

	private static void diagnostic(ExpansionIsland island, ChunkAccess chunk, String reason, String details) {
		if (DIAGNOSTICS) {
			SanctuaryMod.LOGGER.info("Expansion structure {} seed {} chunk {},{} {}: {}", island.id(), island.seed(), chunk.getPos().x(), chunk.getPos().z(), reason, details);
		}
	}

	private static Ground ground(ExpansionChunkGenerator generator, ChunkAccess chunk, RandomState randomState, int x, int z) {
		NoiseColumn column = generator.getBaseColumn(x, z, chunk, randomState);
		int y = chunk.getMaxY();
		// Scans down from the chunk's top through air. If the column is all air, top ends one
		// below the minimum Y and fails the height test.
		while (y >= chunk.getMinY() && column.getBlock(y).isAir()) {
			y--;
		}
		int top = y;
		// Counts solid blocks without fluid, for at most 24 blocks. With top 70 and air at 64, the
		// loop stops at 64 and thickness is 6.
		while (y >= chunk.getMinY() && top - y < 24 && column.getBlock(y).isSolid() && column.getBlock(y).getFluidState().isEmpty()) {
			y--;
		}
		return new Ground(top, top - y);
	}

	private static boolean inside(ExpansionIsland island, int x, int z, int margin) {
		// This is a strict Euclidean test against the terrain radius minus the margin, so points
		// exactly on the shrunk edge count as outside.
		return Math.hypot((double) x - island.centerX(), (double) z - island.centerZ()) < island.terrainRadius() - margin;
	}

	private static long mix(long value) {
		// These multiply-xorshift rounds scramble the bits, so neighboring cell inputs give
		// unrelated rolls.
		value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
		value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
		return value ^ (value >>> 31);
	}

	/**
	 * Holds the top solid Y of a column and how many solid blocks lie beneath it, capped at 24.
	 */
	private record Ground(int top, int thickness) {
	}
}
