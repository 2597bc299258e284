/*
 * Holds the layout constants of the hotbar bank and decides whether a slot is drawn at the
 * enlarged 18-unit size or the normal 16.
 */
package fr.ixrerix.sanctuary.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.inventory.Slot;

/** Shared rendering geometry for the hotbar bank in inventory screens. */
public final class InventoryHotbarVisual {
    public static final int X = 13;
    public static final int WIDTH = 182;
    public static final int HEIGHT = 22;
    public static final int CELL = 20;
    public static final int ITEM = 18;
    public static final int BANK_Y = 122;

    private InventoryHotbarVisual() {
    }

    public static int y(int bankRow, int hotbarRow) {
        // Rows after the hotbar row shift down 4 and the hotbar row itself 2. With hotbarRow 1,
        // rows 0, 1 and 2 sit at 122, 142 and 162.
        return BANK_Y + bankRow * 18 + (bankRow > hotbarRow ? 4 : bankRow == hotbarRow ? 2 : 0);
    }

    public static boolean expanded(Screen screen, Slot slot) {
        // A grave screen's own dead-hotbar check wins first.
        if (screen instanceof GraveInventoryScreen grave && grave.deadHotbar(slot)) {
            return true;
        }
        final LocalPlayer player = Minecraft.getInstance().player;
        // Otherwise a slot is enlarged only when it holds the local player's inventory slots 0 to
        // 8 and the custom inventory is active.
        return (screen instanceof InventoryScreen || screen instanceof GraveInventoryScreen)
                && SanctuaryInventoryClient.active()
                && player != null
                && slot.container == player.getInventory()
                && slot.getContainerSlot() >= 0
                && slot.getContainerSlot() < 9;
    }

    public static int size(Screen screen, Slot slot) {
        return expanded(screen, slot) ? ITEM : 16;
    }
}
