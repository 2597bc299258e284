// Stand-in for Minecraft's PistonMovingBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.piston;

public class PistonMovingBlockEntity {
}
