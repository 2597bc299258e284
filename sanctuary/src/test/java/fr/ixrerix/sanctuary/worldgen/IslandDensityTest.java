/*
 * Compiles island density functions with a seed and samples them at chosen points. SLOPE supplies
 * plain terrain, and ZERO fills every other input so that only the island shape changes the
 * result. Each test checks solid ground at the centre and exactly -1 outside the island's radius
 * or height. It also checks that compiling twice with the same seed gives equal results, and that
 * the rift carving leaves its untouched rings alone. The last test compares the
 * exact-interpolation sampler with a direct compile of the same terrain.
 */
package fr.ixrerix.sanctuary.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.generator.GradientFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.UnaryFunction;

import org.junit.jupiter.api.Test;

/** The main_island, population_island and rift_island density functions compiled for a seed. */
class IslandDensityTest {
    /**
     * One uncached, empty context is passed to every sample, so no call can answer from a value
     * cached by another.
     */
    private static final SamplerContext AT = SamplerContext.EMPTY_UNCACHED;
    /** Ground below y 140, air above: the plain terrain the island shapes cut out. */
    private static final DensityFunction SLOPE = context -> (c, x, y, z) -> Math.clamp((140 - y) / 48.0F, -1.0F, 1.0F);
    /**
     * Fills the unused inputs so that only SLOPE and the island shape decide the values.
     */
    private static final DensityFunction ZERO = DensityFunctions.zero();

    /**
     * Each call builds a new CompileContext from the seed, so two compiles with the same seed give
     * independent samplers that can be compared for determinism.
     */
    private static DensitySampler compile(DensityFunction function, long seed) {
        return function.compileSampler(new DensityFunction.CompileContext(seed));
    }

    @Test
    void mainIslandIsSolidAtTheCentreAndAirBeyondItsRadiusAndHeight() {
        // SLOPE alone gives (140 - 80) / 48 = 1.25, clamped to 1, at y 80, and gives -1 at y 200,
        // so the first two checks test the island against the plain terrain.
        DensitySampler island = compile(new MainIslandDensity(SLOPE, ZERO), 7L);
        assertTrue(island.sampleValue(AT, 0, 80, 0) > 0.0F);
        assertTrue(island.sampleValue(AT, 0, 200, 0) < 0.0F);
        // Both points lie about 288 blocks from the centre (204 × √2 ≈ 288.5), and both must be
        // exactly -1, not merely negative.
        assertEquals(-1.0F, island.sampleValue(AT, 288, 80, 0));
        assertEquals(-1.0F, island.sampleValue(AT, 204, 80, 204));
        // SLOPE is solid at y 0, yet the island is -1 there and at y 256, so the island bounds
        // itself below and above.
        assertEquals(-1.0F, island.sampleValue(AT, 0, 0, 0));
        assertEquals(-1.0F, island.sampleValue(AT, 0, 256, 0));
        // A raised island keeps its shape 64 blocks higher and reaches to its own height.
        DensitySampler raised = compile(new MainIslandDensity(SLOPE, ZERO, ZERO, ZERO, 64, 384, ZERO), 7L);
        // The solidity at y 80 on the plain island must equal the solidity at y 144 = 80 + 64 on
        // the raised one.
        assertEquals(island.sampleValue(AT, 0, 80, 0) > 0.0F, raised.sampleValue(AT, 0, 144, 0) > 0.0F);
        // Samples y 1 to 375 in steps of 11, reaching the raised island's 384-block height, and
        // requires every value to stay in [-1, 1].
        for (int y = 1; y < 384; y += 11) {
            float value = raised.sampleValue(AT, 100, y, 50);
            assertTrue(value >= -1.0F && value <= 1.0F, y + ": " + value);
        }
    }

    @Test
    void populationIslandFollowsTheCapacityRadiusAndIsDeterministicPerSeed() {
        PopulationIslandDensity five = new PopulationIslandDensity(SLOPE, ZERO, ZERO, ZERO, ZERO, ZERO, ZERO, IslandCapacity.FIVE);
        DensitySampler sampler = compile(five, 11L);
        // At y 120, SLOPE at 120 - 64 = 56 would be clamped to 1, which matches the 64-block raise
        // that the message names; y 30 must be air even though SLOPE alone is solid there.
        assertTrue(sampler.sampleValue(AT, 0, 120, 0) > 0.0F, "the terrain is raised 64 blocks");
        assertTrue(sampler.sampleValue(AT, 0, 30, 0) < 0.0F);
        // A point exactly at the capacity's terrain limit along x must already be fully outside
        // the island.
        assertEquals(-1.0F, sampler.sampleValue(AT, IslandCapacity.FIVE.terrainLimit(), 120, 0));
        assertEquals(-1.0F, sampler.sampleValue(AT, 0, 330, 0), "nothing at or above 320 without plateaus");
        // Point (400, 120, 0) must be solid for the TWENTY capacity, so the larger capacity
        // extends the island's reach.
        DensitySampler twenty = compile(new PopulationIslandDensity(SLOPE, ZERO, ZERO, ZERO, ZERO, ZERO, ZERO, IslandCapacity.TWENTY), 11L);
        assertTrue(twenty.sampleValue(AT, 400, 120, 0) > 0.0F, "a twenty-player island reaches further");
        // A second compile with the same seed; the loop below requires exactly equal values, not
        // just values within a tolerance.
        DensitySampler again = compile(five, 11L);
        // x runs from -240 to 240 in steps of 40, with z = x / 2 and y from 10 to 310 in steps of
        // 25, so the samples cross the island and the space beyond its edge.
        for (int x = -240; x <= 240; x += 40) {
            for (int y = 10; y < 320; y += 25) {
                float value = sampler.sampleValue(AT, x, y, x / 2);
                assertTrue(value >= -1.0F && value <= 1.0F);
                assertEquals(value, again.sampleValue(AT, x, y, x / 2));
            }
        }
    }

    @Test
    void riftIslandCarvesItsSeededLayoutAndLeavesTheCentre() {
        // A constant 1.0 terrain makes every point solid, so any carving shows up as a negative
        // value.
        RiftIslandDensity rift = new RiftIslandDensity(context -> (c, x, y, z) -> 1.0F, ZERO, ZERO);
        // The compiled sampler must be a RiftSampler so that the seeded layout can be read back.
        RiftIslandDensity.RiftSampler sampler = (RiftIslandDensity.RiftSampler) compile(rift, 7L);
        RiftShape.Layout layout = sampler.layout();
        assertTrue(layout.rifts().size() >= 1 && layout.rifts().size() <= 3, layout.toString());
        // The same seed must give an equal layout and a different seed a different one, so the
        // layout is derived from the seed alone.
        assertEquals(layout, ((RiftIslandDensity.RiftSampler) compile(rift, 7L)).layout());
        assertNotEquals(layout, ((RiftIslandDensity.RiftSampler) compile(rift, 8L)).layout());
        // Parameter 0 on the first rift's main centreline is its start point, rounded below to a
        // block column.
        RiftShape.Point start = RiftShape.centerline(layout.rifts().getFirst().main(), 0.0);
        int x = (int) Math.round(start.x());
        int z = (int) Math.round(start.z());
        double distance = Math.hypot(x, z);
        assertTrue(distance > RiftShape.INNER_UNTOUCHED_RADIUS && distance < RiftShape.OUTER_UNTOUCHED_RADIUS);
        assertTrue(sampler.sampleValue(AT, x, 120, z) < 0.0F, "solid ground on the rift line is carved");
        // The centre and x 300 both return the terrain's 1.0 unchanged.
        assertEquals(1.0F, sampler.sampleValue(AT, 0, 120, 0), "the centre is never touched");
        assertEquals(1.0F, sampler.sampleValue(AT, 300, 120, 0), "beyond the outer ring nothing changes");
        // Air stays air: only solid natural terrain is reshaped.
        DensitySampler air = compile(new RiftIslandDensity(context -> (c, px, py, pz) -> -0.5F, ZERO, ZERO), 7L);
        // With terrain at -0.5 everywhere, the rift start column keeps exactly -0.5 rather than
        // being carved further.
        assertEquals(-0.5F, air.sampleValue(AT, x, 120, z));
    }

    @Test
    void exactInterpolationMatchesTheTerrainItInterpolates() {
        // A squeezed, interpolated gradient: trilinear interpolation of a linear field is exact.
        DensityFunction terrain = new UnaryFunction(UnaryFunction.Type.SQUEEZE,
                new InterpolatedFunction(new GradientFunction(-64, 64, -0.8F, 0.8F), 4, 8));
        // compileTerrain is only used after supportsTerrain accepts this squeeze-of-interpolated
        // shape.
        assertTrue(ExactInterpolationSampler.supportsTerrain(terrain));
        DensitySampler exact = ExactInterpolationSampler.compileTerrain(terrain, new DensityFunction.CompileContext(3L));
        DensitySampler direct = compile(terrain, 3L);
        // The points include negative coordinates and positions between interpolation grid points;
        // exact and direct values must agree within 1e-5.
        for (int[] p : new int[][] {{0, 4, 0}, {1, 3, 2}, {-3, -5, 7}, {6, 20, -1}}) {
            assertEquals(direct.sampleValue(AT, p[0], p[1], p[2]), exact.sampleValue(AT, p[0], p[1], p[2]), 1.0E-5F,
                    p[0] + "," + p[1] + "," + p[2]);
        }
    }
}
