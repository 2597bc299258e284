// Stand-in for Minecraft's CreativeModeInventoryScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public class CreativeModeInventoryScreen {
}
