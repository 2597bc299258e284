/*
 * Tests that bets survive a restart. Each test stakes named tokens through Arenas.ledger(world),
 * then builds a new ArenaLedger on the same world to act as the restarted one. It then checks
 * pending, claim and the tokens back in the inventory.
 */
package fr.ixrerix.sanctuary.arena;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Arena bets are journaled with their item: a restart refunds held bets and keeps owed winnings. */
class ArenaLedgerPersistenceTest {
    /**
     * The custom name sets the token apart from a plain emerald, so count only matches stacks that
     * carry the same name.
     */
    private static ItemStack token(int count) {
        ItemStack stack = new ItemStack(Items.EMERALD, count);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Arena token"));
        return stack;
    }

    /**
     * Sums only the 36 main inventory slots, and only stacks whose item and components equal a
     * one-token stack.
     */
    private static int count(SanctuaryWorld.Player p) {
        int n = 0;
        for (int i = 0; i < 36; i++) if (ItemStack.isSameItemSameComponents(p.getInventory().getItem(i), token(1))) n += p.getInventory().getItem(i).getCount();
        return n;
    }

    @Test
    void aHeldBetIsRefundedAfterARestart(@TempDir Path dir) throws Exception {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player bettor = world.player(ProgressRecord.INITIAL);
        bettor.getInventory().setItem(0, token(20));
        UUID match = UUID.randomUUID(), fighter = UUID.randomUUID();
        // Staking 5 of the 20 tokens takes them out of the inventory at once, giving 20 - 5 = 15
        // left and a pot of 5.
        assertTrue(Arenas.ledger(world).deposit(match, bettor, fighter, false, token(1), 5));
        assertEquals(15, count(bettor));
        assertEquals(5, Arenas.ledger(world).pot(match, false));

        // The fresh ledger holds no match, so the pot reads 0, yet it still owes the held bet. One
        // claim gives the tokens back and clears pending.
        ArenaLedger restarted = new ArenaLedger(world);
        assertEquals(0, restarted.pot(match, false), "the match did not survive the restart");
        assertTrue(restarted.pending(bettor));
        restarted.claim(bettor);
        assertEquals(20, count(bettor), "refunded with the same named item");
        assertFalse(restarted.pending(bettor));
        assertTrue(restarted.healthy());
    }

    @Test
    void winningsOwedBeforeARestartArePaidAfterIt(@TempDir Path dir) throws Exception {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player backer = world.player(ProgressRecord.INITIAL), doubter = world.player(ProgressRecord.INITIAL);
        backer.getInventory().setItem(0, token(4));
        doubter.getInventory().setItem(0, token(6));
        UUID match = UUID.randomUUID(), winner = UUID.randomUUID(), loser = UUID.randomUUID();
        ArenaLedger ledger = Arenas.ledger(world);
        assertTrue(ledger.deposit(match, backer, winner, false, token(1), 2));
        assertTrue(ledger.deposit(match, doubter, loser, false, token(1), 6));
        // The backer staked 2 on the winner and the doubter staked 6 on the loser. Finishing the
        // match before the restart leaves a payout of 2 + 6 = 8 owed to the backer.
        ledger.finish(match, winner);

        ArenaLedger restarted = new ArenaLedger(world);
        assertTrue(restarted.pending(backer));
        restarted.claim(backer);
        restarted.claim(doubter);
        // The backer kept 4 - 2 = 2 tokens and claims the whole pot of 8. The doubter, whose 6
        // staked tokens were lost, ends with 0.
        assertEquals(2 + 8, count(backer), "the whole side pot goes to the only backer of the winner");
        assertEquals(0, count(doubter));
        assertFalse(restarted.pending(backer));
    }
}
