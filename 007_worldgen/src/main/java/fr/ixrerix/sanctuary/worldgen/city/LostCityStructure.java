/*
 * Places a lost city only in chunks where a district of the covering island starts, and only when
 * the chunk generator is a SanctuaryChunkGenerator whose root generation is spatial and matches
 * the island's generation. The matching district's parcels must all stay within eight chunks of
 * its start chunk, or generation fails with an exception. The returned stub adds pieces in a fixed
 * order: foundation, supports, one piece per parcel, then underground modules. The root generation
 * chooses which piece classes are used and which plans from the generator feed them.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import com.mojang.serialization.MapCodec;

import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class LostCityStructure extends Structure {
	public static final MapCodec<LostCityStructure> CODEC = simpleCodec(LostCityStructure::new);

	public LostCityStructure(StructureSettings settings) {
		super(settings);
	}

	@Override
	protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
		if (!(context.chunkGenerator() instanceof SanctuaryChunkGenerator generator)
			|| !ExpansionIsland.spatialGeneration(generator.rootGeneration())) return Optional.empty();
		ExpansionIsland island = generator.islandForChunk(context.chunkPos().x(), context.chunkPos().z());
		// No island, or an island from another generation, means no city here.
		if (island == null || island.generation() != generator.rootGeneration()) return Optional.empty();
		for (LostCityPlan.District district : generator.lostCityPlan(island).districts()) {
			if (district.startChunkX() != context.chunkPos().x()
				|| district.startChunkZ() != context.chunkPos().z()) continue;
			// An empty district ends the search at once without checking any later districts.
			if (district.parcels().isEmpty()) return Optional.empty();
			// Each parcel bound is turned into a chunk by a shift of 4, which rounds down so that
			// block -1 becomes chunk -1; for example, with start chunk 10 and maxX 330, chunk 20
			// is 10 away and throws.
			for (LostCityPlan.Parcel parcel : district.parcels()) if (Math.abs((parcel.minX() >> 4)
					- district.startChunkX()) > 8 || Math.abs((parcel.maxX() >> 4)
					- district.startChunkX()) > 8 || Math.abs((parcel.minZ() >> 4)
					- district.startChunkZ()) > 8 || Math.abs((parcel.maxZ() >> 4)
					- district.startChunkZ()) > 8) throw new IllegalStateException(
					"Lost City district exceeds native structure reference range");
			// The piece lambda runs later, when the stub's pieces are built, and reads plans from
			// the generator at that time.
			return Optional.of(new GenerationStub(LostCityStructures.locator(district), pieces -> {
				// The foundation covers generations 16, 17, 19, 20 and 21 when a reservation
				// exists; generation 21 also requires this district to be among its placement's
				// core surface districts.
				if ((generator.rootGeneration() == 16 || generator.rootGeneration() == 17
					|| generator.rootGeneration() == 19
					|| generator.rootGeneration() == 20 || generator.rootGeneration() == 21)
					&& generator.cityReservation16(island) != null && (generator.rootGeneration() != 21
					|| generator.cityPlacement21(island).core().surface().districts().contains(district)))
					pieces.addPiece(new LostCityFoundationPiece16(generator.cityReservation16(island),
						district.seed()));
				// Generation 15 adds only the supports whose start chunk equals this district's
				// start chunk.
				if (generator.rootGeneration() == 15) for (LostCityPlanner15.Support support
					: generator.citySupports(island)) if (support.startChunkX()
					== district.startChunkX() && support.startChunkZ() == district.startChunkZ())
					pieces.addPiece(new LostCitySupportPiece15(support));
				if (generator.rootGeneration() == 16 || generator.rootGeneration() == 17
					|| generator.rootGeneration() == 19
					|| generator.rootGeneration() == 20 || generator.rootGeneration() == 21)
					for (LostCityPlanner16.Support support : generator.citySupports16(island))
						if (support.startChunkX() == district.startChunkX()
							&& support.startChunkZ() == district.startChunkZ())
						pieces.addPiece(new LostCitySupportPiece16(support));
				// Parcel pieces by generation: 21 uses LostCityPiece21, 20 uses LostCityPiece20,
				// 16, 17 and 19 use LostCityPiece16, 15 uses LostCityPiece15, and any other
				// generation uses LostCityPiece.
				district.parcels().forEach(parcel -> pieces.addPiece(generator.rootGeneration() == 21
					? new LostCityPiece21(parcel) : generator.rootGeneration() == 20
					? new LostCityPiece20(parcel) : generator.rootGeneration() == 16
					|| generator.rootGeneration() == 17 || generator.rootGeneration() == 19
					|| generator.rootGeneration() == 20
					|| generator.rootGeneration() == 21 ? new LostCityPiece16(parcel)
					: generator.rootGeneration() == 15 ? new LostCityPiece15(parcel)
					: new LostCityPiece(parcel)));
				if (generator.rootGeneration() == 15) for (LostCityUnderground15.Network network
					: generator.undergroundPlan(island).networks()) if (network.startChunkX()
						== district.startChunkX() && network.startChunkZ() == district.startChunkZ()) {
					// Within each network, modules of every other kind are added before ACCESS
					// modules.
					network.modules().stream().filter(m -> m.kind() != LostCityUnderground15.Kind.ACCESS)
						.forEach(m -> pieces.addPiece(new LostCityUndergroundPiece15(m)));
					network.modules().stream().filter(m -> m.kind() == LostCityUnderground15.Kind.ACCESS)
						.forEach(m -> pieces.addPiece(new LostCityUndergroundPiece15(m)));
				}
				if (generator.rootGeneration() == 16 || generator.rootGeneration() == 17
					|| generator.rootGeneration() == 19
					|| generator.rootGeneration() == 20 || generator.rootGeneration() == 21)
					for (LostCityUnderground16.Network network : generator.undergroundPlan16(island)
						.networks()) if (network.startChunkX() == district.startChunkX()
						&& network.startChunkZ() == district.startChunkZ()) {
						// Generations 20 and 21 use LostCityUndergroundPiece20 and the rest use
						// LostCityUndergroundPiece16, keeping the same order of non-ACCESS modules
						// before ACCESS modules.
						network.modules().stream().filter(m -> m.kind()
							!= LostCityUnderground16.Kind.ACCESS)
						.forEach(m -> pieces.addPiece(generator.rootGeneration() != 20
						&& generator.rootGeneration() != 21
							? new LostCityUndergroundPiece16(m)
							: new LostCityUndergroundPiece20(m)));
						network.modules().stream().filter(m -> m.kind()
							== LostCityUnderground16.Kind.ACCESS)
						.forEach(m -> pieces.addPiece(generator.rootGeneration() != 20
						&& generator.rootGeneration() != 21
							? new LostCityUndergroundPiece16(m)
							: new LostCityUndergroundPiece20(m)));
					}
			}));
		}
		// This chunk is not the start chunk of any district.
		return Optional.empty();
	}

	@Override
	public StructureType<?> type() {
		return LostCityStructures.TYPE;
	}
}
