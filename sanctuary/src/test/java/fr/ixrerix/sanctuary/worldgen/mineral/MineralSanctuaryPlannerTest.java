/*
 * Searches for a mineral sanctuary chamber with seed 42 on a disc of size 512. In terraces() the
 * surface steps down in rings; otherwise it is left as DiscTerrain gives it. With terraces, the
 * chamber must exist, repeat for equal inputs, start on the island, be protected at its locator
 * but not just past maxX, and lie below the surface. Smooth ground must give an empty plan with an
 * approach-blocked diagnostic.
 */
package fr.ixrerix.sanctuary.worldgen.mineral;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.worldgen.DiscTerrain;

import org.junit.jupiter.api.Test;

/** The mineral sanctuary chamber searched for on the origin island from a seed. */
class MineralSanctuaryPlannerTest {
    /** Ring terraces 40 blocks high every 64 blocks: cliffs a chamber entrance can open onto. */
    private static DiscTerrain terraces() {
        return new DiscTerrain(512) {
            @Override
            public int surfaceY(int x, int z) {
                // Height falls 40 for each full 64 blocks of distance from 0,0: 220 up to 63 and
                // 180 from 64. At (130, 0) it is 220 - 40 * 2 = 140, and unowned columns give -1.
                return owns(x, z) ? 220 - 40 * (int) (Math.hypot(x, z) / 64) : -1;
            }
        };
    }

    @Test
    void aBuriedChamberOpensOntoACliffAndIsDeterministic() {
        DiscTerrain island = terraces();
        MineralSanctuaryPlan23 plan = MineralSanctuaryPlanner23.plan(42L, 0, 0, 512, island);
        assertFalse(plan.isEmpty());
        assertEquals(plan.chamber(), MineralSanctuaryPlanner23.plan(42L, 0, 0, 512, terraces()).chamber());
        MineralSanctuaryPlan23.Chamber chamber = plan.chamber();
        assertTrue(island.owns(chamber.minX(), chamber.minZ()));
        assertTrue(plan.protects(chamber.locator().getX(), chamber.locator().getY(), chamber.locator().getZ()));
        assertFalse(plan.protects(chamber.maxX() + 1, chamber.minY(), chamber.minZ()), "no horizontal margin");
        assertTrue(chamber.minY() < island.surfaceY(chamber.minX(), chamber.minZ()), "the chamber is buried");
    }

    @Test
    void groundWithNoOpenApproachOrOnlyProtectedGroundHasNoChamber() {
        MineralSanctuaryPlan23 smooth = MineralSanctuaryPlanner23.plan30(42L, 0, 0, 512, new DiscTerrain(512));
        assertTrue(smooth.isEmpty());
        assertTrue(smooth.diagnostic().containsKey("approach-blocked"), smooth.diagnostic().toString());
        assertTrue(MineralSanctuaryPlanner23.plan(42L, 0, 0, 512, new DiscTerrain(512, true) {
            @Override
            public int surfaceY(int x, int z) {
                // Each call builds a new terraces() disc just to read its height, so the cliffs
                // match the first test while the disc built with true supplies everything else.
                return terraces().surfaceY(x, z);
            }
        }).isEmpty());
    }
}
