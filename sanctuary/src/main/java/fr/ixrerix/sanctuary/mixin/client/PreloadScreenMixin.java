/*
 * Replaces the whole frame of a generic message screen with a preload display whenever a preload
 * state is present. The display is a dark fill, a translated title, the loading glyphs, and a
 * translated line for the current phase. The hook runs at the start of the screen's combined
 * render step and then cancels it, so vanilla's screen content, tooltips and subtitles are
 * skipped. It stands aside while the intro spawn flash is active.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.IntroSpawnFlash;
import fr.ixrerix.sanctuary.client.LoadingGlyphs;
import fr.ixrerix.sanctuary.loading.PreloadProgress;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
abstract class PreloadScreenMixin {
    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("HEAD"), cancellable = true)
    private void sanctuary$preload(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float delta,
            CallbackInfo ci) {
        Screen screen = (Screen) (Object) this;
        PreloadProgress.State state = PreloadProgress.current();
        // Other screens, a missing preload state, or an active intro flash leave the normal
        // rendering untouched.
        if (!(screen instanceof GenericMessageScreen) || state == null || IntroSpawnFlash.active()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        graphics.fill(0, 0, screen.width, screen.height, 0xFF171717);
        graphics.centeredText(
                client.font,
                Component.translatable("sanctuary.preload.title"),
                screen.width / 2,
                screen.height / 2 - 30,
                0xFFFFFFFF);
        LoadingGlyphs.render(graphics, client.font, screen.width / 2, screen.height / 2 - 4);
        // The phase is appended to the translation key, so each phase value needs a matching key;
        // for example, phase "terrain" looks up sanctuary.preload.terrain.
        graphics.centeredText(
                client.font,
                Component.translatable("sanctuary.preload." + state.phase()),
                screen.width / 2,
                screen.height / 2 + 22,
                0xFFAAAAAA);
        // Cancelling after drawing skips the rest of the vanilla method, so nothing is drawn over
        // this display.
        ci.cancel();
    }
}
