// Stand-in for Minecraft's DoublePlantBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class DoublePlantBlock extends net.minecraft.world.level.block.VegetationBlock {
    public DoublePlantBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
