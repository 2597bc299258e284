/*
 * Gives HeadCosmeticClient.use the first chance at every item use the client starts.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.HeadCosmeticClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the head cosmetic interaction take over item use before vanilla handles it. */
@Mixin(Minecraft.class)
public abstract class HeadCosmeticUseMixin {
    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void sanctuary$hatInteraction(CallbackInfo callback) {
        // A true result cancels startUseItem entirely, so vanilla does nothing for this use press.
        if (HeadCosmeticClient.use()) {
            callback.cancel();
        }
    }
}
