/*
 * Menu slot over one overflow container slot. Items can be placed only while the slot is unlocked,
 * and a locked slot reports capacity 0. It stays active while it holds an item, so the item can
 * still be taken out. Only the owner can take items.
 */
package fr.ixrerix.sanctuary.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class SanctuaryOverflowSlot extends Slot {
    private final SanctuaryOverflowContainer overflow;

    public SanctuaryOverflowSlot(SanctuaryOverflowContainer container,
        int slot, int x, int y) {
        super(container, slot, x, y);
        overflow = container;
    }

    @Override public boolean mayPlace(ItemStack stack) {
        return overflow.isUnlocked(getContainerSlot());
    }
    @Override public boolean mayPickup(Player player) {
        return overflow.stillValid(player) && hasItem();
    }
    @Override public boolean isActive() {
        return overflow.isUnlocked(getContainerSlot()) || hasItem();
    }
    @Override public int getMaxStackSize() {
        return mayPlace(ItemStack.EMPTY) ? super.getMaxStackSize() : 0;
    }
    @Override public int getMaxStackSize(ItemStack stack) {
        return mayPlace(stack) ? super.getMaxStackSize(stack) : 0;
    }
}
