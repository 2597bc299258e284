// Stand-in for Minecraft's BlockItem: only what Sanctuary calls.
package net.minecraft.world.item;

public class BlockItem {
}
