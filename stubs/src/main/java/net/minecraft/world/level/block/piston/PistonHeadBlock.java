// Stand-in for Minecraft's PistonHeadBlock: only what Sanctuary calls.
package net.minecraft.world.level.block.piston;

public class PistonHeadBlock extends net.minecraft.world.level.block.Block {
    public PistonHeadBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.PistonType> TYPE = net.minecraft.world.level.block.state.properties.EnumProperty.create("type", net.minecraft.world.level.block.state.properties.PistonType.class);
}
