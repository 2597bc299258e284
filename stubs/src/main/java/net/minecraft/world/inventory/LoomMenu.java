// Stand-in for Minecraft's LoomMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class LoomMenu {
}
