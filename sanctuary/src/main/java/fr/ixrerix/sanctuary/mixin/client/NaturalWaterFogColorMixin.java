/*
 * While the camera is under water and the effect is on, this pulls the fog colour computed by the
 * game toward a fixed water tint. The tint keeps its brightness, and how far it moves depends on
 * the effect strength and the fog profile's tint amount.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.shader.NaturalWater;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.world.level.material.FogType;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FogRenderer.class)
abstract class NaturalWaterFogColorMixin {

    @Inject(method = "computeFogColor", at = @At("RETURN"))
    private void sanctuary$waterColor(Camera camera, float timer, ClientLevel level,
        int renderDistance, float frameTime, Vector4f output, CallbackInfo ci) {
        // Runs only when the effect is on and the camera is actually in water, not in lava or
        // powder snow.
        if (NaturalWater.strength() == 0.0f || camera.getFluidInCamera() != FogType.WATER) {
            return;
        }
        // Example: strength 0.5 and profile tint 0.6 give amount 0.3, moving each channel 30% of
        // the way to its target.
        float amount = NaturalWater.strength() * NaturalWater.fogProfile().tint();
        if (amount == 0.0f) {
            return;
        }
        // Keep the fog colour's brightness; recolour only toward the natural water tint.
        float gray = Math.max(output.x, Math.max(output.y, output.z));
        // Each target is a fixed tint factor times the brightest channel. With output (0.2, 0.4,
        // 0.6), gray is 0.6, so brightness follows the original fog.
        output.x += (0.47058824f * gray - output.x) * amount;
        output.y += (0.5176471f * gray - output.y) * amount;
        output.z += (0.28235295f * gray - output.z) * amount;
    }
}
