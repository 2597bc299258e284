// Stand-in for Minecraft's MapItem: only what Sanctuary calls.
package net.minecraft.world.item;

public class MapItem {
}
