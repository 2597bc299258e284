/*
 * Checks the zoom purchase through the fixture world. A Buy message from a progression inhabitant
 * takes experience levels once and sets the LEARNED attachment, and a repeat buy changes nothing.
 * A player below COST keeps his levels, and a player outside progression is refused. The State
 * payloads each inhabitant received are read back with sent() to check the learned flag the client
 * saw.
 */
package fr.ixrerix.sanctuary.progression;

import static fr.ixrerix.sanctuary.progression.SanctuaryWorld.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Zoom is learned once for four levels, and the learned state is sent to the client when it changes. */
class ZoomServiceTest {
    @Test
    void zoomIsBoughtOnceForFourLevels(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ServerPlayer ana = world.inhabitant("Ana", false, ZoomService.State.TYPE);
        // Five levels minus the price leave the single level asserted below, so the price taken is
        // four.
        ana.experienceLevel = 5;
        world.receive(ana, new ZoomService.Buy());
        assertTrue(ana.getAttached(ZoomService.LEARNED));
        assertEquals(1, ana.experienceLevel);
        world.receive(ana, new ZoomService.Buy());
        assertEquals(1, ana.experienceLevel);
        // Only one State reaches Ana, so the repeated buy sends nothing new.
        assertEquals(List.of(new ZoomService.State(ana.getId(), true)), sent(ana, ZoomService.State.class));

        ServerPlayer bob = world.inhabitant("Bob", false, ZoomService.State.TYPE);
        bob.experienceLevel = ZoomService.COST - 1;
        world.receive(bob, new ZoomService.Buy());
        // Bob's refused buy still sends a State, with learned false.
        assertEquals(List.of(new ZoomService.State(bob.getId(), false)), sent(bob, ZoomService.State.class));
        assertEquals(ZoomService.COST - 1, bob.experienceLevel);
        // A player outside progression cannot buy it.
        ServerPlayer stranger = world.player("Cy", false);
        stranger.experienceLevel = 10;
        // world.player, unlike inhabitant, gives no progression; buy returns false and all ten
        // levels stay.
        assertFalse(ZoomService.buy(stranger));
        assertEquals(10, stranger.experienceLevel);
    }
}
