// Stand-in for Minecraft's SkullBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class SkullBlock extends net.minecraft.world.level.block.AbstractSkullBlock {
    public SkullBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty ROTATION = net.minecraft.world.level.block.state.properties.IntegerProperty.create("rotation", 0, 15);
}
