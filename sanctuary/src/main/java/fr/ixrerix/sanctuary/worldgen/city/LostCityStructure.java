/*
 * Decides whether a chunk starts a Lost City district and, if it does, builds the structure's
 * pieces from the chunk generator's per-island city plans. Generation is gated on the generator
 * type, the root generation number and the island owning the chunk. The piece builder runs after
 * the stub is returned and adds pieces in a fixed order: foundation, supports, one piece per
 * parcel, then underground modules. The generation number picks which piece classes are used and
 * which planner data (the 15 or the 16 family) is read.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import com.mojang.serialization.MapCodec;

import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class LostCityStructure extends Structure {
    /**
     * Codec built from the structure settings alone; every piece of layout comes from the
     * generator's plans, not from saved structure fields.
     */
    public static final MapCodec<LostCityStructure> CODEC = simpleCodec(LostCityStructure::new);

    public LostCityStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Only a SanctuaryChunkGenerator whose root generation is spatial can host cities; any
        // other generator gets no stub.
        if (!(context.chunkGenerator() instanceof SanctuaryChunkGenerator generator)
                || !ExpansionIsland.spatialGeneration(generator.rootGeneration())) {
            return Optional.empty();
        }
        ExpansionIsland island = generator.islandForChunk(context.chunkPos().x(), context.chunkPos().z());
        // A chunk outside any island, or on an island of another generation, yields no city.
        if (island == null || island.generation() != generator.rootGeneration()) {
            return Optional.empty();
        }
        for (LostCityPlan.District district : generator.lostCityPlan(island).districts()) {
            // Only a district's start chunk produces a stub; every other chunk falls through to
            // the empty result at the end.
            if (district.startChunkX() != context.chunkPos().x() || district.startChunkZ() != context.chunkPos().z()) {
                continue;
            }
            // An empty district must stop here, because the locator reads parcels().getFirst() and
            // would throw on an empty list.
            if (district.parcels().isEmpty()) {
                return Optional.empty();
            }
            // Every parcel must stay within the structure reference range of the start chunk
            for (LostCityPlan.Parcel parcel : district.parcels()) {
                // A block coordinate shifted right by 4 gives its chunk. Example: start chunk 10,
                // parcel maxX 303 gives chunk 18, a distance of 8, which passes; maxX 304 gives
                // chunk 19, a distance of 9, which throws. Negative coordinates round down, so
                // block -1 is chunk -1.
                if (Math.abs((parcel.minX() >> 4) - district.startChunkX()) > 8
                        || Math.abs((parcel.maxX() >> 4) - district.startChunkX()) > 8
                        || Math.abs((parcel.minZ() >> 4) - district.startChunkZ()) > 8
                        || Math.abs((parcel.maxZ() >> 4) - district.startChunkZ()) > 8) {
                    throw new IllegalStateException("Lost City district exceeds native structure reference range");
                }
            }
            // The stub sits at the district locator; the lambda fills the pieces list only when
            // the start is actually built.
            return Optional.of(new GenerationStub(LostCityStructures.locator(district), pieces -> {
                // A foundation is added for generations 16, 17 and 19 to 24 when the island has a
                // reservation; for 21 to 24 it also requires the district to be one of the core
                // surface districts from cityPlacement21.
                if ((generator.rootGeneration() == 16 || generator.rootGeneration() == 17 || generator.rootGeneration() == 19 || generator.rootGeneration() == 20 || generator.rootGeneration() == 21 || generator.rootGeneration() == 22 || generator.rootGeneration() == 23 || generator.rootGeneration() == 24)
                        && generator.cityReservation16(island) != null
                        && (generator.rootGeneration() != 21 && generator.rootGeneration() != 22 && generator.rootGeneration() != 23 && generator.rootGeneration() != 24
                            || generator.cityPlacement21(island).core().surface().districts().contains(district))) {
                    pieces.addPiece(new LostCityFoundationPiece16(generator.cityReservation16(island), district.seed()));
                }
                // Generation 15 supports are matched to this district by their start chunk, so
                // each support is built by exactly one district's start.
                if (generator.rootGeneration() == 15) {
                    for (LostCityPlanner15.Support support : generator.citySupports(island)) {
                        if (support.startChunkX() == district.startChunkX() && support.startChunkZ() == district.startChunkZ()) {
                            pieces.addPiece(new LostCitySupportPiece15(support));
                        }
                    }
                }
                if (generator.rootGeneration() == 16 || generator.rootGeneration() == 17 || generator.rootGeneration() == 19 || generator.rootGeneration() == 20 || generator.rootGeneration() == 21 || generator.rootGeneration() == 22 || generator.rootGeneration() == 23 || generator.rootGeneration() == 24) {
                    for (LostCityPlanner16.Support support : generator.citySupports16(island)) {
                        if (support.startChunkX() == district.startChunkX() && support.startChunkZ() == district.startChunkZ()) {
                            pieces.addPiece(new LostCitySupportPiece16(support));
                        }
                    }
                }
                // Parcel piece by generation: 21 to 24 use LostCityPiece21, 20 uses
                // LostCityPiece20, 16, 17 and 19 use LostCityPiece16, 15 uses LostCityPiece15, and
                // any other value, 18 included, uses LostCityPiece.
                district.parcels().forEach(parcel -> pieces.addPiece(generator.rootGeneration() == 21 || generator.rootGeneration() == 22 || generator.rootGeneration() == 23 || generator.rootGeneration() == 24 ? new LostCityPiece21(parcel) : generator.rootGeneration() == 20 ? new LostCityPiece20(parcel) : generator.rootGeneration() == 16 || generator.rootGeneration() == 17 || generator.rootGeneration() == 19 || generator.rootGeneration() == 20 || generator.rootGeneration() == 21 || generator.rootGeneration() == 22 || generator.rootGeneration() == 23 || generator.rootGeneration() == 24 ? new LostCityPiece16(parcel) : generator.rootGeneration() == 15 ? new LostCityPiece15(parcel) : new LostCityPiece(parcel)));
                if (generator.rootGeneration() == 15) {
                    for (LostCityUnderground15.Network network : generator.undergroundPlan(island).networks()) {
                        if (network.startChunkX() == district.startChunkX() && network.startChunkZ() == district.startChunkZ()) {
                            // Access modules are added after all other modules
                            network.modules().stream().filter(m -> m.kind() != LostCityUnderground15.Kind.ACCESS)
                                    .forEach(m -> pieces.addPiece(new LostCityUndergroundPiece15(m)));
                            network.modules().stream().filter(m -> m.kind() == LostCityUnderground15.Kind.ACCESS)
                                    .forEach(m -> pieces.addPiece(new LostCityUndergroundPiece15(m)));
                        }
                    }
                }
                if (generator.rootGeneration() == 16 || generator.rootGeneration() == 17 || generator.rootGeneration() == 19 || generator.rootGeneration() == 20 || generator.rootGeneration() == 21 || generator.rootGeneration() == 22 || generator.rootGeneration() == 23 || generator.rootGeneration() == 24) {
                    // Generations 16, 17 and 19 to 24 read the 16 underground plan; within it, 20
                    // to 24 build LostCityUndergroundPiece20 and the rest
                    // LostCityUndergroundPiece16, again with access modules last.
                    for (LostCityUnderground16.Network network : generator.undergroundPlan16(island).networks()) {
                        if (network.startChunkX() == district.startChunkX() && network.startChunkZ() == district.startChunkZ()) {
                            network.modules().stream().filter(m -> m.kind() != LostCityUnderground16.Kind.ACCESS)
                                    .forEach(m -> pieces.addPiece(generator.rootGeneration() == 20 || generator.rootGeneration() == 21 || generator.rootGeneration() == 22 || generator.rootGeneration() == 23 || generator.rootGeneration() == 24 ? new LostCityUndergroundPiece20(m) : new LostCityUndergroundPiece16(m)));
                            network.modules().stream().filter(m -> m.kind() == LostCityUnderground16.Kind.ACCESS)
                                    .forEach(m -> pieces.addPiece(generator.rootGeneration() == 20 || generator.rootGeneration() == 21 || generator.rootGeneration() == 22 || generator.rootGeneration() == 23 || generator.rootGeneration() == 24 ? new LostCityUndergroundPiece20(m) : new LostCityUndergroundPiece16(m)));
                        }
                    }
                }
            }));
        }
        // No district starts in this chunk.
        return Optional.empty();
    }

    @Override
    public StructureType<?> type() {
        // The registered type whose codec is CODEC.
        return LostCityStructures.TYPE;
    }
}
