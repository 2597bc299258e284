/*
 * Skips a mob's whole server-side AI step whenever CarryService reports that mob as carried, so
 * none of the mob's own AI logic runs while it is being carried.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.cosmetics.CarryService;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class CarryMobMixin {
    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void sanctuary$rideCalmly(CallbackInfo ci) {
        if (CarryService.carried((Mob) (Object) this)) {
            ci.cancel();
        }
    }
}
