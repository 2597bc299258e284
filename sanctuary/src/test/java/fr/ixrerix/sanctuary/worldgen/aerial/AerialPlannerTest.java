/*
 * Checks AerialPlanner24.plan against a synthetic disc island. For a seed, the plan must be
 * reproducible and hold four sites, two of them merchants. Every site must stay at or below y 350,
 * keep out of the arrival radius, hang above the ground and claim chunks no other site claims. A
 * second test checks refusals: an unsupported island size, terrain where every volume is reserved,
 * and an AerialPlan24 built from too few or duplicated sites.
 */
package fr.ixrerix.sanctuary.worldgen.aerial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Aerial sites (two merchant ships and two mineral islets) planned above the origin island from a seed. */
class AerialPlannerTest {
    /**
     * Surface height is 200 at the origin and drops one block for every 16 blocks outward. It is
     * -1, meaning no ground, at distance 256 and beyond; for example, (160, 0) gives 190.
     */
    private static int top(int x, int z) {
        return Math.hypot(x, z) < 256 ? 200 - (int) (Math.hypot(x, z) / 16) : -1;
    }

    /** A 512 island of stone from y 40 up to a gently sloping surface. */
    private static final AerialPlanner24.Terrain ISLAND = (x, z) -> {
        // The column starts at y 0, so index equals y. Stone fills y 40 up to the top inclusive,
        // and a top of -1 leaves the whole column air.
        BlockState[] column = new BlockState[384];
        int top = top(x, z);
        for (int y = 0; y < column.length; y++) {
            column[y] = y >= 40 && y <= top ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
        }
        return new NoiseColumn(0, column);
    };

    @Test
    void sitesFloatClearOfTheIslandOutsideTheArrivalAndClaimDistinctChunks() {
        AerialPlan24 plan = AerialPlanner24.plan(42L, 512, ISLAND);
        // Planning again with seed 42 must give the same site list.
        assertEquals(plan.sites(), AerialPlanner24.plan(42L, 512, ISLAND).sites());
        assertEquals(4, plan.sites().size());
        assertEquals(2, plan.sites().stream().filter(AerialPlan24.Site::merchant).count());
        int claimed = 0;
        for (AerialPlan24.Site site : plan.sites()) {
            assertTrue(site.maxY() <= 350, site.id());
            // Clamping the origin into the site's box gives the box's point nearest the origin.
            // For example, x 30..50 and z -10..10 give (30, 0) at distance 30, which must reach
            // ARRIVAL_RADIUS.
            assertTrue(Math.hypot(Math.clamp(0, site.minX(), site.maxX()), Math.clamp(0, site.minZ(), site.maxZ())) >= AerialPlanner24.ARRIVAL_RADIUS, site.id());
            // Every third block of the footprint is sampled, and the ground's top must stay below
            // the site's lowest y.
            for (int x = site.minX(); x <= site.maxX(); x += 3) {
                for (int z = site.minZ(); z <= site.maxZ(); z += 3) {
                    assertTrue(top(x, z) < site.minY(), site.id() + " touches the ground");
                }
            }
            if (site.merchant()) {
                // A merchant ship must lie between MIN_ISLET_GAP and 48 blocks from the shore.
                double shore = AerialPlanner24.shoreDistance(site);
                assertTrue(shore >= AerialPlanner24.MIN_ISLET_GAP && shore <= 48, site.id() + " " + shore);
            }
            // Summing each site's claims and matching the total against the plan's claim
            // collection checks that no chunk is claimed twice.
            claimed += site.claimedChunks().size();
            assertTrue(plan.ownsChunk(site.startChunkX(), site.startChunkZ()));
        }
        assertEquals(claimed, plan.claimsChunks().size(), "no chunk is claimed twice");
        // The origin chunk lies inside the arrival radius, so no site owns it.
        assertFalse(plan.ownsChunk(0, 0));
    }

    @Test
    void unsupportedSizesNoRoomAndIncompletePlansAreRefused() {
        // Size 600 is refused while 512 is accepted.
        assertThrows(IllegalArgumentException.class, () -> AerialPlanner24.plan(42L, 600, ISLAND));
        // Columns come from the same island, but every volume reports as reserved. No site can be
        // placed, and the planner must fail with a message starting "aerial_sites_unavailable".
        AerialPlanner24.Terrain reserved = new AerialPlanner24.Terrain() {
            @Override
            public NoiseColumn column(int x, int z) {
                return ISLAND.column(x, z);
            }

            @Override
            public boolean reserved(int x, int z, int minY, int maxY) {
                return true;
            }
        };
        IllegalStateException full = assertThrows(IllegalStateException.class, () -> AerialPlanner24.plan(42L, 512, reserved));
        assertTrue(full.getMessage().startsWith("aerial_sites_unavailable"), full.getMessage());
        List<AerialPlan24.Site> sites = AerialPlanner24.plan(42L, 512, ISLAND).sites();
        // A plan needs all four sites and no duplicate. Three sites, or the first site given
        // twice, are refused.
        assertThrows(IllegalArgumentException.class, () -> new AerialPlan24(sites.subList(0, 3)));
        assertThrows(IllegalArgumentException.class, () -> new AerialPlan24(List.of(sites.get(0), sites.get(0), sites.get(2), sites.get(3))));
    }
}
