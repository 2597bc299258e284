package fr.ixrerix.sanctuary.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.ixrerix.sanctuary.client.IntroClient;
import fr.ixrerix.sanctuary.client.IntroScreen;
import fr.ixrerix.sanctuary.client.IntroSpawnFlash;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Vanilla clears every sound when joining another level. During the arrival, every source except music is stopped
 * so the arrival music keeps playing.
 */
@Mixin(Minecraft.class)
abstract class IntroMusicMixin {
    @WrapOperation(method = "updateLevelInEngines(Lnet/minecraft/client/multiplayer/ClientLevel;Z)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/sounds/SoundManager;stop()V"))
    private void sanctuary$continueArrivalMusic(SoundManager sounds, Operation<Void> original,
                                                ClientLevel level, boolean resurrect) {
        // Consumes the hand-off only when a level is actually set; a null level never uses it.
        Minecraft client = (Minecraft) (Object) this;
        // The arrival music hand-off is consumed whenever a new level is set.
        boolean handoff = level != null && IntroClient.consumeArrivalMusic();
        // Vanilla stopping of every sound runs when leaving to no level or when no arrival state
        // applies: no hand-off, no spawn flash, no intro screen.
        if (level == null || !(handoff || IntroSpawnFlash.active()
            || client.gui.screen() instanceof IntroScreen)) {
            original.call(sounds);
            return;
        }

        // Stops each source separately so that MUSIC alone keeps playing through the level change.
        for (SoundSource source : SoundSource.values()) {
            if (source != SoundSource.MUSIC) {
                sounds.stop(null, source);
            }
        }
    }
}
