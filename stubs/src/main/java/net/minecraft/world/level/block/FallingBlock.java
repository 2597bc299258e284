// Stand-in for Minecraft's FallingBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class FallingBlock {
}
