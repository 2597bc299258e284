// Stand-in for Minecraft's CakeBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class CakeBlock extends net.minecraft.world.level.block.Block {
    public CakeBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
    /**
     * A new bites property, not Minecraft's shared BlockStateProperties.BITES object.
     */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty BITES = net.minecraft.world.level.block.state.properties.IntegerProperty.create("bites", 0, 6);
}
