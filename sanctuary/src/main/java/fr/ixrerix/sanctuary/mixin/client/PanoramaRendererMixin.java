/*
 * While PanoramaCapture.rendering() is true, cancels render3dHud at its start, so the 3D HUD is
 * not drawn during a capture.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.panorama.PanoramaCapture;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.profiling.Profiler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public class PanoramaRendererMixin {
    @Inject(method = "render3dHud", at = @At("HEAD"), cancellable = true)
    private void sanctuary$worldOnly(CallbackInfo ci) {
        if (PanoramaCapture.rendering()) {
            // One profiler section is popped before cancelling, because the rest of the method
            // body, including its own profiler calls, is skipped.
            Profiler.get().pop();
            ci.cancel();
        }
    }
}
