// Stand-in for Minecraft's BoatItem: only what Sanctuary calls.
package net.minecraft.world.item;

public class BoatItem {
}
