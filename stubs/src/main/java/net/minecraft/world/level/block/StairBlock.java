// Stand-in for Minecraft's StairBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class StairBlock {
}
