// Stand-in for Minecraft's FenceBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class FenceBlock {
}
