// Stand-in for Minecraft's AbstractBannerBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class AbstractBannerBlock extends net.minecraft.world.level.block.Block {
    public AbstractBannerBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
