/*
 * Checks the generation-15 and generation-16 city planners on a DiscTerrain(724), in the order
 * they are joined. The surface is planned first. A mask is then built from the viaduct supports,
 * plus the reservation for generation 16. The underground is planned against terrain that treats
 * that mask as protected. Last comes the full mask over surface, underground and supports. Parcels
 * and module centres must sit on owned ground and inside the final mask, and terrain protected
 * everywhere gets no underground. A third test renders one apartment parcel with three interior
 * generations and checks that a wall stays shut on the stair-landing layout.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.worldgen.DiscTerrain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

import org.junit.jupiter.api.Test;

/**
 * The city of generation 15 and the city underground of generations 16..24, planned, undermined
 * and masked as SanctuaryChunkGenerator.lostCityPlan / prepareCities join them on the origin island.
 */
class CityGenerationsTest {
    /**
     * One shared island backs every Terrain record and every ownership check.
     */
    private static final DiscTerrain ISLAND = new DiscTerrain(724);

    /** The sampled origin terrain as LostCityTerrain15/16 offer it, with the viaduct mask added for the underground. */
    private record Terrain(LostCityProtection15 mask15, LostCityProtection16 mask16, boolean walled) implements LostCityPlanner15.Terrain,
            LostCityUnderground15.Terrain, LostCityUnderground16.Terrain {
        public LostCityPlanner.Ground ground(int x, int z) { return ISLAND.ground(x, z); }
        public boolean solid(int x, int y, int z) { return ISLAND.solid(x, y, z); }
        public boolean owns(int x, int z) { return ISLAND.owns(x, z); }
        public boolean exteriorAir(int x, int y, int z, int dx, int dz) { return ISLAND.exteriorAir(x, y, z, dx, dz); }
        /**
         * Returns true everywhere when walled. Otherwise it returns true only inside a mask that
         * was given, and a null mask adds no protection; && binds tighter than ||, so each null
         * check guards its own contains.
         */
        public boolean protectedAt(int x, int y, int z) {
            return walled || mask15 != null && mask15.contains(x, y, z) || mask16 != null && mask16.contains(x, y, z);
        }
    }

    /**
     * Each parcel becomes "kind@minX,floorY,minZ", so two surface plans compare by what they place
     * where.
     */
    private static List<String> layout(LostCityPlan plan) {
        return plan.districts().stream().flatMap(d -> d.parcels().stream())
                .map(p -> p.kind() + "@" + p.minX() + "," + p.floorY() + "," + p.minZ()).toList();
    }

    @Test
    void generation15CityHasAnUndergroundAndOneMaskOverBoth() {
        // The surface is planned with nothing protected yet.
        LostCityPlanner15.Result city = LostCityPlanner15.plan(42L, 0, 0, 724, true, new Terrain(null, null, false));
        assertFalse(city.surface().isEmpty());
        assertEquals(layout(city.surface()), layout(LostCityPlanner15.plan(42L, 0, 0, 724, true, new Terrain(null, null, false)).surface()));
        // Only the viaduct supports go into this mask, so the underground is planned with the
        // supports already marked protected.
        LostCityProtection15.Builder supports = new LostCityProtection15.Builder();
        city.supports().forEach(supports::addViaductSupport);
        LostCityUnderground15.Plan underground = LostCityUnderground15.plan(42L, city.surface(), new Terrain(supports.build(), null, false));
        assertFalse(underground.isEmpty());
        // The final mask is built after the underground exists, so it covers surface parcels,
        // underground modules and supports together.
        LostCityProtection15.Builder mask = new LostCityProtection15.Builder().add(city.surface(), underground);
        city.supports().forEach(mask::addViaductSupport);
        LostCityProtection15 protection = mask.build();
        for (LostCityPlan.District district : city.surface().districts()) {
            for (LostCityPlan.Parcel parcel : district.parcels()) {
                assertTrue(ISLAND.owns(parcel.minX(), parcel.minZ()) && ISLAND.owns(parcel.maxX(), parcel.maxZ()), parcel.kind().name());
                // Every parcel floor must be at y 176 or higher.
                assertTrue(parcel.floorY() >= 176, "generation-15 cities keep to the high ground");
                assertTrue(protection.contains(parcel.minX(), parcel.floorY(), parcel.minZ()));
            }
        }
        for (LostCityUnderground15.Network network : underground.networks()) {
            for (LostCityUnderground15.Module module : network.modules()) {
                // Module centre by halving the extent with integer division. For example, minX 100
                // and width 9 give x 104.
                int x = module.minX() + module.width() / 2, z = module.minZ() + module.depth() / 2;
                assertTrue(ISLAND.owns(x, z) && module.minY() >= 30, module.toString());
                assertTrue(protection.contains(x, module.minY(), z));
            }
        }
        // A point under the origin at y 10 and a full-height box at x and z 400..420 must both be
        // outside the mask.
        assertFalse(protection.contains(0, 10, 0));
        assertFalse(protection.intersects(400, 0, 400, 420, 383, 420));
    }

    @Test
    void laterCityUndergroundDigsUnderItsDistrictsInsideTheMask() {
        // The generation-16 planner takes the island directly rather than a Terrain record.
        LostCityPlanner16.Result city = LostCityPlanner16.plan(42L, 0, 0, 724, true, ISLAND);
        assertFalse(city.surface().isEmpty());
        LostCityProtection16.Builder supports = new LostCityProtection16.Builder();
        city.supports().forEach(supports::addViaductSupport);
        // A reservation may be absent and is added only when the planner returns one.
        if (city.reservation() != null) supports.addReservation(city.reservation());
        Terrain terrain = new Terrain(null, supports.build(), false);
        LostCityUnderground16.Plan underground = LostCityUnderground16.plan(42L, city.surface(), terrain);
        assertFalse(underground.isEmpty());
        // Planning again with the same seed, surface and terrain must give equal networks.
        assertEquals(underground.networks(), LostCityUnderground16.plan(42L, city.surface(), terrain).networks());
        LostCityProtection16.Builder mask = new LostCityProtection16.Builder().add(city.surface(), underground);
        city.supports().forEach(mask::addViaductSupport);
        LostCityProtection16 protection = mask.build();
        for (LostCityUnderground16.Network network : underground.networks()) {
            // Each network needs at least one ACCESS module.
            assertTrue(network.modules().stream().anyMatch(m -> m.kind() == LostCityUnderground16.Kind.ACCESS), "reachable from the city");
            for (LostCityUnderground16.Module module : network.modules()) {
                assertTrue(ISLAND.owns(module.centerX(), module.centerZ()) && module.minY() >= 30, module.toString());
                assertTrue(underground.contains(module.centerX(), module.floorY(), module.centerZ()));
                assertTrue(protection.contains(module.centerX(), module.floorY(), module.centerZ()));
            }
        }
        // A city on protected ground gets no underground.
        assertTrue(LostCityUnderground16.plan(42L, city.surface(), new Terrain(null, null, true)).isEmpty());
    }

    @Test
    void stairLandingLeavesTheWideRearRoomsFrontWallShut() {
        // An apartment parcel placed at the origin. Its floors() value sets how many storeys the
        // loop below inspects.
        LostCityPlan.Parcel parcel = new LostCityPlan.Parcel(LostCityPlan.Kind.APARTMENT, 0, 0, 17, 17, 100, 3, 0, 0L, 3, new int[0]);
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        // The writer records each placed block by position and ignores chests, so the map holds
        // exactly what the renderer wrote.
        LostCityRenderer.BlockWriter writer = new LostCityRenderer.BlockWriter() {
            @Override public void set(int x, int y, int z, BlockState state) { blocks.put(new BlockPos(x, y, z), state); }
            @Override public void chest(int x, int y, int z, ResourceKey<LootTable> table, long seed) { }
        };
        for (int generation : new int[]{16, 20, 21}) {
            // Clearing between generations keeps blocks from an earlier render from hiding a gap
            // in the next one.
            blocks.clear();
            if (generation == 16) LostCityInteriors16.render(parcel, writer);
            else if (generation == 20) LostCityInteriors20.render(parcel, writer);
            else LostCityInteriors21.render(parcel, writer);
            for (int floor = 0; floor < parcel.floors(); floor++) {
                // Layout 1 brings the west rear room forward to z 10, so its front wall stands at z 9.
                if (LostCityInteriors20.layout(parcel, floor) != 1) continue;
                // Storeys are 5 blocks tall; floor 2, for example, checks y 11..13 across x 2..4.
                // A position the renderer never wrote returns null and also fails the check.
                for (int x = 2; x <= 4; x++) for (int y = floor * 5 + 1; y <= floor * 5 + 3; y++) {
                    assertFalse(blocks.get(new BlockPos(x, y, 9)).isAir(), generation + ": floor " + floor + " open at " + x + "," + y + ",9");
                }
            }
        }
    }
}
