/*
 * Substitutes ZoomClient's field of view for the camera's computed one while zoom is active.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.ZoomClient;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Camera.class)
abstract class ZoomCameraMixin {
  @Inject(method = "calculateFov", at = @At("HEAD"), cancellable = true)
  private void sanctuary$zoom(final float partial, final CallbackInfoReturnable<Float> cir) {
    // Panoramic mode is excluded, so it keeps the vanilla field of view. Otherwise the hook
    // cancels at HEAD and the vanilla calculation never runs.
    if (!((Camera) (Object) this).isPanoramicMode() && ZoomClient.active()) {
      cir.setReturnValue(ZoomClient.fov());
    }
  }
}
