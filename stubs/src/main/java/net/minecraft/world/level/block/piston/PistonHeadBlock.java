// Stand-in for Minecraft's PistonHeadBlock: only what Sanctuary calls.
package net.minecraft.world.level.block.piston;

public class PistonHeadBlock {
}
