/*
 * Lets FamiliarProjectiles intercept projectile impacts and target checks. On impact the service
 * may handle the hit itself, and during target selection it may veto an entity. In every other
 * case vanilla's behaviour runs unchanged.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.ixrerix.sanctuary.familiar.FamiliarProjectiles;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Projectile.class)
public abstract class FamiliarProjectileMixin {
    @WrapOperation(method = "hitTargetOrDeflectSelf",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/projectile/Projectile;onHit(Lnet/minecraft/world/phys/HitResult;)V"))
    private void sanctuary$familiarImpact(Projectile projectile, HitResult hit, Operation<Void> original) {
        // A true result means the impact was handled, so vanilla's onHit, and with it the
        // projectile's normal hit effects, is skipped.
        if (!FamiliarProjectiles.impact(projectile, hit)) original.call(projectile, hit);
    }
    @Inject(method = "canHitEntity", at = @At("HEAD"), cancellable = true)
    private void sanctuary$friendlyProjectile(Entity target, CallbackInfoReturnable<Boolean> result) {
        // The hook can only forbid a hit: a true answer falls through to vanilla's own rules, so
        // the service never makes an otherwise invalid target hittable.
        if (!FamiliarProjectiles.canHit((Projectile)(Object)this, target)) result.setReturnValue(false);
    }
}
