// Stand-in for Minecraft's BlockModelResolver: only what Sanctuary calls.
package net.minecraft.client.renderer.block;

public class BlockModelResolver {
    public void update(BlockModelRenderState state, net.minecraft.world.level.block.state.BlockState block, net.minecraft.client.renderer.block.model.BlockDisplayContext context) { if (!block.isAir()) state.set(); }
}
