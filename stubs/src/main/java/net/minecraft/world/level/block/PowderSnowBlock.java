// Stand-in for Minecraft's PowderSnowBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class PowderSnowBlock {
}
