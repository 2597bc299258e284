/*
 * Builds minimal noise chunk generators keyed by each Sanctuary settings key, with a router whose
 * last slot carries the HILLS density. The test then checks each world's hydrology runtime. Each
 * runtime plans a non-empty set of water features and returns the same plan object again for the
 * same random state. Each refuses another world's settings with IllegalArgumentException. The
 * layered plan equals LayeredHydrology.create run with seed 42 on HILLS, and the cavern lava plan
 * is built from the cavern water plan and cached the same way.
 */
package fr.ixrerix.sanctuary.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;

import org.junit.jupiter.api.Test;

/** The cavern, rift, woodland, layered, natural and main-island worlds plan their water from the world's density and seed. */
class IslandWorldsTest {
    /**
     * Wraps the PopulationHydrologyTest hills sampler as a density function that ignores the
     * sampling context.
     */
    private static final DensityFunction HILLS = context -> (c, x, y, z) ->
            PopulationHydrologyTest.HILLS.sample(x, y, z);

    /**
     * Every router slot except the last is zero, so the hills can reach the planners only through
     * that slot; 63 is the sea level argument.
     */
    private static NoiseGeneratorSettings settings() {
        DensityFunction zero = DensityFunctions.zero();
        return new NoiseGeneratorSettings(null, null, null, new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, HILLS),
                null, List.of(), 63, false, Optional.empty(), false, Optional.empty());
    }

    /**
     * The biome source is null; the holder reference carries the settings key, which is what
     * distinguishes one world from another here.
     */
    static NoiseBasedChunkGenerator world(ResourceKey<NoiseGeneratorSettings> key) {
        return new NoiseBasedChunkGenerator(null, new Holder.Reference<>(key, settings()));
    }

    /**
     * Creates a new random state on each call, unlike the shared RANDOM.
     */
    private static RandomState state(long seed) {
        return RandomState.create(null, seed, settings());
    }

    /** One random state for the whole class, so each world's plan is built once. */
    static final RandomState RANDOM = state(42L);

    @Test
    void eachWorldPlansItsOwnWaterOnceFromItsSettings() {
        // plan maps a generator and random state to that runtime's plan, and features casts it to
        // the matching plan type: PopulationHydrology for cavern and rift, LayeredHydrology for
        // woodland and layered, NaturalHydrology and SurfaceHydrology for the last two.
        record World(ResourceKey<NoiseGeneratorSettings> key, BiFunction<NoiseBasedChunkGenerator, RandomState, Object> plan,
                     java.util.function.Function<Object, List<?>> features) {}
        List<World> worlds = List.of(
                new World(SanctuarySpawn.CAVERN_SETTINGS, CavernHydrologyRuntime::plan, p -> ((PopulationHydrology.Plan) p).features()),
                new World(SanctuarySpawn.RIFT_SETTINGS, RiftHydrologyRuntime::plan, p -> ((PopulationHydrology.Plan) p).features()),
                new World(SanctuarySpawn.WOODLAND_SETTINGS, WoodlandHydrologyRuntime::plan, p -> ((LayeredHydrology.Plan) p).features()),
                new World(SanctuarySpawn.LAYERED_SETTINGS, LayeredHydrologyRuntime::plan, p -> ((LayeredHydrology.Plan) p).features()),
                new World(SanctuarySpawn.NATURAL_SETTINGS, NaturalHydrologyRuntime::plan, p -> ((NaturalHydrology.Plan) p).features()),
                new World(SanctuarySpawn.HYDROLOGY_SETTINGS, HydrologyRuntime::plan, p -> ((SurfaceHydrology.Plan) p).features()));
        for (World world : worlds) {
            NoiseBasedChunkGenerator generator = world(world.key());
            RandomState random = RANDOM;
            Object plan = world.plan().apply(generator, random);
            assertFalse(world.features().apply(plan).isEmpty(), world.key().toString());
            // The same generator and the same random state must return the identical plan object,
            // not an equal rebuilt one.
            assertSame(plan, world.plan().apply(generator, random), "built once per random state");
            // Another world's settings are refused instead of planned with the wrong rules.
            ResourceKey<NoiseGeneratorSettings> other = world.key() == SanctuarySpawn.NATURAL_SETTINGS
                    ? SanctuarySpawn.CAVERN_SETTINGS : SanctuarySpawn.NATURAL_SETTINGS;
            // Uses a fresh generator and random state, so no plan cached under RANDOM is involved
            // in the refusal.
            assertThrows(IllegalArgumentException.class, () -> world.plan().apply(world(other), state(42L)), world.key().toString());
        }
        // The plan is the world's density sampled with the world seed.
        assertEquals(LayeredHydrology.create(42L, PopulationHydrologyTest.HILLS::sample).features(),
                LayeredHydrologyRuntime.plan(world(SanctuarySpawn.LAYERED_SETTINGS), RANDOM).features());
    }

    @Test
    void cavernLavaIsBuiltFromTheSameWaterPlan() {
        NoiseBasedChunkGenerator cavern = world(SanctuarySpawn.CAVERN_SETTINGS);
        RandomState random = RANDOM;
        PopulationHydrology.Plan water = CavernHydrologyRuntime.plan(cavern, random);
        PopulationLavaDeposit.Plan lava = CavernHydrologyRuntime.lavaPlan(cavern, random);
        // The lava plan is cached like the water plan: the same object comes back on a second
        // call.
        assertSame(lava, CavernHydrologyRuntime.lavaPlan(cavern, random));
        // Recreating the lava deposit from seed 42, HILLS and the water plan must give equal
        // cells, so the lava depends on the water plan.
        assertEquals(PopulationLavaDeposit.create(42L, PopulationHydrologyTest.HILLS, water).cells(), lava.cells());
        // The rift world shares the population water planner but has no cavern lava.
        assertFalse(CavernHydrologyRuntime.enabled(world(SanctuarySpawn.RIFT_SETTINGS)));
    }
}
