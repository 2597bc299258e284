// Stand-in for Minecraft's AbstractSkullBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class AbstractSkullBlock extends net.minecraft.world.level.block.Block {
    public AbstractSkullBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
