package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.shader.Bloom;
import fr.ixrerix.sanctuary.client.shader.ColoredLights;
import fr.ixrerix.sanctuary.client.shader.EdgeHighlights;
import fr.ixrerix.sanctuary.client.shader.PixelShadows;
import fr.ixrerix.sanctuary.client.shader.ProceduralPbr;
import fr.ixrerix.sanctuary.client.shader.ScreenSpaceGI;
import fr.ixrerix.sanctuary.client.shader.Sunshafts;

import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the screen-space shader passes once the level is drawn and before the hand and 3D HUD, so
 * they read the level's own depth and colour and the vanilla_light post effect grades their result.
 */
@Mixin(GameRenderer.class)
abstract class ShaderPassesMixin {
    /**
     * Runs at the start of every render3dHud call, so each pass below runs once per call.
     */
    @Inject(method = "render3dHud", at = @At("HEAD"))
    private void sanctuary$passes(CallbackInfo ci) {
        // The level's projection; each pass multiplies it by the view rotation from the camera state.
        Matrix4f projection = ((GameRenderer) (Object) this).gameRenderState().levelRenderState.cameraRenderState.projectionMatrix;
        // Every pass gets the projection before any of them renders, so all passes of a frame
        // share one matrix.
        PixelShadows.captureProjection(projection);
        ProceduralPbr.captureProjection(projection);
        ColoredLights.captureProjection(projection);
        ScreenSpaceGI.captureProjection(projection);
        EdgeHighlights.captureProjection(projection);
        Bloom.captureProjection(projection);
        // The coloured light uniforms must be written before PBR binds their directions.
        ColoredLights.prepare();
        // Shadows first: PBR reads this frame's shadow map and Sunshafts needs its sun depth.
        PixelShadows.render();
        // Reordering these calls changes which pass sees which result; Bloom comes after all the
        // others.
        ProceduralPbr.render();
        ColoredLights.render();
        ScreenSpaceGI.render();
        EdgeHighlights.render();
        Sunshafts.render();
        Bloom.render();
    }
}
