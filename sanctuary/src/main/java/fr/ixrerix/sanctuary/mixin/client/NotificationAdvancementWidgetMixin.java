/*
 * After each advancement widget draws its render state, a "+" marker is drawn on widgets whose
 * advancement NotificationClient reports as pinned.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.NotificationClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.advancements.AdvancementWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AdvancementWidget.class)
public abstract class NotificationAdvancementWidgetMixin {
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void sanctuary$pinned(GuiGraphicsExtractor g, int x, int y, CallbackInfo ci) {
        AdvancementWidget w = (AdvancementWidget) (Object) this;
        if (NotificationClient.isPinned(w.getAdvancement().id())) {
            // Placed 23 right and 1 down from the widget's origin inside the tab origin x,y. The
            // alpha byte FF makes the colour opaque, and true turns on the text shadow.
            g.text(Minecraft.getInstance().font, "+", x + w.getX() + 23, y + w.getY() + 1, 0xFFFFDD66, true);
        }
    }
}
