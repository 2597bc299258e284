/*
 * Plans heritage sites and links for seed 42 around 0,0 on a DiscTerrain of size 724, building the
 * plan twice to check that equal inputs give equal results. Each site needs a kind no other site
 * has, both box corners on the island, a protected centre at floor height, and a box disjoint from
 * every other site. Each link must join two planned site ids by a non-empty path. The other tests
 * pin which sizes HeritagePlanner19 and HeritagePlanner23 accept, and how the sanctuary structures
 * command answers on a generator from before heritage networks.
 */
package fr.ixrerix.sanctuary.worldgen.heritage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.ixrerix.sanctuary.worldgen.DiscTerrain;
import fr.ixrerix.sanctuary.worldgen.FakeLevel;
import fr.ixrerix.sanctuary.worldgen.SanctuaryBiomeSource;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

import org.junit.jupiter.api.Test;

/** Heritage networks planned for the origin island from a seed. */
class HeritagePlannerTest {
    @Test
    void sitesAreDeterministicDistinctInsideTheIslandAndLinked() {
        DiscTerrain island = new DiscTerrain(724);
        HeritagePlan19 plan = HeritagePlanner19.plan(42L, 0, 0, 724, island);
        // A second, separate DiscTerrain, so matching results do not depend on sharing one terrain
        // object.
        HeritagePlan19 again = HeritagePlanner19.plan(42L, 0, 0, 724, new DiscTerrain(724));
        // List equality, so the order of sites and links must repeat, not only their contents.
        assertEquals(plan.sites(), again.sites());
        assertEquals(plan.links(), again.links());
        assertFalse(plan.sites().isEmpty());
        Set<HeritagePlan19.Kind> kinds = new HashSet<>();
        Set<String> ids = new HashSet<>();
        List<HeritagePlan19.Site> sites = plan.sites();
        for (HeritagePlan19.Site site : sites) {
            assertTrue(kinds.add(site.kind()), "one site per kind");
            assertTrue(island.owns(site.minX(), site.minZ()) && island.owns(site.maxX(), site.maxZ()), site.id());
            assertTrue(plan.protects(site.centerX(), site.floorY(), site.centerZ()));
            ids.add(site.id());
            for (HeritagePlan19.Site other : sites) {
                if (other == site) continue;
                // Boxes are disjoint only when one lies wholly beyond the other along x or z.
                // Bounds are inclusive, so sites at x 10..20 and 20..30 fail, since neither 20 <
                // 20 nor 20 > 20 holds.
                assertTrue(other.maxX() < site.minX() || other.minX() > site.maxX()
                        || other.maxZ() < site.minZ() || other.minZ() > site.maxZ(), site.id() + " overlaps " + other.id());
            }
        }
        for (HeritagePlan19.Link link : plan.links()) {
            assertTrue(ids.contains(link.fromId()) && ids.contains(link.toId()), link.id());
            assertFalse(link.path().isEmpty());
        }
        HeritagePlan19 newer = HeritagePlanner23.plan306(42L, 0, 0, 724, island);
        assertEquals(newer.sites(), HeritagePlanner23.plan306(42L, 0, 0, 724, island).sites());
    }

    @Test
    void onlyStarterSizesAndUnprotectedGroundArePlanned() {
        // Size 600 is refused, while 512 and 724 are planned elsewhere in this file.
        assertThrows(IllegalArgumentException.class, () -> HeritagePlanner19.plan(42L, 0, 0, 600, new DiscTerrain(600)));
        assertThrows(IllegalArgumentException.class, () -> HeritagePlanner23.plan(42L, 0, 0, 256, new DiscTerrain(256)));
        // Size 512 passes the size check, so the empty result here comes from the terrain built
        // with true.
        assertTrue(HeritagePlanner19.plan(42L, 0, 0, 512, new DiscTerrain(512, true)).sites().isEmpty());
    }

    @Test
    void structuresCommandIsRefusedBeforeHeritageGenerations() throws CommandSyntaxException {
        Launcher.Started started = Launcher.start();
        // Each required biome name becomes a Holder.Reference keyed in the biome registry, with a
        // null value.
        List<Holder<Biome>> biomes = SanctuaryBiomeSource.REQUIRED_BIOMES.stream().map(name -> (Holder<Biome>)
                new Holder.Reference<Biome>(ResourceKey.create(Registries.BIOME, Identifier.parse(name)), null)).toList();
        // Generation 13 predates heritage networks, so the listing is refused.
        FakeLevel older = new FakeLevel(new SanctuaryChunkGenerator(new SanctuaryBiomeSource(biomes), 724), null, 1L, (x, z) -> -1);
        CommandSourceStack source = CommandSourceStack.console(started.server()).withLevel(older);
        assertEquals(0, started.dispatcher().execute("sanctuary structures", source));
        assertEquals(1, source.output().size());
        assertFalse(source.output().getFirst().success());
        assertEquals("sanctuary.heritage.unavailable", source.output().getFirst().message().getString());
    }
}
