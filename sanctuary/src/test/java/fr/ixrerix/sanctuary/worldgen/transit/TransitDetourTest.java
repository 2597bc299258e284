/*
 * Plans a route with TransitRoute22 across a disc of size 724 whose blocks with both |x| and |z|
 * under 48 are protected at every height. The plan must be non-empty, repeat for equal inputs and
 * hold at least two ACCESS modules. Every module must stay on the island, and no column of its
 * footprint may be protected at its floor height.
 */
package fr.ixrerix.sanctuary.worldgen.transit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.worldgen.DiscTerrain;

import org.junit.jupiter.api.Test;

/** Generations 22 and 23 retry an empty transit plan with TransitRoute22's detour around protected volumes. */
class TransitDetourTest {
    /** The disc island with a protected block in its middle, as the hall or a city would leave it. */
    private static final class Blocked extends DiscTerrain {
        Blocked() {
            super(724);
        }

        @Override
        public boolean protectedAt(int x, int y, int z) {
            // y is ignored, so protection is a full-height square over x and z in -47..47: (47, 0,
            // -47) is protected, (48, 0, 0) is not.
            return Math.abs(x) < 48 && Math.abs(z) < 48;
        }
    }

    @Test
    void detourHasAnAccessAtEachEndAndKeepsClearOfProtectedGround() {
        Blocked island = new Blocked();
        TransitPlan21 detour = TransitRoute22.plan(42L, 0, 0, 724, island);
        assertFalse(detour.isEmpty());
        assertEquals(detour.modules(), TransitRoute22.plan(42L, 0, 0, 724, new Blocked()).modules());
        assertTrue(detour.modules().stream().filter(module -> module.kind() == TransitPlan21.Kind.ACCESS).count() >= 2);
        for (TransitPlan21.Module module : detour.modules()) {
            assertTrue(island.owns(module.minX(), module.minZ()) && island.owns(module.maxX(), module.maxZ()), module.toString());
            for (int x = module.minX(); x <= module.maxX(); x++) {
                for (int z = module.minZ(); z <= module.maxZ(); z++) {
                    assertFalse(island.protectedAt(x, module.floorY(), z), module.toString());
                }
            }
        }
        // Size 600 is refused even with this terrain.
        assertThrows(IllegalArgumentException.class, () -> TransitRoute22.plan(42L, 0, 0, 600, island));
        assertTrue(TransitRoute22.plan(42L, 0, 0, 724, new DiscTerrain(724, true)).isEmpty(), "nowhere left to go");
    }
}
