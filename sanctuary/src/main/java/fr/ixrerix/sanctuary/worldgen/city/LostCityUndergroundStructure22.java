/*
 * Decides whether a chunk starts one or more underground hall networks, and if so builds every
 * module of those networks in one generation stub. Only a SanctuaryChunkGenerator at root
 * generation 22, 23 or 24 qualifies, and only on an origin island of the same generations. Each
 * chosen network must fit within 7 chunks of its start chunk, or generation throws. Pieces use
 * LostCityUndergroundPiece20 with the metatable requested, and ACCESS modules are added after all
 * other modules.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import com.mojang.serialization.MapCodec;

import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** Places the whole hall from its start chunk only. */
public final class LostCityUndergroundStructure22 extends Structure {
    public static final MapCodec<LostCityUndergroundStructure22> CODEC = simpleCodec(LostCityUndergroundStructure22::new);

    public LostCityUndergroundStructure22(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Returns empty for any other generator or root generation.
        if (!(context.chunkGenerator() instanceof SanctuaryChunkGenerator generator)
                || (generator.rootGeneration() != 22 && generator.rootGeneration() != 23
                && generator.rootGeneration() != 24)) {
            return Optional.empty();
        }
        ExpansionIsland island = generator.islandForChunk(context.chunkPos().x(), context.chunkPos().z());
        // Because && binds tighter than ||, this reads: no island, or not an origin, or a
        // generation other than 22, 23 or 24.
        if (island == null || !island.origin() || island.generation() != 22 && island.generation() != 23
                && island.generation() != 24) {
            return Optional.empty();
        }
        // Keeps only the networks whose start chunk is this chunk, so each network is built from
        // exactly one chunk.
        List<LostCityUnderground16.Network> networks = generator.undergroundHall22().networks().stream()
                .filter(network -> network.startChunkX() == context.chunkPos().x()
                        && network.startChunkZ() == context.chunkPos().z())
                .toList();
        if (networks.isEmpty()) {
            return Optional.empty();
        }
        // Every module must stay within 7 chunks of its network's start chunk.
        for (LostCityUnderground16.Network network : networks) {
            for (LostCityUnderground16.Module module : network.modules()) {
                BoundingBox bounds = LostCityUndergroundPiece20.bounds(module);
                // floorDiv rounds toward negative infinity, so x -1 lies in chunk -1. The long
                // cast keeps the subtraction from overflowing. For example, with start chunk 10,
                // maxX 290 falls in chunk 18, a distance of 8, so it throws.
                if (Math.abs(Math.floorDiv(bounds.minX(), 16) - (long) network.startChunkX()) > 7L
                        || Math.abs(Math.floorDiv(bounds.maxX(), 16) - (long) network.startChunkX()) > 7L
                        || Math.abs(Math.floorDiv(bounds.minZ(), 16) - (long) network.startChunkZ()) > 7L
                        || Math.abs(Math.floorDiv(bounds.maxZ(), 16) - (long) network.startChunkZ()) > 7L) {
                    throw new IllegalStateException("Underground hall exceeds native structure reference range");
                }
            }
        }
        // The locator comes from the first network only, even when several networks share this
        // start chunk.
        return Optional.of(new GenerationStub(LostCityUndergroundStructures22.locator(networks.getFirst()), pieces -> {
            // Non-ACCESS modules are added first and ACCESS modules second. Where they overlap,
            // ACCESS pieces are drawn later. true requests a metatable, but the piece keeps it
            // only for EXPANSION_HALL modules.
            networks.forEach(network -> network.modules().stream()
                    .filter(module -> module.kind() != LostCityUnderground16.Kind.ACCESS)
                    .forEach(module -> pieces.addPiece(new LostCityUndergroundPiece20(module, true))));
            networks.forEach(network -> network.modules().stream()
                    .filter(module -> module.kind() == LostCityUnderground16.Kind.ACCESS)
                    .forEach(module -> pieces.addPiece(new LostCityUndergroundPiece20(module, true))));
        }));
    }

    @Override
    public StructureType<?> type() {
        return LostCityUndergroundStructures22.TYPE;
    }
}
