// Stand-in for Minecraft's PistonBaseBlock: only what Sanctuary calls.
package net.minecraft.world.level.block.piston;

public class PistonBaseBlock extends net.minecraft.world.level.block.Block {
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty EXTENDED = net.minecraft.world.level.block.state.properties.BooleanProperty.create("extended");

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING;

    public PistonBaseBlock(boolean sticky, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Not outside the level's height, nor unbreakable, nor with a block entity; then as the push reaction says. */
    public static boolean isPushable(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction, boolean allowDestroy, net.minecraft.core.Direction pistonFacing) {
        // Unlike the game, skips the world-border check and the refusal of extended pistons, and
        // tests EntityBlock rather than hasBlockEntity.
        if (pos.getY() < level.getMinY() || pos.getY() > level.getMaxY() || state.getDestroySpeed(level, pos) < 0.0F || state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock) return false;
        return switch (state.getPistonPushReaction()) {
            case BLOCK, IMMOVEABLE -> false;
            case POPPED -> allowDestroy;
            case PUSH_ONLY -> direction == pistonFacing;
            default -> true;
        };
    }
}
