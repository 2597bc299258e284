// Stand-in for Minecraft's BeaconMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class BeaconMenu {
}
