// Stand-in for Minecraft's AbstractMountInventoryMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class AbstractMountInventoryMenu {
}
