// Stand-in for Minecraft's FurnaceResultSlot: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class FurnaceResultSlot {
}
