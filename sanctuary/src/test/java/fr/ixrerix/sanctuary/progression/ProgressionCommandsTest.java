/*
 * Types /sanctuary commands into the dispatcher returned by Launcher.start() and checks return
 * values, sent payloads and the command source's output. The intro test covers a console source, a
 * player whose client declares the intro channel and one whose client does not. The reload test
 * rewrites the real mob-names config file and restores its original bytes in a finally block. It
 * then checks both a valid and an invalid reload against the config the session holds.
 */
package fr.ixrerix.sanctuary.progression;

import static fr.ixrerix.sanctuary.progression.SanctuaryWorld.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.Launcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /sanctuary intro and /sanctuary names reload, typed through the dispatcher the mod registered into. */
class ProgressionCommandsTest {
    /**
     * Runs one command line and returns every message the source received, each prefixed with '!'
     * when it was sent as a failure, so expected lists read like the console.
     */
    private static List<String> run(CommandSourceStack source, String line) throws CommandSyntaxException {
        Launcher.start().dispatcher().execute(line, source);
        return source.output().stream().map(o -> (o.success() ? "" : "!") + o.message().getString()).toList();
    }

    @Test
    void introReplaysForAPlayerWhoseClientCanShowIt(@TempDir Path dir) throws Exception {
        Launcher.Started started = Launcher.start();
        CommandDispatcher<CommandSourceStack> dispatcher = started.dispatcher();
        // The console is not a player.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("sanctuary intro", CommandSourceStack.console(started.server())));
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ServerPlayer ana = world.inhabitant("Ana", false, ProgressionPayloads.IntroPreview.TYPE);
        // Ana's client declares the IntroPreview channel, so the command returns 1 and sends
        // exactly one IntroPreview payload.
        assertEquals(1, dispatcher.execute("sanctuary intro", CommandSourceStack.console(world).withEntity(ana)));
        assertEquals(List.of(new ProgressionPayloads.IntroPreview()), sent(ana, ProgressionPayloads.IntroPreview.class));
        ServerPlayer old = world.inhabitant("Bob", false);
        // Bob declared no channels: the command does not throw but returns 0.
        assertEquals(0, dispatcher.execute("sanctuary intro", CommandSourceStack.console(world).withEntity(old)));
    }

    @Test
    void namesReloadIsForOperatorsAndKeepsTheLastValidConfig(@TempDir Path dir) throws Exception {
        // A world with the rule off answers with a failure message instead of reloading.
        assertEquals(List.of("!sanctuary.progression.inactive"), run(CommandSourceStack.console(new SanctuaryWorld(dir.resolve("off"), false)), "sanctuary names reload"));
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ServerPlayer ana = world.inhabitant("Ana", false, ProgressionPayloads.Names.TYPE);
        // A non-operator player source is rejected with a syntax exception.
        assertThrows(CommandSyntaxException.class, () -> run(CommandSourceStack.console(world).withEntity(ana), "sanctuary names reload"));
        Path file = FabricLoader.getInstance().getConfigDir().resolve("sanctuary/mob-names.json");
        byte[] original = Files.readAllBytes(file);
        try {
            // Names are trimmed on load: ' Babe ' comes back as 'Babe' below.
            Files.writeString(file, "{\"schema\":1,\"enabled\":false,\"types\":{\"minecraft:pig\":{\"includeDefaults\":false,\"names\":[\" Babe \"]}}}");
            int before = sent(ana, ProgressionPayloads.Names.class).size();
            assertEquals(List.of("sanctuary.progression.names_reloaded"), run(CommandSourceStack.console(world), "sanctuary names reload"));
            MobNamesConfig names = world.session().names;
            assertFalse(names.enabled());
            assertEquals(List.of("Babe"), names.types().get("minecraft:pig").names());
            assertEquals(names.json(), sent(ana, ProgressionPayloads.Names.class).getLast().json());
            // The valid reload pushes exactly one new Names payload to Ana, carrying the new
            // config's JSON.
            assertEquals(before + 1, sent(ana, ProgressionPayloads.Names.class).size());
            // A broken file is refused and the last valid names stay.
            Files.writeString(file, "{\"schema\":1,\"enabled\":true,\"types\":{\"Not An Id\":{\"includeDefaults\":true,\"names\":[]}}}");
            assertEquals(List.of("!sanctuary.progression.config_invalid"), run(CommandSourceStack.console(world), "sanctuary names reload"));
            // Identity, not equality: the session still holds the very object loaded by the valid
            // reload.
            assertTrue(world.session().names == names);
        } finally {
            Files.write(file, original);
        }
    }
}
