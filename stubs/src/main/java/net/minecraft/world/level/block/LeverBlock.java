// Stand-in for Minecraft's LeverBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class LeverBlock extends net.minecraft.world.level.block.Block {
    public LeverBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
