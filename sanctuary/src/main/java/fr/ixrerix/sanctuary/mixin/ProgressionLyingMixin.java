/*
 * Hooks the start of the player's desired-pose lookup so LyingService is asked first; when it
 * reports the player inactive, the vanilla pose computation runs unchanged.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.progression.LyingService;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forces the swimming pose while {@link LyingService} reports the player as lying.
 */
@Mixin(Player.class)
public abstract class ProgressionLyingMixin {

    @Inject(method = "getDesiredPose", at = @At("HEAD"), cancellable = true)
    private void sanctuary$lyingPose(CallbackInfoReturnable<Pose> cir) {
        if (LyingService.active((Player) (Object) this)) {
            // Setting a return value on the cancellable callback ends the method here, so none of
            // the vanilla pose checks run.
            cir.setReturnValue(Pose.SWIMMING);
        }
    }
}
