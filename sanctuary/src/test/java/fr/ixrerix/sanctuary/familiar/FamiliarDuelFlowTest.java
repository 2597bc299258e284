/*
 * Plays 1v1 familiar duels end to end through FamiliarDuels. The tests send the
 * FamiliarDuelNetwork.Request payloads a duel screen would and tick FamiliarService and
 * FamiliarBattle the way the server does. A match goes from INVITED to OFFER once the invited
 * player accepts, to COUNTDOWN when both are ready with their stakes, and to FIGHT when its
 * deadline has passed. A knockout, or a player leaving, ends it and pays the stakes to the winner.
 * Each request carries the match id and revision, so a stale one is refused, and the stakes ledger
 * must end with nothing pending for either player.
 */
package fr.ixrerix.sanctuary.familiar;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;
import fr.ixrerix.sanctuary.cosmetics.FamiliarService;
import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import java.nio.file.Path;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A 1v1 familiar duel driven through familiar_duel_request payloads, with familiars the server tick spawned. */
class FamiliarDuelFlowTest {
    /**
     * Gives a new player a bat spawn egg in accessory slot 0 and runs the FamiliarService tick, so
     * the familiar is spawned the way the server does it.
     */
    private static SanctuaryWorld.Player duellist(SanctuaryWorld world) {
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL);
        AccessoryAccess.of(p).setItem(0, new ItemStack(new SpawnEggItem(EntityTypes.BAT, new Item.Properties())));
        world.tick(FamiliarService.class);
        assertNotNull(FamiliarService.active(p));
        return p;
    }

    /** A request from the player's duel screen, sent at least 3 ticks after the previous one. */
    private static void request(SanctuaryWorld world, SanctuaryWorld.Player p, String action, int slot, int count) {
        // The match id and revision are read just before sending, so the request is never stale.
        FamiliarDuels.Match match = FamiliarDuels.match(p);
        // Advancing tickCount by 10 clears the 3-tick minimum between requests.
        p.tickCount += 10;
        world.receive(p, new FamiliarDuelNetwork.Request(match.id.toString(), match.revision, action, slot, count));
    }

    private static int count(SanctuaryWorld.Player p, Item item) {
        int n = 0;
        // Only the 36 main inventory slots are counted.
        for (int i = 0; i < 36; i++) if (p.getInventory().getItem(i).is(item)) n += p.getInventory().getItem(i).getCount();
        return n;
    }

    @Test
    void aDuelRunsFromInvitationToKnockoutAndTheWinnerTakesBothStakes(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player a = duellist(world), b = duellist(world);
        a.getInventory().setItem(0, new ItemStack(Items.EMERALD, 5));
        b.getInventory().setItem(0, new ItemStack(Items.APPLE, 2));
        // invite returns a message key, and duel.sent means a match was opened.
        assertEquals("duel.sent", FamiliarDuels.invite(a, b));
        FamiliarDuels.Match match = FamiliarDuels.match(b);
        request(world, b, "accept", 0, 0);
        assertEquals(FamiliarDuels.Phase.OFFER, match.phase);
        // Slot and count give the stake: a puts up 3 of its 5 emeralds from slot 0, b both its
        // apples.
        request(world, a, "stake", 0, 3);
        request(world, b, "stake", 0, 2);
        request(world, a, "ready", 0, 0);
        request(world, b, "ready", 0, 0);
        // Once both are ready, the stakes leave the inventories: a keeps 2 of 5 emeralds and b has
        // no apples left.
        assertEquals(FamiliarDuels.Phase.COUNTDOWN, match.phase);
        assertEquals(2, count(a, Items.EMERALD), "stakes are held while the duel runs");
        assertEquals(0, count(b, Items.APPLE));

        FamiliarEntity petA = FamiliarService.active(a), petB = FamiliarService.active(b);
        var hit = world.overworld.damageSources().mobAttack(petA);
        assertFalse(petB.hurtServer(world.overworld, hit, 1000F), "no hits before the countdown ends");
        // Moving the deadline to now lets the next FamiliarBattle tick end the countdown.
        match.until = FamiliarBattle.now();
        world.tick(FamiliarBattle.class);
        assertEquals(FamiliarDuels.Phase.FIGHT, match.phase);
        // The same 1000-point hit now lands and knocks out b's familiar; a gets back its 3
        // emeralds (5 again) plus b's 2 apples, and b is left with neither.
        assertTrue(petB.hurtServer(world.overworld, hit, 1000F));
        assertNull(FamiliarDuels.match(a), "a knockout ends the duel");
        assertEquals("knocked_out", b.last(FamiliarNetwork.View.class).message());
        assertEquals(5, count(a, Items.EMERALD));
        assertEquals(2, count(a, Items.APPLE), "the winner takes both stakes");
        assertEquals(0, count(b, Items.APPLE) + count(b, Items.EMERALD));
        assertFalse(FamiliarDuels.ledger(world).pending(a) || FamiliarDuels.ledger(world).pending(b));
    }

    @Test
    void theDuelInviteOrderChallengesThePlayerInSight(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player a = duellist(world), b = duellist(world);
        b.setPos(0, 0, 5); // straight ahead of a, who looks along +z
        a.tickCount += 10;
        // duel_invite is sent as a familiar order, not a duel payload, and must pick the player in
        // a's sight.
        world.receive(a, new FamiliarNetwork.Request("duel_invite"));
        assertEquals("duel.sent", a.last(FamiliarNetwork.View.class).message());
        // Both players resolve to the very same match object.
        assertSame(FamiliarDuels.match(a), FamiliarDuels.match(b));
    }

    @Test
    void requestsOutOfTurnOrOutOfDateAndUnpaidStakesAreRefused(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player a = duellist(world), b = duellist(world), none = world.player(ProgressRecord.INITIAL);
        assertEquals("duel.unavailable", FamiliarDuels.invite(none, a), "the challenger needs a familiar");
        assertEquals("duel.sent", FamiliarDuels.invite(a, b));
        // b is already in a match, so a third duellist's invitation is refused.
        assertEquals("duel.unavailable", FamiliarDuels.invite(duellist(world), b), "one duel at a time");
        FamiliarDuels.Match match = FamiliarDuels.match(b);
        // a is the inviter, so its accept leaves the match in INVITED.
        request(world, a, "accept", 0, 0);
        assertEquals(FamiliarDuels.Phase.INVITED, match.phase, "only the invited player accepts");
        request(world, b, "accept", 0, 0);
        b.tickCount += 10;
        // A revision one behind the current one: the ready is ignored and b is told duel.changed.
        world.receive(b, new FamiliarDuelNetwork.Request(match.id.toString(), match.revision - 1, "ready", 0, 0));
        assertFalse(match.ready[1]);
        assertEquals("duel.changed", b.last(FamiliarNetwork.View.class).message());

        a.getInventory().setItem(0, new ItemStack(Items.EMERALD, 5));
        // 6 is more than the 5 emeralds held, so no stake is set.
        request(world, a, "stake", 0, 6);
        assertTrue(match.stakes[0].isEmpty(), "no more than is held");
        // b readies, then a's valid stake of 5 clears that ready flag.
        request(world, b, "ready", 0, 0);
        request(world, a, "stake", 0, 5);
        assertEquals(5, match.stakes[0].getCount());
        assertFalse(match.ready[1], "a changed stake unreadies both players");
        // a empties slot 0, so the staked emeralds are no longer held when both ready; the match
        // stays in OFFER, both flags drop and a is told duel.stake_missing.
        a.getInventory().setItem(0, ItemStack.EMPTY);
        request(world, a, "ready", 0, 0);
        request(world, b, "ready", 0, 0);
        assertEquals(FamiliarDuels.Phase.OFFER, match.phase, "a stake no longer held stops the start");
        assertFalse(match.ready[0] || match.ready[1]);
        assertEquals("duel.stake_missing", a.last(FamiliarNetwork.View.class).message());
        // The failed start leaves nothing reserved in the ledger for either player.
        assertFalse(FamiliarDuels.ledger(world).pending(a) || FamiliarDuels.ledger(world).pending(b));
    }

    @Test
    void leavingTheArenaForfeitsTheStakes(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player a = duellist(world), b = duellist(world);
        a.getInventory().setItem(0, new ItemStack(Items.EMERALD, 4));
        FamiliarDuels.invite(a, b);
        request(world, b, "accept", 0, 0);
        request(world, a, "stake", 0, 4);
        request(world, a, "ready", 0, 0);
        request(world, b, "ready", 0, 0);
        // a moves to x 30, and the next FamiliarBattle tick ends the match, giving b, who stayed,
        // the 4 emeralds a staked.
        a.setPos(30, 0, 0);
        world.tick(FamiliarBattle.class);
        assertNull(FamiliarDuels.match(b));
        assertEquals(0, count(a, Items.EMERALD));
        assertEquals(4, count(b, Items.EMERALD), "the player who stayed wins");
    }
}
