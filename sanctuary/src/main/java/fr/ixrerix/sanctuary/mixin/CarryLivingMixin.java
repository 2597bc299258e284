/*
 * Positions carried riders at a player's head and blocks damage between a carrier and the one it
 * carries.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.cosmetics.CarryService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class CarryLivingMixin {
  @Inject(method = "getPassengerRidingPosition", at = @At("HEAD"), cancellable = true)
  private void sanctuary$headPosition(Entity rider, CallbackInfoReturnable<Vec3> info) {
    if ((Object) this instanceof Player p && CarryService.carried(rider)) {
      // The seat is the head point from CarryService, shifted by the rider's attachment offset,
      // and it replaces the vanilla passenger position.
      info.setReturnValue(CarryService.head(p, rider).add(rider.getVehicleAttachmentPoint(p)));
    }
  }

  /** Pas de dégâts entre le porteur et son porté. */
  @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
  private void sanctuary$protectPair(ServerLevel level, DamageSource source, float damage,
      CallbackInfoReturnable<Boolean> info) {
    // The check uses the entity that caused the damage and compares it with this entity through
    // CarryService.pair.
    if (CarryService.pair((Entity) (Object) this, source.getEntity())) info.setReturnValue(false);
  }
}
