// Stand-in for Minecraft's StairBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class StairBlock extends net.minecraft.world.level.block.Block {
    /**
     * The base state is ignored here; Minecraft keeps it as the block the stair borrows behaviour
     * from.
     */
    public StairBlock(net.minecraft.world.level.block.state.BlockState base, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.Half> HALF = net.minecraft.world.level.block.state.properties.BlockStateProperties.HALF;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.StairsShape> SHAPE = net.minecraft.world.level.block.state.properties.EnumProperty.create("shape", net.minecraft.world.level.block.state.properties.StairsShape.class);

    public static boolean isStairs(net.minecraft.world.level.block.state.BlockState state) {
        return state.getBlock() instanceof StairBlock;
    }
}
