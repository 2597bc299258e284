// Stand-in for Minecraft's BlockEntityRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

public interface BlockEntityRenderer<T extends net.minecraft.world.level.block.entity.BlockEntity, S extends net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState> {
    S createRenderState();
    /**
     * Leaves lightCoords unset, unlike Minecraft, which computes the light.
     */
    default void extractRenderState(T entity, S state, float partialTick, Vec3 camera, net.minecraft.client.renderer.feature.ModelFeatureRenderer.CrumblingOverlay breakProgress) { state.blockPos = entity.getBlockPos(); state.blockState = entity.getBlockState(); }
    void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera);
}
