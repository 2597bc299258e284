/*
 * Tests SanctuaryChunkGenerator and SanctuaryBiomeSource for generations 13 and 24. Generation 13
 * maps accepted starter diameters to capacities, rejects other diameters and the expedition
 * options, and forces experimental structures off. The biome source refuses a biome list that
 * lacks a required entry. The origin island takes the population palette by height and temperature
 * and keeps vanilla cave biomes deep down, with the void around it. Generation 24 reserves its
 * aerial sites with a one-block margin, chooses its journal directory from the expedition options
 * and answers the structures command.
 */
package fr.ixrerix.sanctuary.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialPlan24;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;

import org.junit.jupiter.api.Test;

/** The island_v13 and island_v24 generators with their biome sources: sizes, settings rules, biomes, reservations. */
class SanctuaryChunkGeneratorTest {
    /**
     * Holders carry only a biome key parsed from each name and a null value, which is enough for
     * name and identifier comparisons; IslandBiomeSourcesTest builds its sources with this too.
     */
    static List<Holder<Biome>> biomes(List<String> names) {
        return names.stream().map(name -> (Holder<Biome>) new Holder.Reference<Biome>(
                ResourceKey.create(Registries.BIOME, Identifier.parse(name)), null)).toList();
    }

    /**
     * Builds a generation-13 generator whose biome source holds exactly the required biome list.
     */
    static SanctuaryChunkGenerator generator(int diameter) {
        return new SanctuaryChunkGenerator(new SanctuaryBiomeSource(biomes(SanctuaryBiomeSource.REQUIRED_BIOMES)), diameter);
    }

    @Test
    void generatorAcceptsTheStarterSizesAndRefusesSettingsItsGenerationLacks() {
        // Diameter 724 gives TEN, 1024 gives TWENTY and 512 gives FIVE, while 600 is refused, so
        // only these starter sizes are accepted.
        SanctuaryChunkGenerator generator = generator(724);
        assertEquals(13, generator.rootGeneration());
        assertEquals(IslandCapacity.TEN, generator.capacity());
        assertEquals(IslandCapacity.TWENTY, generator.withInitialDiameter(1024).capacity());
        assertEquals(IslandCapacity.FIVE, generator.withInitialDiameter(512).capacity());
        assertThrows(IllegalArgumentException.class, () -> generator.withInitialDiameter(600));
        assertEquals("sanctuary-world-v13", generator.journalDirectory());
        // Generation 13 has no experimental planners, so the flag is forced off and nothing is reserved.
        assertFalse(generator.withExperimentalStructures(true).experimentalStructures());
        assertFalse(generator.intersectsExperimentalStructures(-100, 0, -100, 100, 383, 100));
        // Generation 13 refuses the expedition options outright instead of forcing them off as it
        // does the experimental flag.
        assertThrows(IllegalArgumentException.class, () -> generator.withAncientExpeditions(true));
        assertThrows(IllegalArgumentException.class, () -> generator.withExpeditionRevision(3));
        // Removing a single required biome must make the constructor fail, with a message that
        // names the missing entry.
        List<String> missing = new ArrayList<>(SanctuaryBiomeSource.REQUIRED_BIOMES);
        missing.remove(PopulationIslandBiomeSource.CLEARING.identifier().toString());
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> new SanctuaryBiomeSource(biomes(missing)));
        assertTrue(refused.getMessage().contains("population_clearing"), refused.getMessage());
    }

    @Test
    void originIslandTakesThePopulationPaletteAndTheVoidLiesAround() {
        SanctuaryBiomeSource source = new SanctuaryBiomeSource(biomes(SanctuaryBiomeSource.REQUIRED_BIOMES));
        // One origin island of diameter 724, seed 99 and generation 13.
        source.setIslands(List.of(ExpansionIsland.origin(724, 99L, 13)));
        // The default sampler leaves every climate field as the Sampler class defines it; the
        // rough resolver below differs only by a temperature of 0.6.
        BiomeResolver dry = source.createResolver(new Climate.Sampler());
        // Heights are divided by 4 into quarter coordinates: y 250 resolves to clearing and y 200
        // to dark grove at the same column.
        assertTrue(dry.getNoiseBiome(0, 250 / 4, 0).is(PopulationIslandBiomeSource.CLEARING));
        assertTrue(dry.getNoiseBiome(0, 200 / 4, 0).is(PopulationIslandBiomeSource.DARK_GROVE));
        // Deep down the laboratory's vanilla cave biomes are kept.
        assertTrue(dry.getNoiseBiome(0, 100 / 4, 0).getRegisteredName().startsWith("minecraft:"));
        // x 2000 lies far outside a 724-block island, so the void biome is returned there.
        assertTrue(dry.getNoiseBiome(2000 / 4, 200 / 4, 0).is(Identifier.parse("minecraft:the_void")));
        BiomeResolver rough = source.createResolver(new Climate.Sampler() {
            @Override
            public Climate.Field temperature() {
                return (x, y, z) -> 0.6F;
            }
        });
        // Raising the temperature to 0.6 turns the clearing at y 250 into rocky heath.
        assertTrue(rough.getNoiseBiome(0, 250 / 4, 0).is(PopulationIslandBiomeSource.ROCKY_HEATH));
    }

    /** Generation 24 as AERIAL24_CODEC builds it (the stand-in's codecs decode nothing, so its constructor is called directly). */
    private static SanctuaryChunkGenerator generation24(boolean expeditions, int revision) {
        // Built through the GenerationsTest helper with diameter 512 and generation 24, passing
        // the expedition flag and revision unchanged.
        return GenerationsTest.generator(GenerationsTest.source(24, List.of()), 512, 24, expeditions, revision);
    }

    @Test
    void generation24ReservesItsAerialSitesAndKeepsExpeditionJournalsApart() throws CommandSyntaxException {
        SanctuaryChunkGenerator aerial = generation24(false, 1);
        // Generation 24 uses a 640-block generation depth.
        assertEquals(640, aerial.getGenDepth());
        assertEquals("sanctuary-world-v24", aerial.journalDirectory());
        // Turning expeditions on with revision 2 moves the journals into their own directory,
        // apart from the plain generation-24 journals.
        assertEquals("sanctuary-world-beta002", generation24(true, 2).journalDirectory());
        assertFalse(aerial.intersectsExperimentalStructures(-400, 0, -400, 400, 383, 400), "nothing planned yet");
        AerialPlan24 plan = StructurePiecesTest.AERIAL;
        // Uses the aerial plan shared with StructurePiecesTest, so both tests reserve the same
        // sites.
        aerial.setAerialPlan24(plan);
        AerialPlan24.Site ship = plan.sites().getFirst();
        // Sites are reserved with a one-block margin, so other planners keep clear of them.
        assertTrue(aerial.intersectsExperimentalStructures(ship.maxX() + 1, ship.minY(), ship.minZ(), ship.maxX() + 1, ship.minY(), ship.minZ()));
        // Two blocks past the site's maxX is outside the one-block margin, so nothing is reserved
        // there.
        assertFalse(aerial.intersectsExperimentalStructures(ship.maxX() + 2, ship.minY(), ship.minZ(), ship.maxX() + 2, ship.minY(), ship.minZ()));
        assertThrows(IllegalArgumentException.class, () -> aerial.withExpeditionRevision(3));
        // A generation-24 world answers /sanctuary structures with its (still empty) heritage listing.
        Launcher.Started started = Launcher.start();
        CommandSourceStack source = CommandSourceStack.console(started.server()).withLevel(new FakeLevel(aerial, null, 42L, (x, z) -> -1));
        // The command returns 0 and writes one successful line, whose text begins with the
        // heritage header translation key.
        assertEquals(0, started.dispatcher().execute("sanctuary structures", source));
        assertEquals(1, source.output().size());
        assertTrue(source.output().getFirst().success());
        assertTrue(source.output().getFirst().message().getString().startsWith("sanctuary.heritage.header"), source.output().getFirst().message().getString());
    }
}
