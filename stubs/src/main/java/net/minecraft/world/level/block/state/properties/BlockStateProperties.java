// Stand-in for Minecraft's BlockStateProperties: only what Sanctuary calls.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
}
