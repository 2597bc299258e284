/*
 * Lets animals stay nearer to a player who has the fox companion. It vetoes AvoidEntityGoal's
 * start while that player is still in the outer 15% of the avoidance radius. Only a true canUse
 * result is ever changed, and only to false.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.companion.CompanionService;
import fr.ixrerix.sanctuary.companion.CompanionType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.animal.Animal;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AvoidEntityGoal.class)
public abstract class CompanionAvoidMixin {

    @Shadow @Final
    protected PathfinderMob mob;
    @Shadow
    protected LivingEntity toAvoid;

    @Shadow @Final
    protected float maxDist;

    @Inject(method = "canUse", at = @At("RETURN"), cancellable = true)
    private void sanctuary$approach(CallbackInfoReturnable<Boolean> cir) {
        // Tamable animals are exempt only once tamed. For example, maxDist 8 gives a threshold of
        // 6.8 blocks, compared squared as 46.24. An animal then does not flee the player at 7
        // blocks (49), but still flees at 6 blocks (36).
        if (cir.getReturnValue() && mob instanceof Animal
                && (!(mob instanceof TamableAnimal tame) || !tame.isTame())
                && toAvoid instanceof ServerPlayer p
                && CompanionService.has(p, CompanionType.FOX)
                && mob.distanceToSqr(p) > Math.pow(maxDist * 0.85, 2)) {
            cir.setReturnValue(false);
        }
    }
}
