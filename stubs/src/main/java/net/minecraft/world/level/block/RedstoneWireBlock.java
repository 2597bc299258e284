// Stand-in for Minecraft's RedstoneWireBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class RedstoneWireBlock {
}
