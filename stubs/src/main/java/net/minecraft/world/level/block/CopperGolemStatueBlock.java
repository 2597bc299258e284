// Stand-in for Minecraft's CopperGolemStatueBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class CopperGolemStatueBlock {
}
