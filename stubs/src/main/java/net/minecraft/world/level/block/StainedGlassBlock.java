// Stand-in for Minecraft's StainedGlassBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class StainedGlassBlock {
}
