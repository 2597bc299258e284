// Stand-in for Minecraft's InventoryMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class InventoryMenu {
}
