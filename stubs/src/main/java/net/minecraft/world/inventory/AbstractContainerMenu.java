// Stand-in for Minecraft's AbstractContainerMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
}
