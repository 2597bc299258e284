/*
 * Checks FamiliarDuels below the network layer. The FamiliarStakes ledger it keeps per world must
 * refuse a wager one side cannot cover, and move no items when it does. invite must answer a
 * missing target, a too-early invitation and a self-challenge with message keys, opening no match.
 */
package fr.ixrerix.sanctuary.familiar;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 1v1 familiar duels: invitations and the stakes ledger that holds both wagers until the result. */
class FamiliarDuelsTest {
    private static int count(SanctuaryWorld.Player p, net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < 36; i++) if (p.getInventory().getItem(i).is(item)) n += p.getInventory().getItem(i).getCount();
        return n;
    }

    @Test
    void aStakeThatCannotBePaidIsRefusedWithoutTakingAnything(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player a = world.player(ProgressRecord.INITIAL), b = world.player(ProgressRecord.INITIAL);
        a.getInventory().setItem(0, new ItemStack(Items.APPLE, 5));
        FamiliarStakes ledger = FamiliarDuels.ledger(world);
        // reserve takes a match id, both players and each one's stake; b is given no emerald, so
        // the whole reservation fails and a keeps all 5 apples.
        assertFalse(ledger.reserve(UUID.randomUUID(), a, b, new ItemStack(Items.APPLE, 2), new ItemStack(Items.EMERALD, 1)));
        assertEquals(5, count(a, Items.APPLE));
        // After the refusal the ledger reports healthy, with nothing pending for either player.
        assertTrue(ledger.healthy());
        assertFalse(ledger.pending(a) || ledger.pending(b));
    }

    @Test
    void invitationsNeedAPlayerInReachAndReadyFamiliars(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player a = FamiliarOrdersTest.withFamiliar(world), b = FamiliarOrdersTest.withFamiliar(world);
        // null stands for no player in reach.
        assertEquals("duel.no_player", FamiliarDuels.invite(a, null));
        assertEquals("duel.wait", FamiliarDuels.invite(a, b), "one invitation every 5 seconds");
        // A player cannot challenge themself; the answer is duel.no_player, not duel.wait.
        assertEquals("duel.no_player", FamiliarDuels.invite(b, b));
        // None of the refused invitations opened a match.
        assertNull(FamiliarDuels.match(a));
    }
}
