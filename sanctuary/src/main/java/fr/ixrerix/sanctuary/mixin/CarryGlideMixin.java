/*
 * Hooks player air movement so CarryGlide can update and soften gravity while a player glides.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.cosmetics.CarryGlide;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class CarryGlideMixin {
  /**
   * Injected at both HEAD and TAIL, so CarryGlide.tick runs twice for each travelInAir call by a
   * player.
   */
  @Inject(method = "travelInAir", at = {@At("HEAD"), @At("TAIL")})
  private void sanctuary$glide(Vec3 input, CallbackInfo info) {
    if ((Object) this instanceof Player p) CarryGlide.tick(p);
  }

  @Inject(method = "getEffectiveGravity", at = @At("RETURN"), cancellable = true)
  private void sanctuary$glideGravity(CallbackInfoReturnable<Double> info) {
    // Gravity is capped at 0.01 while gliding. A vanilla value of 0.08 becomes 0.01, and a smaller
    // value is kept.
    if ((Object) this instanceof Player p && CarryGlide.active(p)) {
      info.setReturnValue(Math.min(info.getReturnValueD(), 0.01));
    }
  }
}
