/*
 * Replaces the sky's star angle, star vertex buffer and star index counts with values from
 * StarClient while StarClient.active() is true, and draws constellations after the stars. The
 * extractRenderState hook overrides the angle. The renderStars hooks swap only the values read
 * from starBuffer and starIndexCount, so the vanilla fields keep their own contents and vanilla
 * stars come back as soon as StarClient goes inactive. Closing the sky renderer releases both
 * StarClient and ConstellationRenderer.
 */
package fr.ixrerix.sanctuary.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;

import fr.ixrerix.sanctuary.client.ConstellationRenderer;
import fr.ixrerix.sanctuary.client.StarClient;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.state.level.SkyRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SkyRenderer.class)
abstract class StarSkyMixin {
  @Inject(method = "extractRenderState", at = @At("TAIL"))
  private void sanctuary$week(
      final ClientLevel level,
      final float partial,
      final Camera camera,
      final SkyRenderState state,
      final CallbackInfo ci) {
    if (StarClient.active()) {
      // Runs at TAIL, so this overwrites the angle vanilla has just put into the render state.
      state.starAngle = StarClient.angle();
    }
  }

  @ModifyExpressionValue(
      method = "renderStars",
      at = @At(
          value = "FIELD",
          target = "Lnet/minecraft/client/renderer/SkyRenderer;starBuffer:Lcom/mojang/renderpearl/api/buffers/GpuBuffer;"))
  private GpuBuffer sanctuary$vertices(final GpuBuffer original) {
    // Only the value read here changes; the starBuffer field itself is never written.
    return StarClient.active() ? StarClient.vertexBuffer(original) : original;
  }

  @ModifyExpressionValue(
      method = "renderStars",
      at = @At(
          value = "FIELD",
          target = "Lnet/minecraft/client/renderer/SkyRenderer;starIndexCount:I",
          ordinal = 0))
  private int sanctuary$indexCapacity(final int original) {
    // The first read of starIndexCount gets a floor of 6. For example, an index count of 0 yields
    // 6 here, while the second read below still yields 0.
    return StarClient.active() ? Math.max(6, StarClient.indexCount()) : original;
  }

  @ModifyExpressionValue(
      method = "renderStars",
      at = @At(
          value = "FIELD",
          target = "Lnet/minecraft/client/renderer/SkyRenderer;starIndexCount:I",
          ordinal = 1))
  private int sanctuary$indices(final int original) {
    // The second read gets the exact StarClient count, with no floor.
    return StarClient.active() ? StarClient.indexCount() : original;
  }

  @Inject(method = "renderStars", at = @At("TAIL"))
  private void sanctuary$constellations(
      final RenderPass pass, final float brightness, final PoseStack pose, final CallbackInfo ci) {
    // Unlike the hooks above, this call is not gated by StarClient.active(), so it runs on every
    // renderStars call.
    ConstellationRenderer.render(pass, brightness, pose);
  }

  @Inject(method = "close", at = @At("TAIL"))
  private void sanctuary$release(final CallbackInfo ci) {
    // Both are released at close, whether or not the stars were ever replaced.
    StarClient.release();
    ConstellationRenderer.release();
  }
}
