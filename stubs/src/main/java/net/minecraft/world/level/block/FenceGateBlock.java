// Stand-in for Minecraft's FenceGateBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class FenceGateBlock extends net.minecraft.world.level.block.Block {
    public FenceGateBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Always false here; Minecraft's answer depends on the gate's facing.
     */
    public static boolean connectsToDirection(net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.Direction direction) {
        return false;
    }
}
