// Stand-in for Minecraft's FurnaceBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class FurnaceBlock {
}
