/*
 * Tests SanctuaryInventoryCapacity and the overflow container that holds the extra rows. rows(n)
 * gives a player n inventory rows, and HotbarAndSortTest uses it too. Vanilla slots past the
 * unlocked count refuse inserts, and so do overflow slots in rows not yet bought; the offhand
 * never does. insert fills the main slots first and then the overflow rows. A locked overflow slot
 * stays visible while it holds items and can then only be emptied by its owner.
 */
package fr.ixrerix.sanctuary.inventory;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import java.nio.file.Path;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The 54-slot inventory: rows bought with the inventory rank, the extra rows kept in the overflow container. */
class InventoryCapacityTest {
    /**
     * Buys the inventory rank once per row beyond the first, so rows(1) returns INITIAL and
     * rows(6) buys it 5 times.
     */
    static ProgressRecord rows(int rows) {
        ProgressRecord progress = ProgressRecord.INITIAL;
        for (int i = 1; i < rows; i++) progress = progress.buy("inventory", 1);
        return progress;
    }

    @Test
    void pickupsFillTheExtraRowsOnceTheMainOnesAreFull(@TempDir Path dir) {
        SanctuaryWorld.Player p = new SanctuaryWorld(dir).player(rows(6));
        // The 36 main slots and the offhand at 40 are filled, so the 70 apples must go to the
        // overflow rows: 64 in index 0 and 6 in index 1.
        for (int slot = 0; slot < 36; slot++) p.getInventory().setItem(slot, new ItemStack(Items.CLAY, 64));
        p.getInventory().setItem(40, new ItemStack(Items.CLAY, 64));
        ItemStack apples = new ItemStack(Items.APPLE, 70);
        assertTrue(SanctuaryInventoryCapacity.insert(p, apples));
        assertTrue(apples.isEmpty());
        SanctuaryOverflowContainer extra = SanctuaryOverflowAccess.of(p);
        assertEquals(64, extra.getItem(0).getCount());
        assertEquals(6, extra.getItem(1).getCount());
        assertEquals(6, SanctuaryInventoryCapacity.visibleRows(p));
        // Six rows unlock both extra rows, so the last overflow index, 17, is open.
        assertTrue(extra.isUnlocked(17));
    }

    @Test
    void lockedRowsTakeNothingButStayVisibleWhileHoldingItems(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = world.player(rows(2));
        // Two rows unlock vanilla slots 0 to 17, so slot 18 and the first extra slot, 43, refuse
        // items.
        assertEquals(18, SanctuaryInventoryCapacity.unlockedVanillaSlots(p));
        assertFalse(SanctuaryInventoryCapacity.mayInsert(p, 18));
        assertTrue(SanctuaryInventoryCapacity.mayInsert(p, 40), "the offhand is never locked");
        assertFalse(SanctuaryInventoryCapacity.mayInsert(p, 43));
        ItemStack apples = new ItemStack(Items.APPLE, 64 * 19);
        SanctuaryInventoryCapacity.insert(p, apples);
        assertEquals(64, apples.getCount(), "18 unlocked slots and the offhand");
        assertTrue(p.getInventory().getItem(18).isEmpty());
        SanctuaryOverflowContainer extra = SanctuaryOverflowAccess.of(p);
        // Writing straight into the items list puts an apple in locked overflow index 9 without
        // going through the insert checks.
        extra.getItems().set(9, new ItemStack(Items.APPLE));
        // Holding an item keeps all 6 rows visible even though only 2 are bought.
        assertEquals(6, SanctuaryInventoryCapacity.visibleRows(p));
        SanctuaryOverflowSlot locked = new SanctuaryOverflowSlot(extra, 9, 0, 0);
        assertFalse(locked.mayPlace(new ItemStack(Items.APPLE)));
        assertTrue(locked.isActive(), "shown while it still holds items");
        // A max stack size of 0 keeps anything from being added, while the owner may still take
        // the apple out; a different 6-row player may not.
        assertEquals(0, locked.getMaxStackSize());
        assertTrue(locked.mayPickup(p));
        assertFalse(locked.mayPickup(world.player(rows(6))));
        // Rows are numbered 0 to 5, so row 6 is refused.
        assertThrows(IllegalArgumentException.class, () -> extra.hotbarRow(6));
    }
}
