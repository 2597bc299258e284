// Stand-in for Minecraft's BlockModelSet: only what Sanctuary calls.
package net.minecraft.client.renderer.block;

public class BlockModelSet {
    public BlockModelSet(BlockStateModelSet models, java.util.Map<?, ?> overrides, net.minecraft.client.color.block.BlockColors colors) { }
    /** The model of a placed block state, ready to fill a render state. */
    public record Model(net.minecraft.world.level.block.state.BlockState block) { public void update(BlockModelRenderState state, net.minecraft.world.level.block.state.BlockState block, net.minecraft.client.renderer.block.model.BlockDisplayContext context, long seed) { if (!block.isAir()) state.set(); } }
    public Model get(net.minecraft.world.level.block.state.BlockState block) { return new Model(block); }
}
