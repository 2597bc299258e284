/*
 * Checks the generation-22 city planner and the generation-22 and 23 underground planners on a
 * DiscTerrain(724). Plans must be reproducible from a seed, stay on owned ground and contain their
 * own parcels or modules. Surface parcels must never overlap, and every underground must hold both
 * an access and an expansion hall. The generation-14 planner is checked to keep districts near
 * their start chunk. The last test checks that out-of-range sizes and origins are refused and that
 * protected ground yields empty plans.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.worldgen.DiscTerrain;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Lost City districts and the underground hall planned for the origin island from a seed. */
class LostCityPlannerTest {
    /**
     * All districts' parcels are flattened into one list, in district order.
     */
    private static List<LostCityPlan.Parcel> parcels(LostCityPlan plan) {
        return plan.districts().stream().flatMap(district -> district.parcels().stream()).toList();
    }

    /** Parcels hold arrays, so plans are compared by what they place where. */
    private static List<String> layout(LostCityPlan plan) {
        // The parcel seed is part of the key, so equal layouts also mean equal per-parcel
        // randomness.
        return parcels(plan).stream().map(p -> p.kind() + "@" + p.minX() + "," + p.floorY() + "," + p.minZ() + "/" + p.seed()).toList();
    }

    @Test
    void cityParcelsAreDeterministicInsideTheIslandAndNeverOverlap() {
        DiscTerrain island = new DiscTerrain(724);
        // LostCityPlanner22 returns the generation-21 Result type.
        LostCityPlanner21.Result result = LostCityPlanner22.plan(42L, 0, 0, 724, true, island);
        List<LostCityPlan.Parcel> parcels = parcels(result.surface());
        // A fresh island instance must give the same layout, so the result does not depend on
        // terrain object identity.
        assertEquals(layout(result.surface()), layout(LostCityPlanner22.plan(42L, 0, 0, 724, true, new DiscTerrain(724)).surface()));
        assertFalse(parcels.isEmpty());
        for (LostCityPlan.Parcel parcel : parcels) {
            assertTrue(island.owns(parcel.minX(), parcel.minZ()) && island.owns(parcel.maxX(), parcel.maxZ()), parcel.kind().name());
            assertTrue(result.surface().contains(parcel.minX(), parcel.floorY(), parcel.minZ()));
            for (LostCityPlan.Parcel other : parcels) {
                if (other == parcel) continue;
                // Max bounds are inclusive, so boxes must be strictly apart on x or on z. For
                // example, other.maxX 9 against parcel.minX 10 passes, while 10 against 10 fails.
                assertTrue(other.maxX() < parcel.minX() || other.minX() > parcel.maxX()
                        || other.maxZ() < parcel.minZ() || other.minZ() > parcel.maxZ(), "parcels overlap");
            }
        }
        // The generation-14 planner on its own island keeps districts to their start chunk.
        LostCityPlan old = LostCityPlanner.plan(42L, 0, 0, 724, true, island::ground);
        assertFalse(old.isEmpty());
        assertEquals(layout(old), layout(LostCityPlanner.plan(42L, 0, 0, 724, true, island::ground)));
        for (LostCityPlan.District district : old.districts()) {
            // Shifting by 4 turns a block x into its chunk x, rounding down, so -1 gives chunk -1.
            // The district's first chunk must be within 7 chunks of its start chunk.
            assertTrue(Math.abs((district.minX() >> 4) - district.startChunkX()) <= 7);
        }
    }

    @Test
    void undergroundHallHasAnAccessAndAHallUnderTheIsland() {
        DiscTerrain island = new DiscTerrain(724);
        // Both generations return the generation-16 Plan, so one loop checks them alike.
        for (LostCityUnderground16.Plan plan : List.of(LostCityUnderground22.plan(42L, 0, 0, 724, island),
                LostCityUnderground23.plan(42L, 0, 0, 724, island))) {
            assertFalse(plan.isEmpty());
            List<LostCityUnderground16.Module> modules = plan.networks().stream().flatMap(network -> network.modules().stream()).toList();
            assertTrue(modules.stream().anyMatch(module -> module.kind() == LostCityUnderground16.Kind.ACCESS));
            assertTrue(modules.stream().anyMatch(module -> module.kind() == LostCityUnderground16.Kind.EXPANSION_HALL));
            for (LostCityUnderground16.Module module : modules) {
                // Both corners of each module must be on owned ground.
                assertTrue(island.owns(module.minX(), module.minZ()) && island.owns(module.maxX(), module.maxZ()), module.kind().name());
                assertTrue(plan.contains(module.centerX(), module.floorY(), module.centerZ()));
            }
        }
        // Two runs with seed 42 must give equal networks.
        assertEquals(LostCityUnderground22.plan(42L, 0, 0, 724, island).networks(), LostCityUnderground22.plan(42L, 0, 0, 724, island).networks());
    }

    @Test
    void sizeLimitsAndProtectedGroundAreRespected() {
        // Size 256 and the 4096 origin with size 2048 are refused by generation 22, and size 32 by
        // generation 14.
        assertThrows(IllegalArgumentException.class, () -> LostCityPlanner22.plan(42L, 0, 0, 256, true, new DiscTerrain(256)));
        assertThrows(IllegalArgumentException.class, () -> LostCityPlanner22.plan(42L, 4096, 0, 2048, false, new DiscTerrain(2048)));
        assertThrows(IllegalArgumentException.class, () -> LostCityPlanner.plan(42L, 0, 0, 32, true, new DiscTerrain(32)::ground));
        // By this test's name, the second DiscTerrain argument marks the ground protected; both
        // planners then return empty plans instead of throwing.
        assertTrue(LostCityPlanner22.plan(42L, 0, 0, 724, true, new DiscTerrain(724, true)).surface().isEmpty());
        assertTrue(LostCityUnderground22.plan(42L, 0, 0, 724, new DiscTerrain(724, true)).isEmpty());
    }
}
