package fr.ixrerix.sanctuary.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * One of the three accessory slots (familiar egg, cape, head). Placed off-screen; the inventory
 * screen moves it into place. Unlike SanctuaryOverflowSlot it guards an AccessoryContainer, whose
 * writes throw on stacks it refuses.
 */
public final class AccessorySlot extends Slot {
    private final AccessoryContainer accessories;

    public AccessorySlot(AccessoryContainer container, int slot) {
        // Off-screen coordinates; the inventory screen repositions the slot.
        super(container, slot, -10_000, -10_000);
        accessories = container;
    }

    @Override public boolean mayPlace(ItemStack stack) {
        // Nothing may be placed while the container is unreadable, and only stacks the container
        // accepts for this slot.
        return accessories.readable() && AccessoryContainer.accepts(getContainerSlot(), stack);
    }
    @Override public boolean mayPickup(Player player) {
        return accessories.readable() && accessories.stillValid(player) && hasItem();
    }
    /**
     * Accessory slots hold a single item.
     */
    @Override public int getMaxStackSize() { return 1; }
}
