/*
 * Lets the player toggle tracking of an advancement by right-clicking it on the advancements
 * screen, and draws a pin or unpin hint. A right press records the advancement under the cursor,
 * and more than 3 pixels of dragging cancels it. A release over the same trackable advancement
 * toggles tracking, plays a click and reports the release as handled. Each step finds the
 * advancement through sanctuary$hit, which maps screen coordinates into the selected tab's area
 * and asks each widget.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.NotificationClient;
import fr.ixrerix.sanctuary.client.ProgressionClient;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.advancements.AdvancementTab;
import net.minecraft.client.gui.screens.advancements.AdvancementWidget;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AdvancementsScreen.class)
public abstract class NotificationAdvancementsMixin {
    @Shadow private AdvancementTab selectedTab;
    @Shadow private int leftPos;
    @Shadow private int topPos;

    /**
     * Holds the advancement under the latest right press. It is cleared on release, on a drag past
     * the threshold, and on any press of another button.
     */
    @Unique private AdvancementHolder sanctuary$pressed;
    /**
     * Sum of absolute x and y drag deltas since the last press.
     */
    @Unique private double sanctuary$drag;

    @Unique private AdvancementHolder sanctuary$hit(double mouseX, double mouseY) {
        if (selectedTab == null) return null;
        // Shifts into a region that starts 9 right and 18 down from the screen origin and is 234
        // by 113. For example, leftPos 100 and mouseX 120 give x 11.
        int x = (int) mouseX - leftPos - 9;
        int y = (int) mouseY - topPos - 18;
        if (x < 0 || x >= 234 || y < 0 || y >= 113) return null;
        NotificationAdvancementTabAccess tab = (NotificationAdvancementTabAccess) selectedTab;
        for (AdvancementWidget w : tab.sanctuary$widgets().values()) {
            // Scroll offsets are floored to whole pixels for the integer hit test, and the first
            // matching widget in map order wins.
            if (w.isMouseOver((int) Math.floor(tab.sanctuary$scrollX()), (int) Math.floor(tab.sanctuary$scrollY()), x, y)) {
                return w.getAdvancement();
            }
        }
        return null;
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"))
    private void sanctuary$press(MouseButtonEvent e, boolean twice, CallbackInfoReturnable<Boolean> ci) {
        // Only button 1, the right button, records a target. Any other press clears it and resets
        // the drag total.
        sanctuary$pressed = e.button() == 1 ? sanctuary$hit(e.x(), e.y()) : null;
        sanctuary$drag = 0.0D;
    }

    @Inject(method = "mouseDragged", at = @At("HEAD"))
    private void sanctuary$drag(MouseButtonEvent e, double dx, double dy, CallbackInfoReturnable<Boolean> ci) {
        sanctuary$drag += Math.abs(dx) + Math.abs(dy);
        // For example, drags of 2 and then 2 total 4, which is above 3, so the press no longer
        // counts as a click.
        if (sanctuary$drag > 3.0D) sanctuary$pressed = null;
    }

    @Inject(method = "mouseReleased", at = @At("TAIL"), cancellable = true)
    private void sanctuary$follow(MouseButtonEvent e, CallbackInfoReturnable<Boolean> ci) {
        AdvancementHolder pressed = sanctuary$pressed;
        // Cleared before the checks so an old press cannot fire on a later release.
        sanctuary$pressed = null;
        // The same advancement must still be under the cursor at release, and it must be
        // trackable.
        if (e.button() != 1 || pressed == null || !pressed.equals(sanctuary$hit(e.x(), e.y())) || !NotificationClient.canTrack(pressed)) return;
        NotificationClient.toggleTracking(pressed);
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        // Set at TAIL, so vanilla's result is replaced with true.
        ci.setReturnValue(true);
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void sanctuary$hint(GuiGraphicsExtractor g, int x, int y, float delta, CallbackInfo ci) {
        if (!ProgressionClient.active()) return;
        AdvancementHolder h = sanctuary$hit(x, y);
        // The pointed-at advancement chooses the key: pinned gives the unpin hint, and anything
        // else, including empty space, gives the pin hint.
        String k = h != null && NotificationClient.isPinned(h.id()) ? "unpin_hint" : "pin_hint";
        Minecraft m = Minecraft.getInstance();
        Component text = NotificationClient.label(k);
        // Centred horizontally. The y position is 144 below topPos but capped at 45 above the
        // bottom, so guiHeight 240 and topPos 60 give min(204, 195), which is 195.
        g.text(m.font, text, (g.guiWidth() - m.font.width(text)) / 2, Math.min(topPos + 144, g.guiHeight() - 45), 0xFFE5E5E5, false);
    }
}
