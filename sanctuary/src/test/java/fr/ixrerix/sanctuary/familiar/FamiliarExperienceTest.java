/*
 * Tests the familiar XP bank by sending XpRequest payloads to the world receiver and reading back
 * the message of the last View sent to the player. It also checks the level curve that sizes each
 * step. Each request carries a bond id, the amount the sender expects the bank to hold, and an
 * action name. A wrong id or a wrong amount both answer "xp.changed", so the client must echo the
 * current stored XP.
 */
package fr.ixrerix.sanctuary.familiar;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import java.nio.file.Path;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The familiar XP bank: familiar_xp_transfer requests, and the level curve that sizes each step. */
class FamiliarExperienceTest {
    /**
     * Adds 5 ticks first so the request clears the per-player throttle, under which a second
     * request within 3 ticks is dropped, then returns the message of the newest View the player
     * received.
     */
    private static String transfer(SanctuaryWorld world, SanctuaryWorld.Player p, UUID id, long expected, String action) {
        p.tickCount += 5;
        world.receive(p, new FamiliarNetwork.XpRequest(id, expected, action));
        return p.last(FamiliarNetwork.View.class).message();
    }

    @Test
    void depositMovesOneLevelOfXpIntoTheBond(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = FamiliarOrdersTest.withFamiliar(world);
        // Level 5 is 55 XP on the player curve, since xpAt(5) = 25 + 30, which gives the 55 used
        // below.
        p.setExperienceLevels(5);
        UUID id = FamiliarBattle.bond(p).id();
        // With an empty bank the deposit moves next(0) = xpAt(1) - 0 = 7 XP, one familiar level,
        // from the player to the bond.
        assertEquals("xp.transferred", transfer(world, p, id, 0, "deposit"));
        assertEquals(7, FamiliarBattle.bond(p).storedXp());
        assertEquals(55 - 7, FamiliarExperience.playerXp(p));
        // The expected amount must equal the stored 7, or the request answers "xp.changed".
        assertEquals("xp.transferred", transfer(world, p, id, 7, "withdraw_all"));
        assertEquals(0, FamiliarBattle.bond(p).storedXp());
        assertEquals(55, FamiliarExperience.playerXp(p));
    }

    @Test
    void refusedTransfersLeaveBothSidesAlone(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = FamiliarOrdersTest.withFamiliar(world);
        UUID id = FamiliarBattle.bond(p).id();
        // A player at 0 XP cannot fund a deposit, and an empty bank cannot be withdrawn from.
        assertEquals("xp.not_enough", transfer(world, p, id, 0, "deposit"));
        assertEquals("xp.empty", transfer(world, p, id, 0, "withdraw"));
        assertEquals("xp.changed", transfer(world, p, id, 3, "deposit"));
        // An id that matches no bond gets the same "xp.changed" answer as a stale amount.
        assertEquals("xp.changed", transfer(world, p, UUID.randomUUID(), 0, "deposit"));
        assertEquals("refused", transfer(world, p, id, 0, "steal"));
        p.setExperienceLevels(5);
        // The ticks are advanced only once, so the second request below arrives on the same tick
        // and is throttled.
        p.tickCount += 5;
        world.receive(p, new FamiliarNetwork.XpRequest(id, 0, "deposit"));
        world.receive(p, new FamiliarNetwork.XpRequest(id, 7, "deposit"));
        assertEquals(7, FamiliarBattle.bond(p).storedXp(), "a second request within 3 ticks is dropped");
        // A player without a familiar is "unavailable" even when naming another player's valid
        // bond id.
        SanctuaryWorld.Player stranger = world.player(fr.ixrerix.sanctuary.progression.ProgressRecord.INITIAL);
        assertEquals("unavailable", transfer(world, stranger, id, 7, "withdraw_all"));
    }

    @Test
    void levelCurveMatchesThePlayersAndStepsByLevel() {
        assertEquals(160, FamiliarLevels.xpAt(10));
        assertEquals(550, FamiliarLevels.xpAt(20));
        assertEquals(1628, FamiliarLevels.xpAt(32));
        // Levels on each side of 16/17 and 31/32, where the player curve changes formula, plus
        // 500. xpAt(level) must be the exact first XP value of that level, and one below it must
        // still read level - 1.
        for (int level : new int[] {1, 16, 17, 31, 32, 500}) {
            assertEquals(level, FamiliarLevels.level(FamiliarLevels.xpAt(level)));
            assertEquals(level - 1, FamiliarLevels.level(FamiliarLevels.xpAt(level) - 1));
        }
        // xpAt saturates at Long.MAX_VALUE instead of overflowing for the largest level.
        assertEquals(Long.MAX_VALUE, FamiliarLevels.xpAt(Integer.MAX_VALUE));
        // At 170 XP the level is 10 (xpAt(10) = 160, xpAt(11) = 187), so next gives 187 - 170 =
        // 17. previous is measured back to xpAt(9) = 135.
        assertEquals(FamiliarLevels.xpAt(11) - 170, FamiliarLevels.next(170));
        assertEquals(170 - FamiliarLevels.xpAt(9), FamiliarLevels.previous(170));
        assertEquals(1.25F, FamiliarLevels.health(FamiliarLevels.xpAt(10)), 1e-6);
    }
}
