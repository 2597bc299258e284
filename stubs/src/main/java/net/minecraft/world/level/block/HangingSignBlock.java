// Stand-in for Minecraft's HangingSignBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class HangingSignBlock {
}
