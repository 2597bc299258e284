package fr.ixrerix.sanctuary.worldgen;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Finds the noise generator and random state that population hydrology and features must sample
 * with. A Sanctuary world answers with its origin island; a plain noise world with population
 * settings answers with the level's own random state; anything else has no population context.
 */
public final class PopulationGenerationContext {
    /**
     * The generator and random state that population features sample with together.
     */
    public record Binding(NoiseBasedChunkGenerator generator, RandomState random) {}

    private PopulationGenerationContext() {}

    /** Returns null when the generator is not a population world. */
    public static Binding of(ChunkGenerator generator, ServerLevel level) {
        if (generator instanceof SanctuaryChunkGenerator sanctuary) {
            // A Sanctuary world always binds to its starter context, whatever level it is asked
            // from.
            return sanctuary.starterContext();
        }
        if (generator instanceof NoiseBasedChunkGenerator noise && PopulationHydrologyRuntime.enabled(noise)) {
            // Uses the passed level's own random state, so the binding depends on which level is
            // given.
            return new Binding(noise, level.getChunkSource().randomState());
        }
        return null;
    }

    /**
     * Takes the generator from the level itself.
     */
    public static Binding of(ServerLevel level) {
        return of(level.getChunkSource().getGenerator(), level);
    }
}
