// Stand-in for Minecraft's DataSlot: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class DataSlot {
}
