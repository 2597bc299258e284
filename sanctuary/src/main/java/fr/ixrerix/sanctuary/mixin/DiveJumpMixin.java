/*
 * Reports each ground jump of a server player to DiveService.jumped, at the start of the jump
 * before vanilla applies its velocity. Client-side players and non-player mobs are ignored, so
 * only server players reach the service.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.progression.DiveService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tells the dive service when a server player jumps from the ground. */
@Mixin(LivingEntity.class)
public abstract class DiveJumpMixin {
    @Inject(method = "jumpFromGround", at = @At("HEAD"))
    private void sanctuary$rememberSprintJump(CallbackInfo ci) {
        if ((Object)this instanceof ServerPlayer p) DiveService.jumped(p);
    }
}
