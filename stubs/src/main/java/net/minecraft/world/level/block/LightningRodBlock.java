// Stand-in for Minecraft's LightningRodBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class LightningRodBlock extends net.minecraft.world.level.block.Block {
    public LightningRodBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
    /**
     * Empty here; Minecraft powers the rod and updates neighbours.
     */
    public void onLightningStrike(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {}
}
