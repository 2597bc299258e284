// Stand-in for Minecraft's AbstractFurnaceMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class AbstractFurnaceMenu {
}
