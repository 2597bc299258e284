// Stand-in for Minecraft's SlimeBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class SlimeBlock extends net.minecraft.world.level.block.Block {
    public SlimeBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
