// Stand-in for Minecraft's StainedGlassBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class StainedGlassBlock extends net.minecraft.world.level.block.Block {
    public StainedGlassBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
