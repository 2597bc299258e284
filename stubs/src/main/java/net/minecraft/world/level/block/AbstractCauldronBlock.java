// Stand-in for Minecraft's AbstractCauldronBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class AbstractCauldronBlock extends net.minecraft.world.level.block.Block {
    public AbstractCauldronBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
