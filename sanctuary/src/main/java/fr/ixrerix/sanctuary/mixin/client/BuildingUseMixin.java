/*
 * Cancels vanilla item use whenever building mode reports that it takes the use action.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.BuildingClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Building mode intercepts item use before vanilla handles it. */
@Mixin(Minecraft.class)
public abstract class BuildingUseMixin {
    /**
     * Injected at HEAD, so a cancel skips all of vanilla's use handling; CarryDropMixin also hooks
     * this same method.
     */
    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void sanctuary$groupPlacement(CallbackInfo ci) {
        if (BuildingClient.interceptsUse()) {
            ci.cancel();
        }
    }
}
