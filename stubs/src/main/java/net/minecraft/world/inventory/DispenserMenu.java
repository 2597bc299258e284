// Stand-in for Minecraft's DispenserMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class DispenserMenu {
}
