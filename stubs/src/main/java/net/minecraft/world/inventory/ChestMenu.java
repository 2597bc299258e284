// Stand-in for Minecraft's ChestMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class ChestMenu {
}
