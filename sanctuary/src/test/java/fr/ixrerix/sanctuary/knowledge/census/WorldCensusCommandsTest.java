/*
 * Runs /sanctuary census against the shared started server and checks its exact lines: a scope
 * line, the requested item line or the terrain and stock totals, pending loot, and a help line for
 * the bare command. Carried items are counted only for players in the server's player list, so the
 * test adds one by hand and removes it in a finally block. Unknown ids come back as failure lines,
 * while a source without permission is refused with an exception.
 */
package fr.ixrerix.sanctuary.knowledge.census;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.ixrerix.sanctuary.MapLevel;
import fr.ixrerix.sanctuary.gems.Gems;

import java.util.List;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** /sanctuary census counts what loaded players carry, and refuses unknown ids and non-operators. */
class WorldCensusCommandsTest {
    /**
     * Each call gets a fresh console source, so the list holds only that command's lines, with
     * failures marked by a leading exclamation mark.
     */
    private static List<String> run(CommandSourceStack source, String line) throws CommandSyntaxException {
        Launcher.start().dispatcher().execute(line, source);
        return source.output().stream().map(o -> (o.success() ? "" : "!") + o.message().getString()).toList();
    }

    @Test
    void censusCountsItemsCarriedByPlayers() throws Exception {
        MinecraftServer server = Launcher.start().server();
        ServerPlayer player = new MapLevel(server).player(false);
        // Twelve rubies in slot 0 and three in slot 5 give the reported 15, so stacks in different
        // slots are summed.
        player.getInventory().setItem(0, new ItemStack(Gems.RUBY.gem(), 12));
        player.getInventory().setItem(5, new ItemStack(Gems.RUBY.gem(), 3));
        // A MapLevel player is not in the server's list until added here; removing it in finally
        // keeps later tests on the same server from seeing it.
        server.getPlayerList().getPlayers().add(player);
        try {
            assertEquals(List.of("sanctuary.census.scope [0]", "sanctuary.census.item [sanctuary:ruby, 15, 0, 0, 0]",
                    "sanctuary.census.pending_loot [0]"), run(CommandSourceStack.console(server), "sanctuary census item sanctuary:ruby"));
            // The summary counts the loaded chunks of the started server's overworld (none here) and what players carry.
            assertEquals(List.of("sanctuary.census.scope [0]", "sanctuary.census.terrain [minecraft:overworld, 0, 0, 0, 0, 0]",
                    "sanctuary.census.stocks [15, 0, 0, 0]", "sanctuary.census.pending_loot [0]", "sanctuary.census.help"),
                    run(CommandSourceStack.console(server), "sanctuary census"));
        } finally {
            server.getPlayerList().getPlayers().remove(player);
        }
    }

    @Test
    void censusRefusesUnknownIdsAndNonOperators() throws Exception {
        MinecraftServer server = Launcher.start().server();
        // An unknown id ends the command with one failure line rather than an exception, unlike
        // the refused permission below.
        assertEquals(List.of("!sanctuary.census.unknown_block [sanctuary:nothing]"),
                run(CommandSourceStack.console(server), "sanctuary census block sanctuary:nothing"));
        assertEquals(List.of("!sanctuary.census.unknown_item [minecraft:stone_wall]"),
                run(CommandSourceStack.console(server), "sanctuary census item minecraft:stone_wall"));
        CommandSourceStack player = CommandSourceStack.console(server).withPermission(PermissionSet.NO_PERMISSIONS);
        assertThrows(CommandSyntaxException.class, () -> run(player, "sanctuary census"));
    }
}
