// Stand-in for the host's BlockEntityRenderDispatcher: only what Sanctuary calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderDispatcher {
    /**
     * Always null here, unlike Minecraft, which returns the renderer registered for the block
     * entity's type.
     */
    public <E extends BlockEntity, S extends net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState> BlockEntityRenderer<E, S> getRenderer(E entity) { return null; }
    public <S extends net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState> void submit(S state, com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.SubmitNodeCollector collector, net.minecraft.client.renderer.state.level.CameraRenderState camera) { }
}
