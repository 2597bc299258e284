package fr.ixrerix.sanctuary.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
import fr.ixrerix.sanctuary.expansion.ExpansionOcean23;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialPlan24;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialPlanner24;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** The island_v13 and island_v24 generators with their biome sources: sizes, settings rules, biomes, reservations. */
class SanctuaryChunkGeneratorTest {
    static List<Holder<Biome>> biomes(List<String> names) {
        return names.stream().map(name -> (Holder<Biome>) new Holder.Reference<Biome>(
                ResourceKey.create(Registries.BIOME, Identifier.parse(name)), null)).toList();
    }

    static SanctuaryChunkGenerator generator(int diameter) {
        return new SanctuaryChunkGenerator(new SanctuaryBiomeSource(biomes(SanctuaryBiomeSource.REQUIRED_BIOMES)), diameter);
    }

    @Test
    void generatorAcceptsTheStarterSizesAndRefusesSettingsItsGenerationLacks() {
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
        assertThrows(IllegalArgumentException.class, () -> generator.withAncientExpeditions(true));
        assertThrows(IllegalArgumentException.class, () -> generator.withExpeditionRevision(3));
        List<String> missing = new ArrayList<>(SanctuaryBiomeSource.REQUIRED_BIOMES);
        missing.remove(PopulationIslandBiomeSource.CLEARING.identifier().toString());
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> new SanctuaryBiomeSource(biomes(missing)));
        assertTrue(refused.getMessage().contains("population_clearing"), refused.getMessage());
    }

    @Test
    void originIslandTakesThePopulationPaletteAndTheVoidLiesAround() {
        SanctuaryBiomeSource source = new SanctuaryBiomeSource(biomes(SanctuaryBiomeSource.REQUIRED_BIOMES));
        source.setIslands(List.of(ExpansionIsland.origin(724, 99L, 13)));
        BiomeResolver dry = source.createResolver(new Climate.Sampler());
        assertTrue(dry.getNoiseBiome(0, 250 / 4, 0).is(PopulationIslandBiomeSource.CLEARING));
        assertTrue(dry.getNoiseBiome(0, 200 / 4, 0).is(PopulationIslandBiomeSource.DARK_GROVE));
        // Deep down the laboratory's vanilla cave biomes are kept.
        assertTrue(dry.getNoiseBiome(0, 100 / 4, 0).getRegisteredName().startsWith("minecraft:"));
        assertTrue(dry.getNoiseBiome(2000 / 4, 200 / 4, 0).is(Identifier.parse("minecraft:the_void")));
        BiomeResolver rough = source.createResolver(new Climate.Sampler() {
            @Override
            public Climate.Field temperature() {
                return (x, y, z) -> 0.6F;
            }
        });
        assertTrue(rough.getNoiseBiome(0, 250 / 4, 0).is(PopulationIslandBiomeSource.ROCKY_HEATH));
    }

    /** Generation 24 as AERIAL24_CODEC builds it (the stand-in's codecs decode nothing, so its constructor is called directly). */
    private static SanctuaryChunkGenerator generation24(boolean expeditions, int revision) throws ReflectiveOperationException {
        List<String> names = new ArrayList<>(SanctuaryBiomeSource.REQUIRED_BIOMES);
        names.add(SanctuaryMod.id("lost_city").toString());
        ExpansionOcean23.BIOMES.forEach(name -> names.add("minecraft:" + name));
        Constructor<SanctuaryBiomeSource> source = SanctuaryBiomeSource.class.getDeclaredConstructor(List.class, int.class);
        source.setAccessible(true);
        Constructor<SanctuaryChunkGenerator> generator = SanctuaryChunkGenerator.class.getDeclaredConstructor(
                SanctuaryBiomeSource.class, int.class, int.class, boolean.class, boolean.class, int.class);
        generator.setAccessible(true);
        return generator.newInstance(source.newInstance(biomes(names), 24), 512, 24, true, expeditions, revision);
    }

    @Test
    void generation24ReservesItsAerialSitesAndKeepsExpeditionJournalsApart() throws ReflectiveOperationException, CommandSyntaxException {
        SanctuaryChunkGenerator aerial = generation24(false, 1);
        assertEquals(640, aerial.getGenDepth());
        assertTrue(aerial.experimentalStructures());
        assertEquals("sanctuary-world-v24", aerial.journalDirectory());
        assertEquals("sanctuary-world-beta002", generation24(true, 2).journalDirectory());
        assertFalse(aerial.intersectsExperimentalStructures(-400, 0, -400, 400, 383, 400), "nothing planned yet");
        AerialPlan24 plan = AerialPlanner24.plan(42L, 512, (x, z) -> new NoiseColumn(0, IntStream.range(0, 384)
                .mapToObj(y -> y >= 40 && y <= 200 - (int) (Math.hypot(x, z) / 16) && Math.hypot(x, z) < 256
                        ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState())
                .toArray(BlockState[]::new)));
        aerial.setAerialPlan24(plan);
        AerialPlan24.Site ship = plan.sites().getFirst();
        // Sites are reserved with a one-block margin, so other planners keep clear of them.
        assertTrue(aerial.intersectsExperimentalStructures(ship.maxX() + 1, ship.minY(), ship.minZ(), ship.maxX() + 1, ship.minY(), ship.minZ()));
        assertFalse(aerial.intersectsExperimentalStructures(ship.maxX() + 2, ship.minY(), ship.minZ(), ship.maxX() + 2, ship.minY(), ship.minZ()));
        assertThrows(IllegalArgumentException.class, () -> aerial.withExpeditionRevision(3));
        // A generation-24 world answers /sanctuary structures with its (still empty) heritage listing.
        Launcher.Started started = Launcher.start();
        CommandSourceStack source = CommandSourceStack.console(started.server()).withLevel(new FakeLevel(aerial, null, 42L, (x, z) -> -1));
        assertEquals(0, started.dispatcher().execute("sanctuary structures", source));
        assertEquals(1, source.output().size());
        assertTrue(source.output().getFirst().success());
        assertTrue(source.output().getFirst().message().getString().startsWith("sanctuary.heritage.header"), source.output().getFirst().message().getString());
    }
}
