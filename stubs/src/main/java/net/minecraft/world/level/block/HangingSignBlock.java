// Stand-in for Minecraft's HangingSignBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class HangingSignBlock extends net.minecraft.world.level.block.SignBlock {
    public HangingSignBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
