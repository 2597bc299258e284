// Stand-in for Minecraft's ItemCombinerMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class ItemCombinerMenu {
}
