/*
 * Emits the mineral chamber as a structure start. It does so only when the chunk generator is a
 * SanctuaryChunkGenerator at root generation 23 or 24 with experimental structures on, the chunk
 * lies on an origin island of generation 23 or 24, the generator's plan holds a chamber, and the
 * chunk is that chamber's start chunk. The start then holds a single piece wrapping the whole
 * chamber.
 */
package fr.ixrerix.sanctuary.worldgen.mineral;

import com.mojang.serialization.MapCodec;

import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class MineralSanctuaryStructure23 extends Structure {
    /**
     * The codec carries only the shared StructureSettings.
     */
    public static final MapCodec<MineralSanctuaryStructure23> CODEC =
            simpleCodec(MineralSanctuaryStructure23::new);

    public MineralSanctuaryStructure23(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        if (!(context.chunkGenerator() instanceof SanctuaryChunkGenerator generator)
                || ((generator.rootGeneration() != 23 && generator.rootGeneration() != 24)
                || !generator.experimentalStructures())) {
            return Optional.empty();
        }
        ExpansionIsland island = generator.islandForChunk(context.chunkPos().x(),
                context.chunkPos().z());
        if (island == null || !island.origin() || (island.generation() != 23
                && island.generation() != 24)) {
            return Optional.empty();
        }
        MineralSanctuaryPlan23 plan = generator.mineralSanctuary23();
        if (plan.isEmpty()) {
            return Optional.empty();
        }
        MineralSanctuaryPlan23.Chamber room = plan.chamber();
        // Only the start chunk yields a stub, so the chamber is placed once, not once per chunk it
        // covers.
        if (room.startChunkX() != context.chunkPos().x()
                || room.startChunkZ() != context.chunkPos().z()) {
            return Optional.empty();
        }
        // One piece covers the entire chamber; the locator from the chamber becomes the stub
        // position.
        return Optional.of(new GenerationStub(room.locator(),
                builder -> builder.addPiece(new MineralSanctuaryPiece23(room))));
    }

    @Override
    public StructureType<?> type() {
        // Links this structure to the type registered for the mineral chamber.
        return MineralSanctuaryStructures23.TYPE;
    }
}
