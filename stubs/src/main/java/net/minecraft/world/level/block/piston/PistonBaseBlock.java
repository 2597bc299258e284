// Stand-in for Minecraft's PistonBaseBlock: only what Sanctuary calls.
package net.minecraft.world.level.block.piston;

public class PistonBaseBlock extends net.minecraft.world.level.block.Block {
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty EXTENDED = net.minecraft.world.level.block.state.properties.BooleanProperty.create("extended");

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING;

    public PistonBaseBlock(boolean sticky, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static boolean isPushable(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction, boolean allowDestroy, net.minecraft.core.Direction pistonFacing) {
        return false;
    }
}
