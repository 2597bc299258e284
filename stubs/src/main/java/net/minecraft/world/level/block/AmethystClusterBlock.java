// Stand-in for Minecraft's AmethystClusterBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class AmethystClusterBlock {
}
