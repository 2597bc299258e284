// Stand-in for Minecraft's SugarCaneBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class SugarCaneBlock extends net.minecraft.world.level.block.VegetationBlock {
    public SugarCaneBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
