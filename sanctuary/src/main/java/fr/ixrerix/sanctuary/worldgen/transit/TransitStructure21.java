/*
 * Places transit tunnel pieces for one chunk of an origin expansion island when the Sanctuary
 * generator runs a supported root generation. findGenerationPoint asks the generator's
 * TransitPlan21 for the modules touching this chunk, checks they stay near their start chunk, and
 * returns one stub anchored at the first module that adds a piece per module.
 */
package fr.ixrerix.sanctuary.worldgen.transit;

import com.mojang.serialization.MapCodec;

import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class TransitStructure21 extends Structure {
    public static final MapCodec<TransitStructure21> CODEC = simpleCodec(TransitStructure21::new);

    public TransitStructure21(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Root generations 21 to 24 are accepted; 21 additionally needs experimental structures
        // enabled.
        if (!(context.chunkGenerator() instanceof SanctuaryChunkGenerator generator)
                || (generator.rootGeneration() != 21
                && generator.rootGeneration() != 22
                && generator.rootGeneration() != 23
                && generator.rootGeneration() != 24
                || (generator.rootGeneration() != 22 && generator.rootGeneration() != 23
                && generator.rootGeneration() != 24 && !generator.experimentalStructures()))) return Optional.empty();
        ExpansionIsland island = generator.islandForChunk(context.chunkPos().x(), context.chunkPos().z());
        // Only the island's origin, of generation 21 to 24, hosts the route.
        if (island == null || !island.origin()
                || island.generation() != 21 && island.generation() != 22
                && island.generation() != 23 && island.generation() != 24) return Optional.empty();
        List<TransitPlan21.Module> modules = generator.transitPlan21()
                .modulesForChunk(context.chunkPos().x(), context.chunkPos().z());
        if (modules.isEmpty()) return Optional.empty();
        for (TransitPlan21.Module module : modules) {
            // Shifting a block coordinate right by 4 gives its chunk; every module edge must lie
            // within 7 chunks of its start chunk, otherwise generation throws.
            if (Math.abs((module.minX() >> 4) - module.startChunkX()) > 7
                    || Math.abs((module.maxX() >> 4) - module.startChunkX()) > 7
                    || Math.abs((module.minZ() >> 4) - module.startChunkZ()) > 7
                    || Math.abs((module.maxZ() >> 4) - module.startChunkZ()) > 7) {
                throw new IllegalStateException("Transit module exceeds local native reference range");
            }
        }
        // Junctions get TransitPiece22 when the root generation is 22 to 24 and either it is 24 or
        // the junction has exactly two openings; every other module gets TransitPiece21.
        return Optional.of(new GenerationStub(
                TransitPiece21.locator(modules.getFirst()),
                pieces -> modules.forEach(moduleForPiece -> pieces.addPiece(
                        generator.rootGeneration() != 22 && generator.rootGeneration() != 23
                                && generator.rootGeneration() != 24
                                || moduleForPiece.kind() != TransitPlan21.Kind.JUNCTION
                                || generator.rootGeneration() != 24
                                && Integer.bitCount(moduleForPiece.openings()) != 2
                                ? new TransitPiece21(moduleForPiece)
                                : new TransitPiece22(moduleForPiece)))));
    }

    @Override
    public StructureType<?> type() {
        return TransitStructures21.TYPE;
    }
}
