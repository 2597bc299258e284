/*
 * Keeps players seated on carry or familiar mounts, and stops attacks between carry partners, by
 * overriding two player methods at their start. CarryService and FamiliarEntity make the
 * decisions.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.cosmetics.CarryService;
import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class CarryPlayerMixin {

    @Inject(method = "wantsToStopRiding", at = @At("HEAD"), cancellable = true)
    private void sanctuary$releaseThenSneak(CallbackInfoReturnable<Boolean> ci) {
        Player p = (Player) (Object) this;
        // Either check can force false, but neither ever forces true, so vanilla's own dismount
        // answer stands unless a carry or familiar mount refuses it.
        if (CarryService.carried(p) && !CarryService.mayDismount(p)) ci.setReturnValue(false);
        if (p.getVehicle() instanceof FamiliarEntity pet && !pet.mayDismount()) ci.setReturnValue(false);
    }

    @Inject(method = "attack", at = @At("HEAD"), cancellable = true)
    private void sanctuary$noPassengerAttack(Entity target, CallbackInfo ci) {
        // When CarryService.pair matches this player with the target, the attack is cancelled
        // before any of it runs.
        if (CarryService.pair((Entity) (Object) this, target)) ci.cancel();
    }
}
