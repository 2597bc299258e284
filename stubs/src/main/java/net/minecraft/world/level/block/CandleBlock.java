// Stand-in for Minecraft's CandleBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class CandleBlock extends net.minecraft.world.level.block.Block {
    public CandleBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
    /**
     * Both are new property objects, not Minecraft's shared BlockStateProperties.LIT and CANDLES.
     */
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty LIT = net.minecraft.world.level.block.state.properties.BooleanProperty.create("lit");
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty CANDLES = net.minecraft.world.level.block.state.properties.IntegerProperty.create("candles", 1, 4);
}
