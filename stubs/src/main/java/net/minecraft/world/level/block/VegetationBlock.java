// Stand-in for Minecraft's VegetationBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class VegetationBlock extends net.minecraft.world.level.block.Block {
    public VegetationBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
