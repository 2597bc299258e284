// Stand-in for Minecraft's FallingBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class FallingBlock extends net.minecraft.world.level.block.Block {
    public FallingBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
