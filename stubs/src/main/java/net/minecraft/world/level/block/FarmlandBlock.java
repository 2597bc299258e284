// Stand-in for Minecraft's FarmlandBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class FarmlandBlock extends net.minecraft.world.level.block.Block {
    public FarmlandBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty MOISTURE = net.minecraft.world.level.block.state.properties.IntegerProperty.create("moisture", 0, 7);
}
