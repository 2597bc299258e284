// Stand-in for Minecraft's PistonBaseBlock: only what Sanctuary calls.
package net.minecraft.world.level.block.piston;

public class PistonBaseBlock {
}
