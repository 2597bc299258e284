package fr.ixrerix.sanctuary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.multiblock.Multiblocks;
import fr.ixrerix.sanctuary.notifications.DiscoveryNotifications;
import fr.ixrerix.sanctuary.progression.LyingService;
import fr.ixrerix.sanctuary.progression.ProgressionPayloads;
import fr.ixrerix.sanctuary.progression.SanctuaryGameplay;
import fr.ixrerix.sanctuary.progression.SanctuarySitting;
import fr.ixrerix.sanctuary.progression.ZoomService;
import fr.ixrerix.sanctuary.sky.VortexClouds;
import fr.ixrerix.sanctuary.tutorial.TutorialPayloads;

import java.util.List;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.Launcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;

/** The host starts the mod: onInitialize runs every step down to the last one. */
class SanctuaryModTest {
    @Test
    void onInitializeRanToItsLastStep() {
        // The second test reuses the host's state through Launcher.start().
        Launcher.Started started = Launcher.start();
        // First step (coloured bricks), the codecs near the end, and the last step (Multiblocks' wrench handler).
        assertTrue(BuiltInRegistries.ITEM.containsKey(SanctuaryMod.id("white_bricks")));
        assertTrue(BuiltInRegistries.FEATURE_TYPE.containsKey(SanctuaryMod.id("cavern_shore_sugar_cane")));
        // Lambda and method-reference classes are named after their declaring class followed by
        // "$$". This finds a listener written in Multiblocks without holding a reference to it.
        assertTrue(UseBlockCallback.EVENT.listeners().stream()
                .anyMatch(l -> l.getClass().getName().startsWith(Multiblocks.class.getName() + "$$")));
        // The gameplay rule, the seat, and the progression's payloads and commands.
        assertEquals(SanctuaryGameplay.ENABLED, BuiltInRegistries.GAME_RULE.getValue(SanctuaryMod.id("use_sanctuary")));
        assertEquals(SanctuarySitting.SEAT, BuiltInRegistries.ENTITY_TYPE.getValue(SanctuaryMod.id("seat")));
        for (var type : List.of(ProgressionPayloads.Action.TYPE, ZoomService.Buy.TYPE, LyingService.Request.TYPE,
                TutorialPayloads.InventoryOpened.TYPE)) assertNotNull(ServerPlayNetworking.receivers().get(type), type.id().toString());
        assertTrue(PayloadTypeRegistry.clientboundPlay().types().containsAll(List.of(VortexClouds.Settings.TYPE,
                DiscoveryNotifications.Pulse.TYPE, ProgressionPayloads.Snapshot.TYPE)));
        var sanctuary = started.dispatcher().getRoot().getChild("sanctuary");
        assertNotNull(sanctuary.getChild("intro").getCommand());
        assertNotNull(sanctuary.getChild("names").getChild("reload").getCommand());
    }

    /** The server loads its overworld between starting and started, as the game's does: the console speaks from it. */
    @Test
    void consoleCommandsAnswerFromTheLoadedOverworld() throws Exception {
        Launcher.Started started = Launcher.start();
        CommandSourceStack console = CommandSourceStack.console(started.server());
        // The console takes the overworld as its level only if the overworld was loaded before the
        // server reported started.
        assertSame(started.server().overworld(), console.getLevel());
        assertTrue(SanctuaryGameplay.supported(started.server()));
        // The forecast command's return value is pinned at 7.
        assertEquals(7, started.dispatcher().execute("sanctuary weather forecast", console));
        // The vanilla generator has no heritage network to list.
        assertEquals(0, started.dispatcher().execute("sanctuary structures", console));
        assertEquals("sanctuary.heritage.unavailable", console.output().getLast().message().getString());
    }
}
