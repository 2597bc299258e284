// Stand-in for Minecraft's AbstractCauldronBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class AbstractCauldronBlock {
}
