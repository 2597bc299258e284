// Stand-in for Minecraft's InventoryScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen {
}
