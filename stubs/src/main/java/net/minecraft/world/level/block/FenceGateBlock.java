// Stand-in for Minecraft's FenceGateBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class FenceGateBlock {
}
