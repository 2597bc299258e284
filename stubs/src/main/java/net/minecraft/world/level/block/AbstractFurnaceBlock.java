// Stand-in for Minecraft's AbstractFurnaceBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class AbstractFurnaceBlock {
}
