/*
 * Tests that duel stakes reserved through FamiliarStakes are written to a journal and recovered by
 * a new FamiliarStakes built on the same world, as after a restart. reserve takes each stake out
 * of its owner's inventory. The reloaded ledger reports both players as pending, and claim pays
 * the stakes out: back to each owner if the match never finished, or both to the winner after
 * finish. The last check edits the journal file so that an unknown item id makes loading throw.
 */
package fr.ixrerix.sanctuary.familiar;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.cosmetics.FamiliarSize;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Duel wagers survive a restart in the stakes journal: the stake paid back is the egg that was taken. */
class FamiliarStakesPersistenceTest {
    /**
     * Looks only at the 36 main inventory slots and returns the first stack of the item, or EMPTY
     * when there is none.
     */
    private static ItemStack find(SanctuaryWorld.Player p, Item item) {
        for (int i = 0; i < 36; i++) if (p.getInventory().getItem(i).is(item)) return p.getInventory().getItem(i);
        return ItemStack.EMPTY;
    }

    /**
     * Every call builds an equal egg, because the size roll uses the fixed seed 9 and the same
     * custom name. A fresh egg() can therefore be compared with the refunded one.
     */
    private static ItemStack egg() {
        ItemStack egg = FamiliarSize.initialize(new ItemStack(Items.CHICKEN_SPAWN_EGG), RandomSource.create(9));
        egg.set(DataComponents.CUSTOM_NAME, Component.literal("Pip"));
        return egg;
    }

    @Test
    void aMatchCutByARestartRefundsEachWagerWithItsData(@TempDir Path dir) throws Exception {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player a = world.player(ProgressRecord.INITIAL), b = world.player(ProgressRecord.INITIAL);
        a.getInventory().setItem(0, egg());
        b.getInventory().setItem(0, new ItemStack(Items.EMERALD, 7));
        // Player a stakes its egg and b stakes 3 of its 7 emeralds. Both come out of the
        // inventories at once, leaving b with 4.
        assertTrue(FamiliarDuels.ledger(world).reserve(UUID.randomUUID(), a, b, egg(), new ItemStack(Items.EMERALD, 3)));
        assertTrue(find(a, Items.CHICKEN_SPAWN_EGG).isEmpty());
        assertEquals(4, find(b, Items.EMERALD).getCount());

        // Building a new ledger reads the journal, so the pending wagers come from disk rather
        // than from the first instance.
        FamiliarStakes restarted = new FamiliarStakes(world);
        assertTrue(restarted.pending(a) && restarted.pending(b));
        restarted.claim(a);
        restarted.claim(b);
        ItemStack back = find(a, Items.CHICKEN_SPAWN_EGG);
        // ItemStack.matches compares item, count and components, so the refunded egg must keep its
        // size data and name.
        assertTrue(ItemStack.matches(egg(), back), "same egg, size and name");
        assertEquals(FamiliarSize.value(egg()), FamiliarSize.value(back));
        assertEquals("Pip", back.getHoverName().getString());
        // The refund restores b's 3 emeralds: 4 + 3 = 7.
        assertEquals(7, find(b, Items.EMERALD).getCount());
        assertFalse(restarted.pending(a) || restarted.pending(b));
        assertTrue(restarted.healthy());
    }

    @Test
    void theWinnerTakesBothStakesAfterARestartAndADamagedStakeIsRefused(@TempDir Path dir) throws Exception {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player a = world.player(ProgressRecord.INITIAL), b = world.player(ProgressRecord.INITIAL);
        a.getInventory().setItem(0, egg());
        b.getInventory().setItem(0, new ItemStack(Items.EMERALD, 3));
        UUID id = UUID.randomUUID();
        FamiliarStakes ledger = FamiliarDuels.ledger(world);
        assertTrue(ledger.reserve(id, a, b, egg(), new ItemStack(Items.EMERALD, 3)));
        // Winner index 1 is b, the second player passed to reserve, as the claims below show.
        ledger.finish(id, 1);

        FamiliarStakes restarted = new FamiliarStakes(world);
        restarted.claim(a);
        restarted.claim(b);
        assertTrue(find(a, Items.CHICKEN_SPAWN_EGG).isEmpty());
        assertTrue(ItemStack.matches(egg(), find(b, Items.CHICKEN_SPAWN_EGG)));
        // The winner keeps its own 3 emeralds and also receives a's egg, while a gets nothing
        // back.
        assertEquals(3, find(b, Items.EMERALD).getCount());

        // A reservation with one side staking EMPTY is accepted, which leaves an emerald entry in
        // the journal for the corruption step.
        assertTrue(new FamiliarStakes(world).reserve(UUID.randomUUID(), b, a, new ItemStack(Items.EMERALD, 2), ItemStack.EMPTY));
        Path journal = world.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("sanctuary/familiar-stakes-v1.json");
        // Renaming the emerald id to an unregistered one makes the next load throw rather than
        // skip the entry.
        Files.writeString(journal, Files.readString(journal).replace("minecraft:emerald", "minecraft:no_such_item"));
        assertThrows(RuntimeException.class, () -> new FamiliarStakes(world));
    }
}
