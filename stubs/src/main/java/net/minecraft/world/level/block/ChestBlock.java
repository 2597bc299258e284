// Stand-in for Minecraft's ChestBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class ChestBlock extends net.minecraft.world.level.block.Block {
    public ChestBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.ChestType> TYPE = net.minecraft.world.level.block.state.properties.EnumProperty.create("type", net.minecraft.world.level.block.state.properties.ChestType.class);
    public static net.minecraft.core.Direction getConnectedDirection(net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.core.Direction facing = state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING);
        return state.getValue(TYPE) == net.minecraft.world.level.block.state.properties.ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }
    /**
     * Unlike Minecraft, which joins both halves of a double chest and honours ignoreBlocked, this
     * returns only the entity at pos.
     */
    public static net.minecraft.world.Container getContainer(ChestBlock block, net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, boolean ignoreBlocked) {
        return level.getBlockEntity(pos) instanceof net.minecraft.world.Container container ? container : null;
    }
}
