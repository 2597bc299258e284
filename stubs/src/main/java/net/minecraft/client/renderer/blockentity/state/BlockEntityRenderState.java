// Stand-in for Minecraft's BlockEntityRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.blockentity.state;

public class BlockEntityRenderState {
    public net.minecraft.core.BlockPos blockPos = net.minecraft.core.BlockPos.ZERO;
    public net.minecraft.world.level.block.state.BlockState blockState;
    public int lightCoords;
}
