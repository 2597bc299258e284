// Stand-in for Minecraft's ItemStack: only what Sanctuary calls.
package net.minecraft.world.item;

public class ItemStack {
}
