/*
 * Lets a menu report where the player inventory, overflow and accessory slots sit in its slot
 * list. sanctuary$hasExtendedInventory is true only when both the player and overflow ranges are
 * non-empty, the player range starts at zero or above, and overflow begins at or after the player
 * range ends.
 */
package fr.ixrerix.sanctuary.inventory;

import net.minecraft.world.entity.player.Inventory;

/**
 * Menu slot ranges for the player inventory, the Sanctuary overflow slots
 * and the accessory slots.
 */
public interface SanctuaryExtendedInventoryMenu {
    int sanctuary$playerInventoryStart();
    int sanctuary$playerInventoryEnd();
    int sanctuary$overflowStart();
    int sanctuary$overflowEnd();
    int sanctuary$accessoryStart();
    void sanctuary$recordPlayerInventory(Inventory inventory, int start,
        int end);
    void sanctuary$ensureExtendedInventory();

    default boolean sanctuary$hasExtendedInventory() {
        return sanctuary$playerInventoryStart() >= 0
            && sanctuary$playerInventoryEnd()
            > sanctuary$playerInventoryStart()
            && sanctuary$overflowStart() >= sanctuary$playerInventoryEnd()
            && sanctuary$overflowEnd() > sanctuary$overflowStart();
    }
}
