// Stand-in for Minecraft's HopperMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class HopperMenu {
}
