// Stand-in for Minecraft's MovingPistonBlock: only what Sanctuary calls.
package net.minecraft.world.level.block.piston;

public class MovingPistonBlock extends net.minecraft.world.level.block.Block {
    public MovingPistonBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING;

    public static net.minecraft.world.level.block.entity.BlockEntity newMovingBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.block.state.BlockState movedState, net.minecraft.core.Direction direction, boolean extending, boolean isSourcePiston) {
        return new net.minecraft.world.level.block.piston.PistonMovingBlockEntity(pos, state, movedState, direction, extending, isSourcePiston);
    }
}
