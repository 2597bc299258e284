// Stand-in for Minecraft's RedstoneWireBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class RedstoneWireBlock extends net.minecraft.world.level.block.Block {
    public RedstoneWireBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
