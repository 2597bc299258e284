/*
 * Checks, against a server brought up by Launcher.start(), that the mod's codecs sit under the
 * expected ids and that the /sanctuary expansion command answers operators and refuses guests. The
 * first test walks the chunk generator, biome source, density function type and feature type
 * registries. It checks that each id exists and, for a few, that the registered value is the very
 * codec object the generator classes expose. The second test runs commands through the started
 * dispatcher with a console source. It then reads back what that source recorded, checking each
 * reply's success flag and text.
 */
package fr.ixrerix.sanctuary.expansion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.worldgen.PopulationIslandDensity;
import fr.ixrerix.sanctuary.worldgen.SanctuaryBiomeSource;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import java.util.List;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;

import org.junit.jupiter.api.Test;

/** The codecs SanctuaryMod registers, and /sanctuary expansion typed at the started server. */
class ExpansionCommandsTest {
    /**
     * Ids that must be present in both the chunk generator and the biome source registries;
     * island_v18 is absent here, and the test below checks that no generator is registered under
     * it.
     */
    private static final List<String> GENERATORS = List.of("expansion_lab", "island_v13", "island_v14", "island_v15",
            "island_v16", "island_v17", "island_v19", "island_v20", "island_v21", "island_v22", "island_v23", "island_v24");

    @Test
    void startRegistersEveryGeneratorBiomeSourceDensityAndFeatureCodec() {
        // Each test starts the launcher itself, so neither depends on the other having run first.
        Launcher.start();
        for (String id : GENERATORS) {
            // The id is passed as the assertion message so a failure names the missing entry.
            assertTrue(BuiltInRegistries.CHUNK_GENERATOR.containsKey(SanctuaryMod.id(id)), id);
            assertTrue(BuiltInRegistries.BIOME_SOURCE.containsKey(SanctuaryMod.id(id)), id);
        }
        assertFalse(BuiltInRegistries.CHUNK_GENERATOR.containsKey(SanctuaryMod.id("island_v18")));
        // Each id carries its own generation's codec, not a neighbour's.
        assertSame(SanctuaryChunkGenerator.AERIAL24_CODEC, BuiltInRegistries.CHUNK_GENERATOR.getValue(SanctuaryMod.id("island_v24")));
        // assertSame compares identity, so a different codec object registered under this id fails
        // even if it behaves alike.
        assertSame(SanctuaryBiomeSource.HERITAGE19_CODEC, BuiltInRegistries.BIOME_SOURCE.getValue(SanctuaryMod.id("island_v19")));
        assertSame(ExpansionChunkGenerator.CODEC, BuiltInRegistries.CHUNK_GENERATOR.getValue(SanctuaryMod.id("expansion_lab")));
        assertSame(ExpansionBiomeSource.CODEC, BuiltInRegistries.BIOME_SOURCE.getValue(SanctuaryMod.id("expansion_lab")));
        // These ids are not in GENERATORS, so only the biome source registry is checked for them.
        for (String id : List.of("population_island", "temperate_island", "layered_island", "woodland_island", "rift_island", "cavern_island")) {
            assertTrue(BuiltInRegistries.BIOME_SOURCE.containsKey(SanctuaryMod.id(id)), id);
        }
        for (String id : List.of("expansion_island", "main_island", "population_island", "rift_island")) {
            // Density function types; population_island is both a biome source and a density type.
            assertTrue(BuiltInRegistries.DENSITY_FUNCTION_TYPE.containsKey(SanctuaryMod.id(id)), id);
        }
        // Under the density registry, population_island must be exactly PopulationIslandDensity's
        // codec.
        assertSame(PopulationIslandDensity.CODEC, BuiltInRegistries.DENSITY_FUNCTION_TYPE.getValue(SanctuaryMod.id("population_island")));
        // Feature types registered by the mod, checked one by one with the id as the failure
        // message.
        for (String id : List.of("swamp27_decoration", "population_groves", "population_decorations", "population_shore_sugar_cane",
                "shore_sugar_cane", "natural_shore_sugar_cane", "layered_shore_sugar_cane", "lower_terrace_vegetation",
                "woodland_shore_sugar_cane", "woodland_groves", "rift_groves", "rift_shore_sugar_cane", "cavern_groves",
                "cavern_decorations", "cavern_shore_sugar_cane")) {
            assertTrue(BuiltInRegistries.FEATURE_TYPE.containsKey(SanctuaryMod.id(id)), id);
        }
    }

    @Test
    void helpAnswersListNeedsTheLaboratoryAndGuestsAreRefused() throws CommandSyntaxException {
        // The handle gives the server for building command sources and the dispatcher the commands
        // run through.
        Launcher.Started started = Launcher.start();
        CommandSourceStack console = CommandSourceStack.console(started.server());
        // execute returns the command's result: 1 for success, for both help and the bare
        // expansion command.
        assertEquals(1, started.dispatcher().execute("sanctuary expansion help", console));
        assertEquals(1, started.dispatcher().execute("sanctuary expansion", console));
        // Outside an expansion-laboratory level the session is refused and the command fails cleanly.
        assertEquals(0, started.dispatcher().execute("sanctuary expansion list", console));
        // The console source keeps its replies in order: the two successes, then the refusal from
        // list.
        List<CommandSourceStack.Output> output = console.output();
        assertEquals(List.of(true, true, false), output.stream().map(CommandSourceStack.Output::success).toList());
        assertEquals(Component.translatable("sanctuary.expansion.help").getString(), output.getFirst().message().getString());
        // Only the key is matched, so the check does not depend on the translated text; the full
        // message is the failure text.
        assertTrue(output.getLast().message().getString().contains("laboratory_required"), output.getLast().message().getString());
        // The commands are for operators only.
        CommandSourceStack guest = CommandSourceStack.console(started.server()).withPermission(PermissionSet.NO_PERMISSIONS);
        // A Brigadier node whose requirement fails cannot be parsed, so the dispatcher throws a
        // syntax error instead of running it, and the guest receives no reply.
        assertThrows(CommandSyntaxException.class, () -> started.dispatcher().execute("sanctuary expansion help", guest));
        assertTrue(guest.output().isEmpty());
    }
}
