/*
 * Drives CycleService.perform with CyclePayloads.Action requests and checks the result strings and
 * the state kept in the session's cycle journal. New game plus is refused until every skill has
 * all its purchases. It then raises prestige, resets progression and levels, and records a
 * prestige star. Founding a faction needs enough levels and a valid name. Members join through an
 * invitation and acceptance, owner rules limit kick and leave, and stale revisions are rejected.
 * PrestigeNames turns prestige into Roman numerals.
 */
package fr.ixrerix.sanctuary.cycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import fr.ixrerix.sanctuary.stars.StarService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** New game plus and factions, kept in the cycle journal. */
class CycleServiceTest {
    /**
     * Stamps each action with the journal's current revision; a dissolve sent with revision 0
     * later comes back stale. The last field is left at 0.
     */
    private static CyclePayloads.Action action(SanctuaryWorld world, String action, String subject, String value) {
        return new CyclePayloads.Action(action, subject, value, world.session().cycles.revision(), 0);
    }

    @Test
    void newGamePlusNeedsEveryAptitudeThenStartsTheNextCycle(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ServerPlayer ana = world.inhabitant("Ana", false);
        // A fresh inhabitant has bought nothing, so new game plus answers incomplete.
        assertEquals("incomplete", CycleService.perform(ana, action(world, "ngp", "", "")));
        List<ProgressRecord.Purchase> bought = new ArrayList<>();
        for (String skill : ProgressRecord.SKILLS) {
            // Five one-level purchases for inventory and seven for every other skill.
            for (int i = 0; i < (skill.equals("inventory") ? 5 : 7); i++) bought.add(new ProgressRecord.Purchase("2026-01-01T00:00:00Z", skill, 1));
        }
        ProgressRecord complete = new ProgressRecord(9, 0, bought.size(), 7, 7, 7, 7, 7, 5, false, false, false, false, false, false, bought);
        ProgressEffects.bind(ana, complete);
        // A level of 30 is set so the reset to 0 after new game plus shows.
        ana.experienceLevel = 30;
        // Unlike the helper, this sets the journal revision to 0 and passes the complete record's
        // revision last.
        CyclePayloads.Action ngp = new CyclePayloads.Action("ngp", "", "", 0, complete.revision());
        assertEquals("done", CycleService.perform(ana, ngp));
        assertEquals(1, world.session().cycles.account(ana.getUUID()).prestige());
        assertEquals(1, ProgressEffects.get(ana).cycle());
        assertEquals(0, ProgressEffects.get(ana).vitality());
        assertEquals(0, ana.experienceLevel);
        // The completed cycle is a new star.
        assertTrue(StarService.ledger(world).events().stream().anyMatch(e -> e.kind().equals("prestige")));
    }

    @Test
    void factionsAreFoundedForLevelsAndJoinedByInvitation(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ServerPlayer ana = world.inhabitant("Ana", false);
        ServerPlayer bo = world.inhabitant("Bo", false);
        // At 9 levels founding is refused; at 12 it succeeds and leaves 2, so it costs 10 levels.
        ana.experienceLevel = 9;
        assertEquals("levels_missing", CycleService.perform(ana, action(world, "create", "", "Owls")));
        ana.experienceLevel = 12;
        // The two-letter "Ow" is rejected while the four-letter "Owls" passes.
        assertEquals("name_invalid", CycleService.perform(ana, action(world, "create", "", "Ow")));
        assertEquals("done", CycleService.perform(ana, action(world, "create", "", "Owls")));
        assertEquals(2, ana.experienceLevel);
        var owls = world.session().cycles.membership(ana.getUUID());
        assertEquals("Owls", owls.name());
        assertEquals("inhabitant_missing", CycleService.perform(ana, action(world, "invite", "Nobody", "")));
        // The lowercase "bo" still finds the inhabitant named "Bo".
        assertEquals("done", CycleService.perform(ana, action(world, "invite", "bo", "")));
        // Acceptance names the faction by its id string.
        assertEquals("done", CycleService.perform(bo, action(world, "accept", owls.id().toString(), "")));
        assertEquals(owls.id(), world.session().cycles.membership(bo.getUUID()).id());
        assertEquals("owner_only", CycleService.perform(bo, action(world, "kick", ana.getUUID().toString(), "")));
        // Two members make the faction a star.
        assertTrue(StarService.ledger(world).events().stream().anyMatch(e -> e.kind().equals("faction")));
        // The owner cannot leave while another member remains; once Bo leaves, dissolving is
        // allowed.
        assertEquals("transfer_first", CycleService.perform(ana, action(world, "leave", "", "")));
        assertEquals("done", CycleService.perform(bo, action(world, "leave", "", "")));
        // Revision 0 no longer matches the journal after the earlier actions, so nothing is
        // dissolved.
        assertEquals("stale", CycleService.perform(ana, new CyclePayloads.Action("dissolve", "", "", 0, 0)));
        assertEquals("done", CycleService.perform(ana, action(world, "dissolve", "", "")));
        assertNull(world.session().cycles.membership(ana.getUUID()));
        // Prestige 14 reads XIV; prestige 0 has no numeral and throws.
        assertEquals("Ana XIV", PrestigeNames.display("Ana", 14));
        assertThrows(IllegalArgumentException.class, () -> PrestigeNames.display("Ana", 0));
    }
}
