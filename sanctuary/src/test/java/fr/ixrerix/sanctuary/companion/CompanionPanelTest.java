/*
 * Sends companion_action requests through world.receive, as a client would, then reads the
 * Snapshot reply and the saved CompanionRecord. It checks that purchases take their price once,
 * that refusals change nothing and that unreadable stored state disables the powers. A last test
 * checks CompanionRecord's own rules on cooldowns, repeat purchases, parsing round trips and the
 * cap on notes.
 */
package fr.ixrerix.sanctuary.companion;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The companion power panel: the companion_action requests the mod registered, and the record rules under them. */
class CompanionPanelTest {
    @Test
    void buyingThePowerTakesItsLevelsAndUnlocksIt(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL);
        // With five levels the purchase goes through: one level is left afterwards and the record
        // shows 4 paid.
        p.setExperienceLevels(5);
        world.receive(p, new CompanionPayloads.Request("buy", 0));
        assertEquals("purchased", p.last(CompanionPayloads.Snapshot.class).message());
        assertEquals(1, p.experienceLevel);
        assertTrue(CompanionService.record(p).unlocked());
        assertEquals(4, CompanionService.record(p).paid());
    }

    @Test
    void refusedRequestsChangeNothing(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player poor = world.player(ProgressRecord.INITIAL);
        // Three levels is below the 4-level price, so the purchase is refused and no levels are
        // taken.
        poor.setExperienceLevels(3);
        world.receive(poor, new CompanionPayloads.Request("buy", 0));
        assertEquals("purchase_refused", poor.last(CompanionPayloads.Snapshot.class).message());
        assertEquals(3, poor.experienceLevel);
        assertFalse(CompanionService.record(poor).unlocked());
        // Bought once: a second purchase is refused; consent is a saved choice; an operator reset is refused to others.
        SanctuaryWorld.Player rich = world.player(ProgressRecord.INITIAL);
        rich.setExperienceLevels(20);
        world.receive(rich, new CompanionPayloads.Request("buy", 0));
        world.receive(rich, new CompanionPayloads.Request("buy", 0));
        // 20 minus a single 4-level price is 16, so the second "buy" took nothing.
        assertEquals(16, rich.experienceLevel);
        world.receive(rich, new CompanionPayloads.Request("consent_off", 0));
        assertFalse(CompanionService.record(rich).acceptAllies());
        // Pushes readyAt 60_000 past now, so the activate call at the end reports "cooldown".
        CompanionService.save(rich, CompanionService.record(rich).cooldown(CompanionService.now() + 60_000));
        // The operator reset and "choose/x" are both refused for this player, and the readyAt
        // check after them shows the cooldown survived.
        world.receive(rich, new CompanionPayloads.Request("operator_ready", 0));
        assertEquals("refused", rich.last(CompanionPayloads.Snapshot.class).message());
        world.receive(rich, new CompanionPayloads.Request("choose/x", 0));
        assertEquals("refused", rich.last(CompanionPayloads.Snapshot.class).message());
        assertTrue(CompanionService.record(rich).readyAt() > CompanionService.now());
        assertEquals("cooldown", CompanionService.activate(rich, 0));
        // Unreadable stored state: powers are unavailable and the original text is kept.
        SanctuaryWorld.Player broken = world.player(ProgressRecord.INITIAL);
        broken.setExperienceLevels(20);
        // Stores text that does not parse as a record.
        broken.setAttached(CompanionService.RECORD, "{not json");
        world.receive(broken, new CompanionPayloads.Request("buy", 0));
        assertEquals("storage_invalid", broken.last(CompanionPayloads.Snapshot.class).message());
        // The refused purchase leaves both the levels and the stored text exactly as they were.
        assertEquals(20, broken.experienceLevel);
        assertEquals("{not json", broken.getAttached(CompanionService.RECORD));
        assertEquals("unavailable", CompanionService.activate(broken, 0));
    }

    @Test
    void recordRulesKeepCooldownsAndNotesBounded() {
        // cooldown keeps the later of two times, so 500 followed by 100 leaves 500.
        CompanionRecord r = CompanionRecord.EMPTY.purchase(4, 10L).cooldown(500L).cooldown(100L);
        assertEquals(500L, r.readyAt());
        assertThrows(IllegalStateException.class, () -> CompanionRecord.EMPTY.purchase(4, 10L).purchase(4, 20L));
        // parse throws on this schema 1 text even though it carries every record field; the test
        // only pins that some RuntimeException escapes.
        assertThrows(RuntimeException.class, () -> CompanionRecord.parse("{\"schema\":1,\"unlocked\":true,\"paid\":4,"
                + "\"purchasedAt\":0,\"readyAt\":0,\"healReadyAt\":0,\"airReadyAt\":0,\"acceptAllies\":true,\"notes\":{}}"));
        // json followed by parse gives back an equal record.
        assertEquals(r, CompanionRecord.parse(r.json()));
        // Fills the record to 64 notes: 63 keys named "seen_<i>" and one named "a_63". Adding
        // "b_new" keeps the count at 64 and drops "a_63", not one of the "seen_" notes.
        for (int i = 0; i < 64; i++) r = r.note((i < 63 ? "seen_" : "a_") + i, "x");
        r = r.note("b_new", "y");
        assertEquals(64, r.notes().size());
        assertFalse(r.notes().containsKey("a_63"));
        assertTrue(r.notes().containsKey("b_new"));
    }
}
