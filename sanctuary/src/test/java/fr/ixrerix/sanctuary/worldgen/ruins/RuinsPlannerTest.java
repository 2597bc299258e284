/*
 * Plans ruin networks of rooms with RuinsPlanner17 for seed 42 on a DiscTerrain of size 724. Equal
 * inputs must give an equal plan and seed 43 a different one. Every room must sit on the island,
 * lie below the surface unless it is an ACCESS room, be contained by the plan at its centre floor,
 * and share no block with rooms of other networks. RuinsPlanner23's plan must repeat and hold one
 * network per family.
 */
package fr.ixrerix.sanctuary.worldgen.ruins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.worldgen.DiscTerrain;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Forgotten-network ruins planned for the origin island from a seed. */
class RuinsPlannerTest {
    @Test
    void networksAreDeterministicBuriedInsideTheIslandAndApart() {
        DiscTerrain island = new DiscTerrain(724);
        RuinsPlan17 plan = RuinsPlanner17.plan(42L, 0, 0, 724, island);
        assertEquals(plan, RuinsPlanner17.plan(42L, 0, 0, 724, new DiscTerrain(724)));
        assertNotEquals(plan, RuinsPlanner17.plan(43L, 0, 0, 724, island));
        assertFalse(plan.isEmpty());
        List<RuinsPlan17.Network> networks = plan.networks();
        for (RuinsPlan17.Network network : networks) {
            for (RuinsPlan17.Room room : network.rooms()) {
                for (int[] corner : new int[][] {{room.minX(), room.minZ()}, {room.maxX(), room.maxZ()}}) {
                    assertTrue(island.owns(corner[0], corner[1]), room.toString());
                }
                // ACCESS rooms are exempt; every other room's maxY must be below the surface at
                // its centre column.
                assertTrue(room.kind() == RuinsPlan17.Kind.ACCESS || room.maxY() < island.surfaceY(room.centerX(), room.centerZ()), room.toString());
                assertTrue(plan.contains(room.centerX(), room.floorY(), room.centerZ()));
                // Rooms of other networks never share a block.
                for (RuinsPlan17.Network other : networks) {
                    if (other == network) continue;
                    for (RuinsPlan17.Room foreign : other.rooms()) {
                        // The probe box spans boundsMinY to boundsMaxY, not floorY to maxY.
                        assertFalse(foreign.intersects(room.minX(), room.boundsMinY(), room.minZ(), room.maxX(), room.boundsMaxY(), room.maxZ()));
                    }
                }
            }
        }
        // The generation-23 planner keeps the same guarantees of one network per family.
        RuinsPlan17 newer = RuinsPlanner23.plan(42L, 0, 0, 724, island);
        assertEquals(newer, RuinsPlanner23.plan(42L, 0, 0, 724, island));
        // The network count equals the distinct family count only when no family repeats.
        assertEquals(newer.networks().size(), newer.networks().stream().map(RuinsPlan17.Network::family).distinct().count());
    }

    @Test
    void unsupportedSizesAndProtectedTerrainAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> RuinsPlanner17.plan(42L, 0, 0, 63, new DiscTerrain(63)));
        assertThrows(IllegalArgumentException.class, () -> RuinsPlanner23.plan(42L, 0, 0, 1025, new DiscTerrain(1025)));
        assertTrue(RuinsPlanner17.plan(42L, 0, 0, 724, new DiscTerrain(724, true)).isEmpty());
        RuinsPlan17 plan = RuinsPlanner17.plan(42L, 0, 0, 724, new DiscTerrain(724));
        // A box with minX 10 above maxX 0 is refused by exception rather than reported as no
        // overlap.
        assertThrows(IllegalArgumentException.class, () -> plan.intersects(10, 0, 0, 0, 0, 0));
    }
}
