// Stand-in for Minecraft's Item: only what Sanctuary calls.
package net.minecraft.world.item;

public class Item {
}
