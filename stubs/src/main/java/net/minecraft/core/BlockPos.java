// Stand-in for Minecraft's BlockPos: only what Sanctuary calls.
package net.minecraft.core;

public class BlockPos {
}
