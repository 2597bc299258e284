// Stand-in for Minecraft's MinecartItem: only what Sanctuary calls.
package net.minecraft.world.item;

public class MinecartItem extends net.minecraft.world.item.Item {
}
