/*
 * Stops the sky renderer from drawing the dark disc below the horizon in levels that SanctuarySky
 * reports as floating worlds, so the lower sky stays open.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.SanctuarySky;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SkyRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SkyRenderer.class)
public abstract class SanctuarySkyMixin {
    @Inject(method = "shouldRenderDarkDisc", at = @At("HEAD"), cancellable = true)
    private void sanctuary$openLowerSky(
            float viewYRot, ClientLevel level, CallbackInfoReturnable<Boolean> callback) {
        if (SanctuarySky.isFloatingWorld(level)) {
            // Other levels fall through to vanilla's own check.
            callback.setReturnValue(false);
        }
    }
}
