/*
 * Gives the level loading screen a plain look when its reason is OTHER. The background becomes a
 * flat dark fill, and the loading glyphs are drawn below the chunk progress area. Both hooks share
 * the same guard, so screens with any other reason, and every frame during the intro spawn flash,
 * keep vanilla drawing. The shadowed fields give read access to the screen's reason and its load
 * tracker.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.IntroSpawnFlash;
import fr.ixrerix.sanctuary.client.LoadingGlyphs;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.LevelLoadTracker;
import net.minecraft.server.level.progress.ChunkLoadStatusView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelLoadingScreen.class)
abstract class PreloadTerrainScreenMixin {
    @Shadow
    private LevelLoadingScreen.Reason reason;

    @Shadow
    private LevelLoadTracker loadTracker;

    @Inject(method = "extractBackground", at = @At("HEAD"), cancellable = true)
    private void sanctuary$plainPreparation(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float delta,
            CallbackInfo ci) {
        // Only the background step is cancelled here. The rest of the render state still runs, and
        // the tail hook below adds the glyphs to it.
        if (reason != LevelLoadingScreen.Reason.OTHER || IntroSpawnFlash.active()) {
            return;
        }
        Screen screen = (Screen) (Object) this;
        graphics.fill(0, 0, screen.width, screen.height, 0xFF171717);
        ci.cancel();
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void sanctuary$loadingGlyphs(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float delta,
            CallbackInfo ci) {
        if (reason != LevelLoadingScreen.Reason.OTHER || IntroSpawnFlash.active()) {
            return;
        }
        Screen screen = (Screen) (Object) this;
        ChunkLoadStatusView chunks = loadTracker.statusView();
        // The glyph row sits below a band twice the chunk radius tall, and a null status view
        // counts as zero; with radius 5 on a screen 240 high, y = 120 + 10 + 18 = 148.
        int diameter = chunks == null ? 0 : chunks.radius() * 2;
        int y = screen.height / 2 + diameter + 18;
        // The glyph row, about 9 pixels tall, is drawn only if it ends more than 8 pixels above
        // the bottom edge, so on short screens it is dropped rather than cut off.
        if (y + 9 < screen.height - 8) {
            LoadingGlyphs.render(graphics, Minecraft.getInstance().font, screen.width / 2, y);
        }
    }
}
