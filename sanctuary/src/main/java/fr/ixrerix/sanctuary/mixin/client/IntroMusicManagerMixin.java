/*
 * Skips the music manager's tick on each frame where the current screen is an IntroScreen still
 * waiting for its music, so vanilla cannot start a track during that wait.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.IntroScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.MusicManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Holds the music manager back while the intro screen is waiting for its music. */
@Mixin(MusicManager.class)
abstract class IntroMusicManagerMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void sanctuary$waitForPortal(CallbackInfo callback) {
        // Any other screen, or an intro that no longer waits, lets tick run normally.
        if (Minecraft.getInstance().gui.screen() instanceof IntroScreen intro && intro.waitingForMusic()) {
            callback.cancel();
        }
    }
}
