// Stand-in for Minecraft's PowderSnowBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class PowderSnowBlock extends net.minecraft.world.level.block.Block {
    public PowderSnowBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
