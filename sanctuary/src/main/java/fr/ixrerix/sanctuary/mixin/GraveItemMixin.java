/*
 * Makes dropped grave items last: each tick they get an unlimited lifetime and are held above the
 * world floor, and they take no damage and ignore fire.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.grave.GraveService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemEntity.class)
abstract class GraveItemMixin {
    @Inject(method = "tick", at = @At("HEAD"))
    private void sanctuary$preserve(CallbackInfo ci) {
        ItemEntity e = (ItemEntity) (Object) this;
        if (!GraveService.isGrave(e.getItem())) return;
        // Applied again on every tick, so the item never despawns from age.
        e.setUnlimitedLifetime();
        // Below minY + 4 the item is lifted to exactly that height, then frozen with gravity off
        // and zero motion. In a level whose minY is -64, it rests at Y = -60.
        if (e.getY() < e.level().getMinY() + 4) {
            e.setPos(e.getX(), e.level().getMinY() + 4, e.getZ());
            e.setNoGravity(true);
            e.setDeltaMovement(0, 0, 0);
        }
    }

    /**
     * Returning false cancels every hurt, so no damage source can remove a grave item.
     */
    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void sanctuary$protected(ServerLevel l, DamageSource s, float amount, CallbackInfoReturnable<Boolean> ci) {
        if (GraveService.isGrave(((ItemEntity) (Object) this).getItem())) ci.setReturnValue(false);
    }

    /**
     * Fire and lava do not burn a grave item either.
     */
    @Inject(method = "fireImmune", at = @At("HEAD"), cancellable = true)
    private void sanctuary$fireproof(CallbackInfoReturnable<Boolean> ci) {
        if (GraveService.isGrave(((ItemEntity) (Object) this).getItem())) ci.setReturnValue(true);
    }
}
