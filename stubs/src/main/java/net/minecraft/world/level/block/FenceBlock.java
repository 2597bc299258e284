// Stand-in for Minecraft's FenceBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class FenceBlock extends net.minecraft.world.level.block.Block {
    public FenceBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Fences join sturdy faces and other fences. */
    public boolean connectsTo(net.minecraft.world.level.block.state.BlockState state, boolean faceSturdy, net.minecraft.core.Direction direction) {
        // Minecraft also joins fence gates and keeps wooden and nether fences apart.
        return faceSturdy || state.getBlock() instanceof FenceBlock;
    }
}
