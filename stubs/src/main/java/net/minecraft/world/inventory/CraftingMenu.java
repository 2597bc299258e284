// Stand-in for Minecraft's CraftingMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class CraftingMenu {
}
