// Stand-in for Minecraft's SpawnEggItem: only what Sanctuary calls.
package net.minecraft.world.item;

public class SpawnEggItem {
}
