/*
 * Forwards each stat award of a server player, with the awarded amount, to the tutorial service
 * after the game has recorded it.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.tutorial.TutorialService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports every stat increment of a server player to the tutorial (logs, planks, walking). */
@Mixin(ServerPlayer.class)
public abstract class TutorialStatMixin {
    /**
     * The descriptor selects the overload taking a Stat and an int. TAIL placement tells the
     * tutorial only once the vanilla body has run.
     */
    @Inject(method = "awardStat(Lnet/minecraft/stats/Stat;I)V", at = @At("TAIL"))
    private void sanctuary$tutorialStat(Stat<?> stat, int amount, CallbackInfo ci) {
        TutorialService.statChanged((ServerPlayer) (Object) this, stat, amount);
    }
}
