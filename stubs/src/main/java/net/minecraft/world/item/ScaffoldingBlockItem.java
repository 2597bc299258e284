// Stand-in for Minecraft's ScaffoldingBlockItem: only what Sanctuary calls.
package net.minecraft.world.item;

public class ScaffoldingBlockItem {
}
