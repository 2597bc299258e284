// Stand-in for Minecraft's CrafterMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class CrafterMenu {
}
