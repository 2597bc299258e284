/*
 * Halves how visible a player is to mobs while the player lies on the ground in certain postures.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.progression.LyingService;
import fr.ixrerix.sanctuary.progression.ProgressEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LyingStealthMixin {
    // Halves mob visibility of a grounded player lying in posture 1 or 2.
    @Inject(method = "getVisibilityPercent", at = @At("RETURN"), cancellable = true)
    private void sanctuary$lowerProfile(ServerLevel level, Entity observer, CallbackInfoReturnable<Double> ci) {
        // Every condition must hold: the entity is a player, the observer is a Mob,
        // ProgressEffects.get returns non-null, the player is on the ground, lying is active, and
        // the posture is 1 or 2. Any other observer or state keeps vanilla's value.
        if (!((Object) this instanceof Player p) || !(observer instanceof Mob) || ProgressEffects.get(p) == null || !p.onGround() || !LyingService.active(p) || LyingService.posture(p) != 1 && LyingService.posture(p) != 2) return;
        // Applied to vanilla's result, so 0.8 becomes 0.4, and the halving stacks with vanilla's
        // own modifiers.
        ci.setReturnValue(ci.getReturnValue() * 0.5D);
    }
}
