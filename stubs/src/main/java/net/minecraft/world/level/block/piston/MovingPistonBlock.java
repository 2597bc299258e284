// Stand-in for Minecraft's MovingPistonBlock: only what Sanctuary calls.
package net.minecraft.world.level.block.piston;

public class MovingPistonBlock {
}
