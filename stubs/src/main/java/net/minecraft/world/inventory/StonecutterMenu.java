// Stand-in for Minecraft's StonecutterMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class StonecutterMenu {
}
