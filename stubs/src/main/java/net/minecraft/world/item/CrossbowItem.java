// Stand-in for Minecraft's CrossbowItem: only what Sanctuary calls.
package net.minecraft.world.item;

public class CrossbowItem extends net.minecraft.world.item.Item {
}
