/*
 * Runs /sanctuary discovery through the command dispatcher and checks both its messages and what
 * it writes into other services: block knowledge, recipe knowledge and companion notes. A granted
 * line names the player, then the counts, blocks first and mobs last, as the two grants show. With
 * no player named, the target is the source's own entity; otherwise it is the named players or a
 * selector. A player without progression is reported and skipped, and a source without permission
 * is refused before the command runs.
 */
package fr.ixrerix.sanctuary.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.ixrerix.sanctuary.MapLevel;
import fr.ixrerix.sanctuary.companion.CompanionService;
import fr.ixrerix.sanctuary.gems.Gems;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import fr.ixrerix.sanctuary.recipes.RecipeService;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /sanctuary discovery grants discoveries to operators' targets only, never half-way. */
class DiscoveryCommandsTest {
    /**
     * Output collects on the source, so this returns everything the source has printed so far,
     * with each failure marked by a leading exclamation mark.
     */
    private static List<String> run(CommandSourceStack source, String line) throws CommandSyntaxException {
        Launcher.start().dispatcher().execute(line, source);
        return source.output().stream().map(o -> (o.success() ? "" : "!") + o.message().getString()).toList();
    }

    @Test
    void discoveryGrantsEveryBlockToAnInhabitant(@TempDir Path dir) throws Exception {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ServerPlayer op = world.inhabitant("Op", true);
        // The expected count is every registered block whose default state is not air, so the
        // grant covers the whole block registry except air.
        long blocks = BuiltInRegistries.BLOCK.stream().filter(block -> !block.defaultBlockState().isAir()).count();
        assertEquals(List.of("sanctuary.discovery.granted [Op, " + blocks + ", 0, 0]"),
                run(CommandSourceStack.console(world).withEntity(op), "sanctuary discovery blocks all"));
        assertTrue(BlockKnowledgeService.knowledge(op, Gems.RUBY.ore()).seen());
        // Granting a block also makes its item known to RecipeService.
        assertTrue(RecipeService.knowledge(op).items.contains("sanctuary:ruby_ore"));
    }

    @Test
    void discoveryGrantsAMobWithAnEggToThePlayersNamed(@TempDir Path dir) throws Exception {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ServerPlayer ana = world.inhabitant("Ana", false), bob = world.inhabitant("Bob", false);
        assertEquals(List.of("sanctuary.discovery.granted [Ana, 0, 0, 1]"),
                run(CommandSourceStack.console(world), "sanctuary discovery mob minecraft:zombie Ana"));
        // The mob is noted by its path alone, without the minecraft namespace.
        assertEquals("zombie", CompanionService.record(ana).notes().get("seen_mobs"));
        // @a reaches both inhabitants, giving one granted line each on a fresh source.
        assertEquals(2, run(CommandSourceStack.console(world), "sanctuary discovery mobs all @a").size());
        assertTrue(CompanionService.record(bob).notes().get("seen_mobs").contains("pig"));
    }

    @Test
    void discoverySkipsPlayersWithoutProgressionAndRefusesNonOperators() throws Exception {
        MinecraftServer server = Launcher.start().server();
        ServerPlayer stranger = new MapLevel().player(true);
        // The MapLevel player has no progression record, so the command prints one failure line
        // and grants nothing.
        List<String> lines = run(CommandSourceStack.console(server).withEntity(stranger), "sanctuary discovery blocks all");
        assertEquals(1, lines.size());
        assertTrue(lines.getFirst().startsWith("!sanctuary.discovery.unavailable"), lines::toString);
        assertFalse(BlockKnowledgeService.knowledge(stranger, Gems.RUBY.block()).seen());
        // The console is no player, so a grant without players fails as the vanilla commands do.
        assertThrows(CommandSyntaxException.class, () -> run(CommandSourceStack.console(server), "sanctuary discovery all"));
        CommandSourceStack player = CommandSourceStack.console(server).withPermission(PermissionSet.NO_PERMISSIONS);
        // A source with no permissions gets a CommandSyntaxException instead of a failure line.
        assertThrows(CommandSyntaxException.class, () -> run(player, "sanctuary discovery blocks all"));
    }
}
