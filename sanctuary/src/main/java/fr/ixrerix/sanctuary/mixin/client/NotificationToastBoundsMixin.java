/*
 * Adds the rectangle of each toast being drawn to NotificationObstacles.toasts at the start of its
 * extraction. The x position depends on visiblePortion, so a toast that is sliding in or out
 * records where it is now, and the y position comes from its first slot index.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.NotificationObstacles;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.gui.components.toasts.ToastManager$ToastInstance")
public abstract class NotificationToastBoundsMixin {
    @Shadow @Final private Toast toast;
    @Shadow @Final private int firstSlotIndex;
    @Shadow private float visiblePortion;
    @Shadow protected boolean hasFinishedRendering;

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void sanctuary$bounds(GuiGraphicsExtractor g, int screenWidth, CallbackInfo ci) {
        // Finished toasts and fully hidden ones (visiblePortion 0) add nothing.
        if (!hasFinishedRendering && visiblePortion > 0.0F) {
            NotificationObstacles.add(NotificationObstacles.toasts, g, toast.xPos(screenWidth, visiblePortion), toast.yPos(firstSlotIndex), toast.width(), toast.height());
        }
    }
}
