// Stand-in for Minecraft's BlockBehaviour: only what Sanctuary calls.
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
}
