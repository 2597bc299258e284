// Stand-in for Minecraft's StackedItemContents: only what Sanctuary calls.
package net.minecraft.world.entity.player;

public class StackedItemContents {
}
