/*
 * Decides which player inventory slots are usable from the progression record and places picked-up
 * items into them. Indices 0 to 35 are the main inventory, unlocked row by row, and 43 to 60
 * address the 18 overflow slots gated by the overflow container. Without a progress record, four
 * rows count as unlocked.
 */
package fr.ixrerix.sanctuary.inventory;

import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressRecord;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Shared slot layout and policies for the 54-slot Sanctuary inventory. */
public final class SanctuaryInventoryCapacity {
    public static final int ROW_SIZE = 9;
    public static final int VANILLA_ROW_COUNT = 4;
    public static final int MAX_ROW_COUNT = 6;
    public static final int EXTRA_SLOTS = 18;
    public static final int EXTRA_START = 43;

    private SanctuaryInventoryCapacity() {}

    public static boolean active(Player player) {
        return ProgressEffects.get(player) != null;
    }

    public static int unlockedRows(Player player) {
        ProgressRecord progress = ProgressEffects.get(player);
        return progress == null ? VANILLA_ROW_COUNT
            : progress.inventoryRows();
    }

    public static int unlockedVanillaSlots(Player player) {
        return Math.min(VANILLA_ROW_COUNT, unlockedRows(player))
            * ROW_SIZE;
    }

    public static boolean isVanillaSlotUnlocked(Player player, int slot) {
        // Any index outside 0 to 35 passes. With 2 rows unlocked, slot 17 is open and slot 20 is
        // locked.
        return slot < 0 || slot >= 36
            || slot < unlockedVanillaSlots(player);
    }

    /**
     * For example, 43 maps to 0, 60 to 17, and 61 to -1.
     */
    public static int extraIndex(int slot) {
        return slot >= EXTRA_START && slot < EXTRA_START + EXTRA_SLOTS
            ? slot - EXTRA_START : -1;
    }

    public static boolean mayInsert(Player player, int slot) {
        int extra = extraIndex(slot);
        return extra < 0
            ? isVanillaSlotUnlocked(player, slot)
            : SanctuaryOverflowAccess.of(player).isUnlocked(extra);
    }

    public static int visibleRows(Player player) {
        int rows = unlockedRows(player);
        if (!active(player)) return rows;
        // Occupied locked rows are still shown: an item in slot 30 raises the count to at least 4.
        for (int i = ROW_SIZE; i < 36; i++)
            if (!player.getInventory().getItem(i).isEmpty())
                rows = Math.max(rows, i / ROW_SIZE + 1);
        SanctuaryOverflowContainer extra =
            SanctuaryOverflowAccess.of(player);
        // Overflow slot i lies in row 5 + i / 9, so slot 10 forces 6 rows.
        for (int i = 0; i < EXTRA_SLOTS; i++)
            if (!extra.getItem(i).isEmpty())
                rows = Math.max(rows, VANILLA_ROW_COUNT + 1
                    + i / ROW_SIZE);
        return rows;
    }

    public static boolean hasSpace(ItemStack stored, ItemStack offered) {
        return !stored.isEmpty()
            && ItemStack.isSameItemSameComponents(stored, offered)
            && stored.getCount() < stored.getMaxStackSize();
    }

    /** Fill existing accepted stacks first to avoid fragmenting pickups. */
    public static boolean insert(Player player, ItemStack offered) {
        int before = offered.getCount();
        Inventory inv = player.getInventory();
        // First choice is the selected hotbar slot, then the offhand; after
        // that the main slots and the overflow slots follow in order.
        merge(inv, inv.getSelectedSlot(), offered);
        // The offhand index lies outside 0 to 35, so mayInsert never locks it.
        merge(inv, Inventory.SLOT_OFFHAND, offered);
        // Pass 0 only tops up matching stacks everywhere; pass 1 then fills empty slots. Matching
        // stacks further down are therefore filled before an earlier empty slot is used.
        for (int pass = 0; pass < 2; pass++)
            for (int logical = 0; logical < 6 * ROW_SIZE
                && !offered.isEmpty(); logical++) {
                // Logical indices 36 to 53 map to overflow indices 43 to 60.
                int slot = logical < 36
                    ? logical : EXTRA_START + logical - 36;
                if (!mayInsert(player, slot)) continue;
                if (pass == 0) merge(inv, slot, offered);
                else if (inv.getItem(slot).isEmpty()) {
                    // Each empty slot takes at most one stack's worth, and the remainder moves on
                    // to later empty slots.
                    ItemStack placed = offered.split(Math.min(
                        offered.getMaxStackSize(), inv.getMaxStackSize(offered)));
                    placed.setPopTime(5);
                    inv.setItem(slot, placed);
                }
            }
        if (before != offered.getCount()) inv.setChanged();
        return before != offered.getCount();
    }

    private static void merge(Inventory inv, int slot, ItemStack offered) {
        if (offered.isEmpty() || !mayInsert(inv.player, slot)) return;
        ItemStack stored = inv.getItem(slot);
        if (!hasSpace(stored, offered)) return;
        // Room here uses only the item's own maximum stack size, not the inventory's cap.
        int count = Math.min(offered.getCount(),
            stored.getMaxStackSize() - stored.getCount());
        stored.grow(count);
        stored.setPopTime(5);
        offered.shrink(count);
    }
}
