// Stand-in for Minecraft's DoubleHighBlockItem: only what Sanctuary calls.
package net.minecraft.world.item;

public class DoubleHighBlockItem {
}
