// Stand-in for Minecraft's SnowLayerBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class SnowLayerBlock {
}
