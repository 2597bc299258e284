// Stand-in for Minecraft's InfestedBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class InfestedBlock extends net.minecraft.world.level.block.Block {
    public InfestedBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
