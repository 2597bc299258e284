/*
 * At the end of each GameRenderer.update, adds VanillaLight's post effect to the requested post
 * effects while VanillaLight.active() is true.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.shader.VanillaLight;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
abstract class VanillaLightMixin {
  @Inject(method = "update", at = @At("TAIL"))
  private void sanctuary$grade(final DeltaTracker delta, final CallbackInfo ci) {
    if (VanillaLight.active()) {
      // The insert index is min(1, size): an empty list gets the effect at index 0, and a list of
      // three gets it at index 1, before the other two.
      final var effects = ((GameRenderer) (Object) this).getRequestedPostEffects();
      // Insert right after the first requested effect, if there is one.
      effects.add(Math.min(1, effects.size()), VanillaLight.EFFECT);
    }
  }
}
