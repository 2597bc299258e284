// Stand-in for Minecraft's GrowingPlantHeadBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class GrowingPlantHeadBlock extends net.minecraft.world.level.block.Block {
    public GrowingPlantHeadBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static final net.minecraft.world.level.block.state.properties.IntegerProperty AGE = net.minecraft.world.level.block.state.properties.IntegerProperty.create("age", 0, 25);
}
