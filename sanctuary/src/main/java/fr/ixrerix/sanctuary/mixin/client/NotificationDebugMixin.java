/*
 * Records the screen areas covered by the debug overlay in NotificationObstacles.debug, then
 * renders notifications. At the start of extractRenderState the list is cleared. Each text column
 * and the chart band are added as extractLines runs, full-screen and lightmap boxes are added on
 * return, and only then does NotificationClient.render run, so it sees every box recorded in this
 * pass.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.NotificationClient;
import fr.ixrerix.sanctuary.client.NotificationObstacles;
import fr.ixrerix.sanctuary.notifications.NotificationLayout;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DebugScreenOverlay.class)
public abstract class NotificationDebugMixin {
    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void sanctuary$begin(GuiGraphicsExtractor g, CallbackInfo ci) {
        NotificationObstacles.debug.clear();
    }

    @Inject(method = "extractLines", at = @At("HEAD"))
    private void sanctuary$column(GuiGraphicsExtractor g, List<String> lines, boolean left, int screenWidth, CallbackInfo ci) {
        Minecraft m = Minecraft.getInstance();
        int width = 0;
        int last = -1;
        // width is the widest non-empty line, and last is the index of the last non-empty line.
        // Trailing blanks add no height, but blanks in between do: lines "a", "", "bb", "" give
        // last 2 and a height of 27.
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i) != null && !lines.get(i).isEmpty()) {
                width = Math.max(width, m.font.width(lines.get(i)));
                last = i;
            }
        }
        // A right-hand column starts 3 pixels in from the right edge. Every column box is 2 wider
        // than its text and 9 pixels tall per line.
        if (last >= 0) NotificationObstacles.add(NotificationObstacles.debug, g, left ? 1.0F : screenWidth - 3 - width, 1.0F, width + 2, 9 * (last + 1));
        DebugScreenOverlay overlay = (DebugScreenOverlay) (Object) this;
        if (overlay.showFpsCharts() || overlay.showNetworkCharts()) {
            // m11 is the pose's y scale, so dividing guiHeight by it gives the bottom in the
            // overlay's own units. The 80-tall band spans the full width.
            float scale = g.pose().m11();
            NotificationObstacles.add(NotificationObstacles.debug, g, 0.0F, g.guiHeight() / scale - 80.0F, screenWidth, 80.0F);
        }
    }

    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void sanctuary$notifications(GuiGraphicsExtractor g, CallbackInfo ci) {
        DebugScreenOverlay overlay = (DebugScreenOverlay) (Object) this;
        // The profiler chart or server chunk view marks the whole screen as covered.
        if (overlay.showProfilerChart() || Minecraft.getInstance().debugEntries.isCurrentlyEnabled(DebugScreenEntries.VISUALIZE_CHUNKS_ON_SERVER)) {
            NotificationObstacles.debug.add(new NotificationLayout.Box(0, 0, g.guiWidth(), g.guiHeight()));
        }
        if (overlay.showLightmapTexture()) {
            // The lightmap texture covers a 70 by 70 square in the bottom-right corner.
            NotificationObstacles.debug.add(new NotificationLayout.Box(g.guiWidth() - 70, g.guiHeight() - 70, 70, 70));
        }
        NotificationClient.render(g);
    }
}
