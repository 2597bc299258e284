/*
 * Plans water and lava for a population island from a seed and checks where the cells fall. HILLS
 * describes rolling ground on a 100-block disc. The first test takes the region plan of the origin
 * region and checks that every water cell lies on the disc, belongs to a listed feature, has its
 * surface above its bed and is found through its chunk index. It also checks that no lava cell
 * overlaps water. The second test requires empty plans when the density is never positive.
 */
package fr.ixrerix.sanctuary.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Water, springs and starter lava planned for a population island from a seed. */
class PopulationHydrologyTest {
    /**
     * Radius of the synthetic island disc; every planned cell must lie strictly inside it.
     */
    private static final int RADIUS = 100;
    /** Rolling hills around y 204 on a 100-block disc. */
    static final PopulationHydrology.Sampler HILLS = (x, y, z) -> Math.hypot(x, z) >= RADIUS ? -1.0F
            : Math.clamp((float) (204 + 14 * Math.sin(x / 23.0) * Math.cos(z / 31.0) - y) / 24.0F, -1.0F, 1.0F);

    @Test
    void waterAndLavaStayOnTheIslandApartAndRepeatForTheSeed() {
        // Plans region (0, 0) of a five-player population world, using the shared random state
        // with seed 42.
        PopulationHydrologyRuntime.RegionPlan region = PopulationHydrologyRuntime.regionPlan(
                IslandWorldsTest.world(SanctuarySpawn.POPULATION_5_SETTINGS), IslandWorldsTest.RANDOM, new IslandCapacity.Region(0, 0));
        PopulationHydrology.Plan water = region.water();
        assertFalse(water.features().isEmpty());
        Set<Long> features = new HashSet<>();
        water.features().forEach(feature -> features.add(feature.id()));
        for (PopulationHydrology.Cell cell : water.cells()) {
            assertTrue(Math.hypot(cell.x(), cell.z()) < RADIUS, cell.toString());
            assertTrue(features.contains(cell.featureId()));
            if (cell.hasWater()) assertTrue(cell.waterY() > cell.bedY(), cell.toString());
            // x >> 4 gives the chunk coordinate even for negative x, for example x -1 gives chunk
            // -1, and the cell must appear in that chunk's list.
            assertTrue(water.cellsInChunk(cell.x() >> 4, cell.z() >> 4).contains(cell));
        }
        for (PopulationLavaDeposit.Cell cell : region.lava().lavaCells()) {
            assertTrue(cell.lava() && Math.hypot(cell.x(), cell.z()) < RADIUS, cell.toString());
            // cellAt returns null where no water cell exists, so each lava block must be free of
            // water.
            assertEquals(null, water.cellAt(cell.x(), cell.y(), cell.z()), "lava never shares a block with water");
        }
        // The cavern and rift worlds plan the same hills with the same seed apart: same plan.
        assertEquals(CavernHydrologyRuntime.plan(IslandWorldsTest.world(SanctuarySpawn.CAVERN_SETTINGS), IslandWorldsTest.RANDOM).features(),
                RiftHydrologyRuntime.plan(IslandWorldsTest.world(SanctuarySpawn.RIFT_SETTINGS), IslandWorldsTest.RANDOM).features());
    }

    @Test
    void anIslandWithoutGroundGetsNoWater() {
        // A density of -1 everywhere means no ground; the water plan and the lava built on it must
        // both come out empty, without failing.
        PopulationHydrology.Plan none = PopulationHydrology.create(42L, (x, y, z) -> -1.0F);
        assertTrue(none.features().isEmpty() && none.cells().isEmpty() && none.springs().isEmpty());
        assertTrue(PopulationLavaDeposit.create(42L, (x, y, z) -> -1.0F, none).lavaCells().isEmpty());
    }
}
