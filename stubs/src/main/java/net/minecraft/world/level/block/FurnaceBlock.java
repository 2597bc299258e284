// Stand-in for Minecraft's FurnaceBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class FurnaceBlock extends net.minecraft.world.level.block.AbstractFurnaceBlock {
    public FurnaceBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
