// Stand-in for Minecraft's SpeleothemBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class SpeleothemBlock extends net.minecraft.world.level.block.Block {
    public SpeleothemBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> TIP_DIRECTION = net.minecraft.world.level.block.state.properties.EnumProperty.create("vertical_direction", net.minecraft.core.Direction.class);

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.SpeleothemThickness> THICKNESS = net.minecraft.world.level.block.state.properties.EnumProperty.create("thickness", net.minecraft.world.level.block.state.properties.SpeleothemThickness.class);
}
