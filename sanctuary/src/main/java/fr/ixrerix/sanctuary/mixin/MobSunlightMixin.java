/*
 * Adjusts daylight burning for mobs. A familiar entity decides for itself whether it burns, which
 * replaces the tag test in aiStep. Any mob with something in its head slot skips burnUndead
 * entirely.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;
import fr.ixrerix.sanctuary.cosmetics.HeadEquipment;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class MobSunlightMixin {
    @ModifyExpressionValue(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Mob;is(Lnet/minecraft/tags/TagKey;)Z"))
    private boolean sanctuary$eggSunlight(boolean nativeType) {
        // The value replaced is the result of the Mob.is(tag) call inside aiStep: a FamiliarEntity
        // answers with burnsInDaylight(), and every other mob keeps the vanilla result.
        return (Object) this instanceof FamiliarEntity pet ? pet.burnsInDaylight() : nativeType;
    }

    @Inject(method = "burnUndead", at = @At("HEAD"), cancellable = true)
    private void sanctuary$hatShade(CallbackInfo callback) {
        // Cancelling at HEAD skips the whole burning step whenever HeadEquipment reports a
        // non-empty head item.
        if (!HeadEquipment.get((Mob) (Object) this).isEmpty()) callback.cancel();
    }
}
