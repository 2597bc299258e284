/*
 * Checks the per-chunk protection mask built from a population island's hydrology plan. The mask
 * covers a wet cell's water and padding below its sediment, but not the sky far above, not the
 * next chunk and nothing in a chunk far from the island. A second test checks that a generation
 * context is made from a level only when its generator uses population settings, and that the
 * context carries the level's random state and a generator whose capacity matches the settings.
 */
package fr.ixrerix.sanctuary.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.junit.jupiter.api.Test;

/** Natural decoration may not write into the water and lava a population island has planned. */
class DecorationProtectionTest {
    @Test
    void plannedWaterIsProtectedInItsChunkAndNowhereElse() {
        NoiseBasedChunkGenerator population = IslandWorldsTest.world(SanctuarySpawn.POPULATION_5_SETTINGS);
        PopulationGenerationContext.Binding binding = new PopulationGenerationContext.Binding(population, IslandWorldsTest.RANDOM);
        PopulationHydrologyRuntime.RegionPlan plan = PopulationHydrologyRuntime.regionPlan(population, IslandWorldsTest.RANDOM, new IslandCapacity.Region(0, 0));
        // The region at (0, 0) must be the very instance returned first for the block square
        // 0..15, so both lookups share one plan.
        assertSame(plan, PopulationHydrologyRuntime.plansIntersecting(population, IslandWorldsTest.RANDOM, 0, 0, 15, 15).getFirst());
        PopulationHydrology.Cell wet = plan.water().cells().stream().filter(PopulationHydrology.Cell::hasWater).findFirst().orElseThrow();
        // Shifting right by 4 gives the cell's chunk, rounding toward minus infinity: x = -3 gives
        // chunk -1, which covers -16..-1, where division would give 0.
        int chunkX = wet.x() >> 4;
        int chunkZ = wet.z() >> 4;
        SanctuaryDecorationProtection protection = SanctuaryDecorationProtection.create(binding, chunkX, chunkZ);
        assertTrue(protection.protects(new BlockPos(wet.x(), wet.waterY(), wet.z())));
        assertTrue(protection.protects(new BlockPos(wet.x(), wet.bedY() - wet.sedimentDepth() - 2, wet.z())), "the padding reaches under the sediment");
        // y 383 lies far above any planned water, so the mask is bounded in height and does not
        // cover the whole column.
        assertFalse(protection.protects(new BlockPos(wet.x(), 383, wet.z())));
        // Adding 16 keeps the same offset inside the neighbouring chunk, so only the chunk differs
        // from the protected position.
        assertFalse(protection.protects(new BlockPos(wet.x() + 16, wet.waterY(), wet.z())), "another chunk's blocks are not this mask's");
        assertEquals(0, SanctuaryDecorationProtection.create(binding, 40, 40).protectedBlocks(), "far outside the island nothing is planned");
    }

    @Test
    void onlyPopulationWorldsHaveAContext() {
        // The surface function returns -1 for every column, so the level holds no grass above y 0
        // and only the generator matters here.
        FakeLevel population = new FakeLevel(IslandWorldsTest.world(SanctuarySpawn.POPULATION_10_SETTINGS), IslandWorldsTest.RANDOM, 42L, (x, z) -> -1);
        PopulationGenerationContext.Binding binding = PopulationGenerationContext.of(population);
        assertSame(IslandWorldsTest.RANDOM, binding.random());
        assertEquals(IslandCapacity.TEN, PopulationHydrologyRuntime.capacity(binding.generator()));
        // Cavern settings are not a population world, so no binding is made.
        assertNull(PopulationGenerationContext.of(new FakeLevel(IslandWorldsTest.world(SanctuarySpawn.CAVERN_SETTINGS), IslandWorldsTest.RANDOM, 42L, (x, z) -> -1)));
    }
}
