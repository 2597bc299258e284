// Stand-in for Minecraft's CandleCakeBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class CandleCakeBlock extends net.minecraft.world.level.block.Block {
    public CandleCakeBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
    /**
     * Always the plain candle cake, ignoring the candle, where Minecraft matches the candle's
     * colour.
     */
    public static net.minecraft.world.level.block.state.BlockState byCandle(CandleBlock candle) { return Blocks.CANDLE_CAKE.defaultBlockState(); }
}
