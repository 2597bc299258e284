// Stand-in for Minecraft's LeverBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class LeverBlock {
}
