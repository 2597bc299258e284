// Stand-in for Minecraft's CartographyTableMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class CartographyTableMenu {
}
