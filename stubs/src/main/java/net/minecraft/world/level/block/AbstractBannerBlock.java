// Stand-in for Minecraft's AbstractBannerBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class AbstractBannerBlock {
}
