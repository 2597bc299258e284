// Stand-in for Minecraft's DiodeBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class DiodeBlock extends net.minecraft.world.level.block.Block {
    public DiodeBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
