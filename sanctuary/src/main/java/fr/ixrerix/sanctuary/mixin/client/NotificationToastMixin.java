/*
 * Clears NotificationObstacles.toasts at the start of each ToastManager extraction, so rectangles
 * recorded in earlier passes do not remain in the list.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.NotificationObstacles;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ToastManager.class)
public abstract class NotificationToastMixin {
    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void sanctuary$clear(GuiGraphicsExtractor g, CallbackInfo ci) {
        NotificationObstacles.toasts.clear();
    }
}
