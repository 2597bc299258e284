// Stand-in for Minecraft's WallBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class WallBlock extends net.minecraft.world.level.block.Block {
    public WallBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static final net.minecraft.world.level.block.state.properties.BooleanProperty UP = net.minecraft.world.level.block.state.properties.BooleanProperty.create("up");
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> NORTH = net.minecraft.world.level.block.state.properties.EnumProperty.create("north", net.minecraft.world.level.block.state.properties.WallSide.class);
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> EAST = net.minecraft.world.level.block.state.properties.EnumProperty.create("east", net.minecraft.world.level.block.state.properties.WallSide.class);
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> SOUTH = net.minecraft.world.level.block.state.properties.EnumProperty.create("south", net.minecraft.world.level.block.state.properties.WallSide.class);
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> WEST = net.minecraft.world.level.block.state.properties.EnumProperty.create("west", net.minecraft.world.level.block.state.properties.WallSide.class);
    public static final java.util.Map<net.minecraft.core.Direction, net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.WallSide>> PROPERTY_BY_DIRECTION = java.util.Map.of(
            net.minecraft.core.Direction.NORTH, NORTH, net.minecraft.core.Direction.EAST, EAST, net.minecraft.core.Direction.SOUTH, SOUTH, net.minecraft.core.Direction.WEST, WEST);
}
