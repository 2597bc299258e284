// Stand-in for Minecraft's PlaceOnWaterBlockItem: only what Sanctuary calls.
package net.minecraft.world.item;

public class PlaceOnWaterBlockItem {
}
