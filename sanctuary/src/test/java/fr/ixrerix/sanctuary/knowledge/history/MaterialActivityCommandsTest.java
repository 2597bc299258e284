/*
 * Checks /sanctuary history, which lists one day's material activity to operators.
 * BlockKnowledgeService.recordPlaced feeds the counts, the server stop events write the day out,
 * and the next query reads it back. Dates are parsed strictly. A valid day with nothing saved is
 * reported as missing and not as an error.
 */
package fr.ixrerix.sanctuary.knowledge.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.knowledge.BlockKnowledgeService;

import fr.ixrerix.sanctuary.progression.SanctuaryWorld;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.impl.Launcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /sanctuary history shows the day's material activity to operators only. */
class MaterialActivityCommandsTest {
    private static List<String> run(CommandSourceStack source, String line) throws CommandSyntaxException {
        Launcher.start().dispatcher().execute(line, source);
        return source.output().stream().map(o -> (o.success() ? "" : "!") + o.message().getString()).toList();
    }

    @Test
    void historyCountsTodaysPlacementsAndKeepsThemAcrossARestart(@TempDir Path dir) throws Exception {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ServerPlayer player = world.inhabitant("Ana", false);
        Block lime = BuiltInRegistries.BLOCK.getValue(SanctuaryMod.id("lime_bricks"));
        // Three placements of the same block fold into one row with count 3.
        for (int i = 0; i < 3; i++) BlockKnowledgeService.recordPlaced(player, lime);
        String row = "sanctuary.history.row [sanctuary.history.action.placed, block, sanctuary:lime_bricks, 3]";
        List<String> lines = run(CommandSourceStack.console(world), "sanctuary history");
        assertTrue(lines.contains(row), lines::toString);
        // Stopping saves the day; the next start reads it back.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(world);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(world);
        lines = run(CommandSourceStack.console(world), "sanctuary history");
        assertTrue(lines.contains(row), lines::toString);
        // The summary carries today's date in UTC, the same day the placements were counted under.
        assertTrue(lines.contains("sanctuary.history.summary [" + LocalDate.now(ZoneOffset.UTC) + ", 1, 0]"), lines::toString);
    }

    @Test
    void historyIsForOperatorsAndChecksTheDate() throws Exception {
        MinecraftServer server = Launcher.start().server();
        // Permission level 0 is refused with a CommandSyntaxException before the command runs.
        CommandSourceStack player = CommandSourceStack.console(server).withPermission(PermissionSet.ofLevel(0));
        assertThrows(CommandSyntaxException.class, () -> run(player, "sanctuary history"));
        // Each string is refused: February has no 30th, year zero is rejected, and a two-digit
        // year does not fit the full date form.
        for (String bad : List.of("2026-02-30", "0000-01-01", "26-01-01")) {
            assertEquals(List.of("!sanctuary.history.date_invalid [" + bad + "]"),
                    run(CommandSourceStack.console(server), "sanctuary history " + bad));
        }
        // A well-formed past date with no saved day still prints the scope line, then reports the
        // day missing.
        assertEquals(List.of("sanctuary.history.scope", "sanctuary.history.missing [2020-01-01]"),
                run(CommandSourceStack.console(server), "sanctuary history 2020-01-01"));
        // MaterialActivity checks its id when built, refusing a capitalised one with no namespace.
        assertThrows(IllegalArgumentException.class, () -> new MaterialActivity("placed", "block", "Stone"));
    }
}
