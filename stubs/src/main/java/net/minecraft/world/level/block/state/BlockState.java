// Stand-in for Minecraft's BlockState: only what Sanctuary calls.
package net.minecraft.world.level.block.state;

public class BlockState {
}
