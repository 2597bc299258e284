/*
 * Drives the client side of progression through ClientFixture. Joining with a record where mining
 * was bought once delivers a snapshot, which makes ProgressionClient active and the source of the
 * local player's effects. The hub opened from that snapshot sends buy actions and switches to the
 * Blocodex and atlas screens through its tabs. Leaving the world drops the snapshot, so the hub
 * then refuses to open.
 */
package fr.ixrerix.sanctuary.client;

import static fr.ixrerix.sanctuary.client.ClientFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.ProgressionPayloads;

import net.minecraft.client.gui.components.Button;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client hub: the server's snapshot, the Blocodex pages it opens and their tabs. */
class ProgressionClientTest {
    @BeforeAll
    static void startClient() { start(); }

    /**
     * Leaving after each test keeps one test's snapshot from reaching the next.
     */
    @AfterEach
    void disconnect() { leave(); }

    @Test
    void snapshotOpensTheHubWhoseTabsSwitchPages() {
        var player = join(ProgressRecord.INITIAL.buy("mining", 1));
        assertTrue(ProgressionClient.active());
        assertEquals(1, ProgressionClient.progress.mining());
        assertSame(ProgressionClient.progress, ProgressEffects.get(player), "the local player follows the snapshot's limits");
        // Level 1 decides which + buttons are visible, and so the count checked below.
        player.experienceLevel = 1;
        ProgressionClient.open(null);
        var hub = assertInstanceOf(ProgressionScreen.class, MC.gui.screen());
        assertFalse(button(hub, ".progress").active, "the open page's tab is off");
        // Cost 1 buys rank 0 skills; mining (rank 1) costs 2 and is hidden at level 1.
        long buyable = widgets(hub).stream().filter(w -> w instanceof Button && w.visible && w.getMessage().getString().equals("+")).count();
        assertEquals(5, buyable);
        // button picks the first + found, which the expected payload shows belongs to vitality.
        click(button(hub, "+"));
        assertEquals(new ProgressionPayloads.Action("vitality", 1), sent(ProgressionPayloads.Action.class));
        click(button(hub, ".blocks"));
        var blocks = assertInstanceOf(SanctuaryBlocodexScreen.class, MC.gui.screen());
        click(button(blocks, ".history"));
        assertInstanceOf(SanctuaryAtlasScreen.class, MC.gui.screen());
        leave();
        assertFalse(ProgressionClient.active(), "disconnect forgets the snapshot");
        ProgressionClient.open(null);
        assertNull(MC.gui.screen(), "the hub closes itself without a snapshot");
    }
}
