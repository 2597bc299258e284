// Stand-in for Minecraft's WallBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class WallBlock {
}
