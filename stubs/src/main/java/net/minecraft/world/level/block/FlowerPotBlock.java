// Stand-in for Minecraft's FlowerPotBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class FlowerPotBlock extends net.minecraft.world.level.block.Block {
    public FlowerPotBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
