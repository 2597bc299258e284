/*
 * Wraps the background drawing of every screen so that container screens with an integrated
 * inventory have their background clipped around the inventory panel. The clip region is pushed
 * just before the background call and popped right after it, so it covers only that call. All
 * other screens draw their background as vanilla does.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.SanctuaryContainerBackgroundClip;
import fr.ixrerix.sanctuary.client.SanctuaryContainerScreenGeometry;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(Screen.class)
abstract class ScreenBackgroundMixin {
    @Redirect(
            method = "extractRenderStateWithTooltipAndSubtitles",
            at = @At(
                    value = "INVOKE",
                    target =
                            "Lnet/minecraft/client/gui/screens/Screen;extractBackground(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V"))
    private void sanctuary$clipContainerBackground(
            Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Screens with an integrated inventory get their background clipped around the panel.
        if (screen instanceof AbstractContainerScreen<?> containerScreen
                && screen instanceof SanctuaryContainerScreenGeometry geometry
                && geometry.sanctuary$hasIntegratedInventory()) {
            AbstractContainerScreenAccessor accessor =
                    (AbstractContainerScreenAccessor) containerScreen;
            // The panel's screen position is the container's left and top plus the panel offset;
            // with leftPos 100 and panelLeft 20, the region spans x from 120 to 296, a width of
            // 176.
            int left = accessor.sanctuary$getLeftPos() + geometry.sanctuary$panelLeft();
            SanctuaryContainerBackgroundClip.push(
                    left,
                    accessor.sanctuary$getTopPos() + geometry.sanctuary$panelTop(),
                    left + 176);
            // The finally block pops the clip even if drawing throws, so a failed frame cannot
            // leave the clip in place for later drawing.
            try {
                screen.extractBackground(graphics, mouseX, mouseY, delta);
            } finally {
                SanctuaryContainerBackgroundClip.pop();
            }
            // Returning here stops the background from being drawn a second time below.
            return;
        }
        screen.extractBackground(graphics, mouseX, mouseY, delta);
    }
}
