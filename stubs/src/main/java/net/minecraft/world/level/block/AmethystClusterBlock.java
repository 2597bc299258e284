// Stand-in for Minecraft's AmethystClusterBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class AmethystClusterBlock extends net.minecraft.world.level.block.Block {
    public AmethystClusterBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * A new facing property, not Minecraft's shared BlockStateProperties.FACING object.
     */
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = net.minecraft.world.level.block.state.properties.EnumProperty.create("facing", net.minecraft.core.Direction.class);
}
