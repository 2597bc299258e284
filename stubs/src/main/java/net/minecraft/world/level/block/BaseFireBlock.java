// Stand-in for Minecraft's BaseFireBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class BaseFireBlock extends net.minecraft.world.level.block.Block {
    public BaseFireBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
    /**
     * Always plain fire here, where Minecraft picks soul fire above soul blocks.
     */
    public static net.minecraft.world.level.block.state.BlockState getState(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return Blocks.FIRE.defaultBlockState(); }
}
