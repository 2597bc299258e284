// Stand-in for Minecraft's Slot: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class Slot {
}
