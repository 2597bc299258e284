/*
 * Shortens a zombified piglin's persistent anger when its current target is a server player who
 * has the zombified piglin companion.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.companion.CompanionService;
import fr.ixrerix.sanctuary.companion.CompanionType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.ZombifiedPiglin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ZombifiedPiglin.class)
public abstract class CompanionAngerMixin {

    @Inject(method = "startPersistentAngerTimer", at = @At("TAIL"))
    private void sanctuary$restraint(CallbackInfo ci) {
        ZombifiedPiglin pig = (ZombifiedPiglin) (Object) this;
        LivingEntity target = pig.getTarget();
        if (target instanceof ServerPlayer p && CompanionService.has(p, CompanionType.ZOMBIFIED_PIGLIN)) {
            // Recomputes the remaining anger from the end time vanilla just set, scaled to 80% and
            // rounded up. For example, 400 ticks left becomes 320, and 401 becomes 321 (from
            // 320.8).
            pig.setTimeToRemainAngry((long) Math.ceil(
                    (pig.getPersistentAngerEndTime() - pig.level().getGameTime()) * 0.8));
        }
    }
}
