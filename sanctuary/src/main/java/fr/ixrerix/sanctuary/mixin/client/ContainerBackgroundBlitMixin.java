/*
 * Intercepts one textured blit overload on the GUI graphics object and lets the background clip
 * helper decide whether to draw the texture itself. When the helper reports that it drew, the
 * vanilla blit is cancelled; otherwise the call proceeds unchanged.
 */
package fr.ixrerix.sanctuary.mixin.client;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import fr.ixrerix.sanctuary.client.SanctuaryContainerBackgroundClip;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Container background textures blitted while ScreenBackgroundMixin holds a clip are drawn as
 * slices around the integrated inventory panel instead.
 */
@Mixin(GuiGraphicsExtractor.class)
abstract class ContainerBackgroundBlitMixin {
    @Inject(method = "blit(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIFFIIII)V",
            at = @At("HEAD"), cancellable = true)
    private void sanctuary$clipBackground(RenderPipeline pipeline, Identifier sprite, int x, int y, float u, float v,
            int width, int height, int textureWidth, int textureHeight, CallbackInfo ci) {
        // Every blit argument is passed through as given, so the helper draws from the same
        // position and texture coordinates.
        if (SanctuaryContainerBackgroundClip.drawClipped((GuiGraphicsExtractor) (Object) this, pipeline, sprite,
                x, y, u, v, width, height, textureWidth, textureHeight)) {
            // Cancelling stops the texture from also being drawn whole after the helper's own
            // drawing.
            ci.cancel();
        }
    }
}
