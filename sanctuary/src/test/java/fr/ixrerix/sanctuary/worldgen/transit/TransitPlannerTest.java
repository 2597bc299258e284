/*
 * Plans transit modules with TransitPlanner21 for seed 42 on a disc of size 724, and checks that
 * equal inputs give the same module list and that at least one module is an ACCESS. Each module
 * must sit on the island, be protected at its centre floor, and be listed for the chunk holding
 * its centre. Sizes 511 and 1025 are refused.
 */
package fr.ixrerix.sanctuary.worldgen.transit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.worldgen.DiscTerrain;

import org.junit.jupiter.api.Test;

/** Industrial transit planned for the origin island from a seed. */
class TransitPlannerTest {
    @Test
    void modulesAreDeterministicInsideTheIslandWithStairAccesses() {
        DiscTerrain island = new DiscTerrain(724);
        TransitPlan21 plan = TransitPlanner21.plan(42L, 0, 0, 724, island);
        assertEquals(plan.modules(), TransitPlanner21.plan(42L, 0, 0, 724, new DiscTerrain(724)).modules());
        assertFalse(plan.isEmpty());
        assertTrue(plan.modules().stream().anyMatch(module -> module.kind() == TransitPlan21.Kind.ACCESS));
        for (TransitPlan21.Module module : plan.modules()) {
            assertTrue(island.owns(module.minX(), module.minZ()) && island.owns(module.maxX(), module.maxZ()), module.toString());
            assertTrue(plan.protects(module.centerX(), module.floorY(), module.centerZ()));
            // Shifting right by 4 turns block coordinates into chunk coordinates, flooring
            // negatives: centre x -20 gives chunk -2, and x 20 gives chunk 1.
            assertTrue(plan.modulesForChunk(module.centerX() >> 4, module.centerZ() >> 4).contains(module));
        }
        // plan307 is checked only for repeatability, reusing the same island.
        TransitPlan21 newest = TransitPlanner29.plan307(42L, 0, 0, 724, island);
        assertEquals(newest.modules(), TransitPlanner29.plan307(42L, 0, 0, 724, island).modules());
    }

    @Test
    void unsupportedSizesAndProtectedGroundGiveNoRoute() {
        assertThrows(IllegalArgumentException.class, () -> TransitPlanner21.plan(42L, 0, 0, 511, new DiscTerrain(511)));
        assertThrows(IllegalArgumentException.class, () -> TransitPlanner21.plan(42L, 0, 0, 1025, new DiscTerrain(1025)));
        assertTrue(TransitPlanner21.plan(42L, 0, 0, 724, new DiscTerrain(724, true)).isEmpty());
    }
}
