package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.realtime.RealtimeService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.SleepStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sleeping stays possible but never skips the night while real time drives the
 * level, and the level does not report that nights can be slept through.
 */
@Mixin(ServerLevel.class)
public abstract class RealtimeSleepMixin {

    /**
     * Only the sleep-count check is redirected; players can still lie in beds.
     */
    @Redirect(
            method = "tick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/players/SleepStatus;areEnoughSleeping(I)Z")
    )
    private boolean sanctuary$keepNight(SleepStatus status, int percentage) {
        // Short-circuits before asking the sleep status, so with real time active enough sleepers
        // never skip the night.
        return !RealtimeService.active((ServerLevel) (Object) this) && status.areEnoughSleeping(percentage);
    }

    /**
     * Reporting false also keeps vanilla from announcing that the night can be skipped.
     */
    @Inject(method = "canSleepThroughNights", at = @At("HEAD"), cancellable = true)
    private void sanctuary$noSkipAnnouncement(CallbackInfoReturnable<Boolean> cir) {
        if (RealtimeService.active((ServerLevel) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
