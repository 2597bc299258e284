/*
 * Checks that each island biome source resolves biomes exactly as its palette function chooses,
 * and that the biomes it declares are exactly the ones it can return. The test builds each source
 * from holders named "sanctuary:" + prefix + kind. It resolves biomes over a grid of heights and
 * fixed climate values and compares each result with the palette's chosen kind, lowercased. It
 * then reads the source's collectPossibleBiomes reflectively and requires it to equal the set of
 * biomes actually seen. Finally it pins a few individual palette choices and two temperate cases.
 */
package fr.ixrerix.sanctuary.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

import org.junit.jupiter.api.Test;

/** The temperate, layered, woodland, rift, cavern and population island biome sources over heights and climates. */
class IslandBiomeSourcesTest {
    /**
     * Common shape of the static select methods of the palette classes, so each can be passed as a
     * method reference; the returned constant's name, lowercased, must equal the biome
     * identifier's suffix after the prefix.
     */
    interface Palette {
        Enum<?> select(int y, float variation, float moisture);
    }

    /**
     * A palette of null means the source is only checked for matching its declared biome list, as
     * the temperate source is.
     */
    record Source(String prefix, BiomeSource source, Palette palette) {}

    /**
     * Builds identifiers in constructor-argument order, for example prefix "rift_" and name
     * "oak_forest" give "sanctuary:rift_oak_forest", and turns them into bare holder references
     * through SanctuaryChunkGeneratorTest.biomes.
     */
    private static List<Holder<Biome>> holders(String prefix, String... names) {
        return SanctuaryChunkGeneratorTest.biomes(java.util.Arrays.stream(names).map(name -> "sanctuary:" + prefix + name).toList());
    }

    /**
     * Temperature always returns variation and humidity always returns moisture, whatever the
     * position, so one resolver call sees a single known climate.
     */
    private static Climate.Sampler climate(float variation, float moisture) {
        return new Climate.Sampler() {
            @Override public Climate.Field temperature() { return (x, y, z) -> variation; }
            @Override public Climate.Field humidity() { return (x, y, z) -> moisture; }
        };
    }

    /**
     * y >> 2 turns a block height into the quarter-resolution noise coordinate, for example y 150
     * gives 37; x 5 and z -3 are arbitrary because the climate fields ignore position.
     */
    private static String resolve(BiomeSource source, int y, float variation, float moisture) {
        return source.createResolver(climate(variation, moisture)).getNoiseBiome(5, y >> 2, -3).getRegisteredName();
    }

    @Test
    @SuppressWarnings("unchecked")
    void eachSourceResolvesItsPaletteFromHeightAndClimateAndListsEveryBiome() throws ReflectiveOperationException {
        // The eight kinds shared by the woodland, rift, cavern and population sources; cavern and
        // population append the two cave kinds, for ten holders each.
        String[] eight = {"oak_forest", "birch_forest", "clearing", "dry_woodland", "rocky_heath", "dark_grove", "bamboo_grove", "sulfur_depths"};
        List<Holder<Biome>> w = holders("woodland_", eight), r = holders("rift_", eight);
        List<Holder<Biome>> c = holders("cavern_", eight[0], eight[1], eight[2], eight[3], eight[4], eight[5], eight[6], eight[7], "lush_caves", "dripstone_caves");
        List<Holder<Biome>> p = holders("population_", eight[0], eight[1], eight[2], eight[3], eight[4], eight[5], eight[6], eight[7], "lush_caves", "dripstone_caves");
        List<Holder<Biome>> l = holders("layered_", "meadow", "flower_meadow", "lower_grove", "mossy_terraces", "rocky_terraces");
        List<Holder<Biome>> t = holders("", "forest", "plains", "birch", "flowers", "dappled");
        // Holders are passed in list order, matching each constructor; the temperate source must
        // stay last because the temperate checks below take it with getLast.
        List<Source> sources = List.of(
                new Source("woodland_", new WoodlandIslandBiomeSource(w.get(0), w.get(1), w.get(2), w.get(3), w.get(4), w.get(5), w.get(6), w.get(7)), WoodlandBiomePalette::select),
                new Source("rift_", new RiftIslandBiomeSource(r.get(0), r.get(1), r.get(2), r.get(3), r.get(4), r.get(5), r.get(6), r.get(7)), RiftBiomePalette::select),
                new Source("cavern_", new CavernIslandBiomeSource(c.get(0), c.get(1), c.get(2), c.get(3), c.get(4), c.get(5), c.get(6), c.get(7), c.get(8), c.get(9)), CavernBiomePalette::select),
                new Source("population_", new PopulationIslandBiomeSource(p.get(0), p.get(1), p.get(2), p.get(3), p.get(4), p.get(5), p.get(6), p.get(7), p.get(8), p.get(9)), CavernBiomePalette::select),
                new Source("layered_", new LayeredIslandBiomeSource(l.get(0), l.get(1), l.get(2), l.get(3), l.get(4)), LayeredBiomePalette::select),
                new Source("", new TemperateIslandBiomeSource(t.get(0), t.get(1), t.get(2), t.get(3), t.get(4)), null));
        for (Source source : sources) {
            // getDeclaredMethod searches only the concrete class, so each source class must
            // declare collectPossibleBiomes itself; setAccessible opens it for the call.
            java.lang.reflect.Method listed = source.source().getClass().getDeclaredMethod("collectPossibleBiomes");
            listed.setAccessible(true);
            Set<String> possible = ((Stream<Holder<Biome>>) listed.invoke(source.source())).map(Holder::getRegisteredName).collect(Collectors.toSet());
            Set<String> seen = new HashSet<>();
            // v and m run from -10 to 10, giving climate values -1.0 to 1.0 in steps of 0.1, and y
            // runs from 0 to 312 in steps of 8: 21 × 21 × 40 = 17640 samples per source.
            for (int v = -10; v <= 10; v++) {
                for (int m = -10; m <= 10; m++) {
                    for (int y = 0; y < 320; y += 8) {
                        String biome = resolve(source.source(), y, v / 10.0F, m / 10.0F);
                        seen.add(biome);
                        if (source.palette() != null) {
                            // Locale.ROOT keeps the lowercasing independent of the machine's
                            // default locale.
                            String kind = source.palette().select(y, v / 10.0F, m / 10.0F).name().toLowerCase(java.util.Locale.ROOT);
                            assertEquals("sanctuary:" + source.prefix() + kind, biome, y + " " + v + " " + m);
                        }
                    }
                }
            }
            // Every biome the resolver returns is announced to the host, and every announced one is reachable.
            assertEquals(possible, seen, source.prefix());
        }
        // What sets each palette apart, at the heights and climates where it shows.
        assertEquals(CavernBiomePalette.Kind.LUSH_CAVES, CavernBiomePalette.select(150, 0.0F, 0.5F));
        // The same climate at y 150 and at y 190 gives sulfur depths and dark grove respectively,
        // pinning the height limit that the message names.
        assertEquals(CavernBiomePalette.Kind.SULFUR_DEPTHS, CavernBiomePalette.select(150, 0.3F, -0.2F));
        assertEquals(CavernBiomePalette.Kind.DARK_GROVE, CavernBiomePalette.select(190, 0.3F, -0.2F), "sulfur only below 176");
        // At nearly the same height and climate, rift picks sulfur depths where woodland picks
        // rocky heath, which is the difference between the two palettes.
        assertEquals(RiftBiomePalette.Kind.SULFUR_DEPTHS, RiftBiomePalette.select(150, 0.6F, 0.0F), "rift depths win over the heath");
        assertEquals(WoodlandBiomePalette.Kind.ROCKY_HEATH, WoodlandBiomePalette.select(150, 0.7F, -0.3F));
        // Woodland keeps the climate of the line above but at y 90 gives sulfur depths, so height
        // alone switches the kind.
        assertEquals(WoodlandBiomePalette.Kind.SULFUR_DEPTHS, WoodlandBiomePalette.select(90, 0.7F, -0.3F));
        assertEquals(WoodlandBiomePalette.Kind.DARK_GROVE, WoodlandBiomePalette.select(150, 0.0F, -0.3F), "sheltered low ground");
        assertEquals(LayeredBiomePalette.Kind.ROCKY_TERRACES, LayeredBiomePalette.select(120, 0.0F, -0.5F));
        assertEquals(LayeredBiomePalette.Kind.LOWER_GROVE, LayeredBiomePalette.select(180, 0.0F, 0.1F));
        BiomeSource temperate = sources.getLast().source();
        // Two extremes: low, warm and wet resolves to dappled, while high, cool and dry resolves
        // to plains.
        assertEquals("sanctuary:dappled", resolve(temperate, 10, 0.3F, 0.9F), "warmth wins over moisture");
        assertEquals("sanctuary:plains", resolve(temperate, 300, -0.5F, -0.9F));
    }
}
