/*
 * Checks that the balanced population island compiles to a DetachedRock302 filter over a
 * FloatingTerrain306. The floating terrain's masses must depend on the seed, be spread apart and
 * sit in a ring around the origin. The test also checks that the filter removes only small solid
 * bodies in its upper ring band. Both tests sample at block coordinates through an uncached empty
 * context and treat any value above zero as solid.
 */
package fr.ixrerix.sanctuary.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

import org.junit.jupiter.api.Test;

/** population_island with surface_302 / balanced_303: the floating masses generation 24 plans around, and detached rock removal. */
class UpperTerrainTest {
    private static final SamplerContext AT = SamplerContext.EMPTY_UNCACHED;
    /**
     * Density depends only on y and falls linearly with height: 1 at y 92 and below, 0 at y 140,
     * -1 at y 188 and above. For example, y 116 gives (140 - 116) / 48 = 0.5.
     */
    private static final DensityFunction SLOPE = context -> (c, x, y, z) -> Math.clamp((140 - y) / 48.0F, -1.0F, 1.0F);
    private static final DensityFunction ZERO = DensityFunctions.zero();

    /**
     * Every input but the slope and the capacity is zero, so the masses come only from the
     * capacity and the seed. Compiling twice with one seed must therefore give equal masses.
     */
    private static DensitySampler balanced(IslandCapacity capacity, long seed) {
        return new PopulationIslandDensity(SLOPE, ZERO, ZERO, ZERO, ZERO, ZERO, ZERO, capacity, ZERO, ZERO, ZERO,
                false, false, false, false, true).compileSampler(new DensityFunction.CompileContext(seed));
    }

    @Test
    void balancedReliefFloatsSeededMassesInsideTheDetachedRockFilter() {
        DensitySampler sampler = balanced(IslandCapacity.TEN, 42L);
        // SanctuaryChunkGenerator.naturalMasses306 unwraps exactly this shape.
        FloatingTerrain306 floating = assertInstanceOf(FloatingTerrain306.class, assertInstanceOf(DetachedRock302.class, sampler).input());
        List<FloatingTerrain306.Mass> masses = floating.masses(AT);
        assertEquals(2, masses.size(), "a ten-player island floats two bodies");
        FloatingTerrain306.Mass first = masses.getFirst(), second = masses.getLast();
        // Centres must be at least the sum of both x radii plus 36 blocks apart. For example,
        // radii 20 and 25 need a distance of 81 or more.
        assertTrue(Math.hypot(first.x() - second.x(), first.z() - second.z()) >= first.rx() + second.rx() + 36, "bodies stay apart");
        for (FloatingTerrain306.Mass mass : masses) {
            double distance = Math.hypot(mass.x(), mass.z());
            // Each centre lies between 0.39 and 0.63 of the island radius from the origin, which
            // keeps bodies off the middle and off the rim.
            assertTrue(distance >= IslandCapacity.TEN.radius() * 0.39 && distance <= IslandCapacity.TEN.radius() * 0.63, mass.toString());
            // Sampling goes through the whole filter, so a positive value also shows that
            // detached-rock removal kept the body.
            assertTrue(sampler.sampleValue(AT, mass.x(), mass.y(), mass.z()) > 0.0F, "the body's heart is solid and kept");
            // Twice the mass's rise above its centre must already be air.
            assertTrue(sampler.sampleValue(AT, mass.x(), mass.y() + mass.rise() * 2, mass.z()) <= 0.0F, "open sky above it");
        }
        // A freshly compiled sampler with the same seed gives equal masses, and seed 43 gives
        // different ones. A twenty-player capacity floats three bodies instead of two.
        assertEquals(masses, ((FloatingTerrain306) ((DetachedRock302) balanced(IslandCapacity.TEN, 42L)).input()).masses(AT));
        assertNotEquals(masses, ((FloatingTerrain306) ((DetachedRock302) balanced(IslandCapacity.TEN, 43L)).input()).masses(AT));
        assertEquals(3, ((FloatingTerrain306) ((DetachedRock302) balanced(IslandCapacity.TWENTY, 42L)).input()).masses(AT).size());
    }

    @Test
    void detachedRockRemovesOnlySmallBodiesInsideTheUpperRing() {
        // An 8-block pebble and a 6x6x6 block in the ring, a pebble near the centre and one below y 170.
        DensitySampler stone = (c, x, y, z) -> (x >= 100 && x <= 101 && y >= 250 && y <= 251 && z >= 0 && z <= 1)
                || (x >= 150 && x <= 155 && y >= 250 && y <= 255 && z >= 0 && z <= 5)
                || (x >= 10 && x <= 11 && y >= 250 && y <= 251 && z >= 0 && z <= 1)
                || (x >= 100 && x <= 101 && y >= 120 && y <= 121 && z >= 0 && z <= 1) ? 1.0F : -1.0F;
        // The same filter drops the pebble at x 100 but keeps the one at x 10, so the band it acts
        // on leaves the centre alone.
        DetachedRock302 filter = new DetachedRock302(stone, 256.0, 1L, true);
        // The 2x2x2 pebble is 8 solid cells, well under the 33 the next message names.
        assertTrue(filter.sampleValue(AT, 100, 250, 0) <= 0.0F, "the pebble in the ring is dropped");
        // The 6x6x6 block holds 216 cells, so it is kept at full density.
        assertEquals(1.0F, filter.sampleValue(AT, 152, 252, 2), "33 blocks or more stay");
        assertEquals(1.0F, filter.sampleValue(AT, 10, 250, 0), "the centre is left alone");
        // The pebble at y 120 lies under the upper band and is returned untouched.
        assertEquals(1.0F, filter.sampleValue(AT, 100, 120, 0), "so is everything below the upper band");
        // x 120 lies outside every box, so the input's -1 passes through unchanged.
        assertEquals(-1.0F, filter.sampleValue(AT, 120, 250, 0), "air stays air");
    }
}
