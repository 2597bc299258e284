/*
 * Rotates inventory rows through the hotbar by swapping their contents. Selecting row k moves row
 * k's items into hotbar slots 0..8 and hotbar items into row k, so physicalRow swaps indices 0 and
 * k and leaves other rows alone. For example, with row 2 selected, physicalAddress(3) maps to row
 * 2 and gives address 21.
 */
package fr.ixrerix.sanctuary.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class HotbarRows {
    private HotbarRows() {
    }

    public static int selected(Player player) {
        return SanctuaryOverflowAccess.of(player).hotbarRow();
    }

    public static int physicalRow(Player player, int logicalRow) {
        int selected = selected(player);
        return logicalRow == 0 ? selected : logicalRow == selected ? 0 : logicalRow;
    }

    /**
     * Cells below 36 are vanilla slots; later cells shift into the extra range, so cell 40 becomes
     * EXTRA_START + 4.
     */
    public static int address(int logical) {
        return logical < 36 ? logical : SanctuaryInventoryCapacity.EXTRA_START + logical - 36;
    }

    public static int physicalAddress(Player player, int physicalCell) {
        return address(physicalRow(player, physicalCell / 9) * 9 + physicalCell % 9);
    }

    public static void select(Player player, int row) {
        if (row < 0 || row >= SanctuaryInventoryCapacity.MAX_ROW_COUNT) {
            throw new IllegalArgumentException("Invalid hotbar row");
        }

        int current = selected(player);
        if (current == row) {
            return;
        }

        // Checked before any swap, so an unreadable inventory is never partly rotated.
        if (!SanctuaryOverflowAccess.of(player).readable()) {
            throw new IllegalStateException("Unreadable Sanctuary inventory: hotbar unchanged");
        }

        // Swap the current row back out of the hotbar, then swap the requested row in.
        swap(player, current);
        // Moving from row 2 to row 3, swap(2) restores both rows and swap(3) brings row 3 in; row
        // 0 needs no swap.
        swap(player, row);

        SanctuaryOverflowAccess.of(player).hotbarRow(row);
        player.getInventory().setChanged();
    }

    private static void swap(Player player, int row) {
        if (row == 0) {
            return;
        }

        Inventory inventory = player.getInventory();
        for (int col = 0; col < 9; col++) {
            int other = address(row * 9 + col);
            ItemStack held = inventory.getItem(col);
            inventory.setItem(col, inventory.getItem(other));
            inventory.setItem(other, held);
        }
    }
}
