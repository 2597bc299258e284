// Stand-in for Minecraft's Items: only what Sanctuary calls.
package net.minecraft.world.item;

public class Items {
}
