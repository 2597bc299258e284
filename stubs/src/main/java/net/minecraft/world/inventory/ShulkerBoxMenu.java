// Stand-in for Minecraft's ShulkerBoxMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class ShulkerBoxMenu {
}
