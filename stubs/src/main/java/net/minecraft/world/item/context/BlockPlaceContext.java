// Stand-in for Minecraft's BlockPlaceContext: only what Sanctuary calls.
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}
