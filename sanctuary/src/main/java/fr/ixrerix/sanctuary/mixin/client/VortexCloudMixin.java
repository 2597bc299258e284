/*
 * Forwards the cloud renderer's lifecycle to VortexCloudRenderer: prepare, render, the
 * order-independent-transparency render, end of frame, and close. Each hook runs at TAIL, so
 * vanilla's own cloud work for that call is already done before VortexCloudRenderer acts.
 */
package fr.ixrerix.sanctuary.mixin.client;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import fr.ixrerix.sanctuary.client.VortexCloudRenderer;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CloudRenderer.class)
abstract class VortexCloudMixin {
  /**
   * The full descriptor selects this exact prepare overload. Every argument is forwarded except
   * height.
   */
  @Inject(method = "prepare(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V", at = @At("TAIL"))
  private void sanctuary$prepare(
      final int color,
      final CloudStatus status,
      final float height,
      final int range,
      final Vec3 camera,
      final long ticks,
      final float partial,
      final CallbackInfo ci) {
    VortexCloudRenderer.prepare(color, status, range, camera, ticks, partial);
  }

  @Inject(method = "render(Lnet/minecraft/client/CloudStatus;Lcom/mojang/renderpearl/api/commands/RenderPass;)V", at = @At("TAIL"))
  private void sanctuary$render(final CloudStatus status, final RenderPass pass, final CallbackInfo ci) {
    // Draws into the same render pass vanilla clouds have just used.
    VortexCloudRenderer.render(status, pass);
  }

  @Inject(method = "renderOit", at = @At("TAIL"))
  private void sanctuary$oit(
      final CloudStatus status,
      final OitStage stage,
      final GpuTextureView depth,
      final OitRenderPassProvider.Parameters parameters,
      final CallbackInfo ci) {
    // Receives the same OIT stage, depth view and parameters vanilla just used.
    VortexCloudRenderer.renderOit(status, stage, depth, parameters);
  }

  @Inject(method = "endFrame", at = @At("TAIL"))
  private void sanctuary$end(final CallbackInfo ci) {
    // Lets VortexCloudRenderer finish its per-frame work when vanilla's frame ends.
    VortexCloudRenderer.endFrame();
  }

  @Inject(method = "close", at = @At("TAIL"))
  private void sanctuary$close(final CallbackInfo ci) {
    // Tied to the cloud renderer's close, so VortexCloudRenderer's resources go away with it.
    VortexCloudRenderer.release();
  }
}
