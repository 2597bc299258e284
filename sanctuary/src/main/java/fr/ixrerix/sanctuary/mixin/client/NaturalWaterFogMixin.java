/*
 * Stretches or shrinks the underwater fog distances by a factor taken from the fog profile,
 * blended in by the effect strength, after the game has set them up.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.shader.NaturalWater;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.WaterFogEnvironment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WaterFogEnvironment.class)
abstract class NaturalWaterFogMixin {

    /**
     * TAIL lets the game fill in its own distances first, so the scale applies to its final
     * values.
     */
    @Inject(method = "setupFog", at = @At("TAIL"))
    private void sanctuary$fog(FogData data, Camera camera, ClientLevel level, float renderDistance,
        DeltaTracker timers, CallbackInfo ci) {
        // A strength of 0 leaves the fog as the game set it.
        float amount = NaturalWater.strength();
        if (amount == 0.0f) {
            return;
        }
        // Scale the whole fog ladder by one factor, blended in by the effect strength, so the surroundings,
        // sky and clouds change together.
        float scale = 1.0f + (NaturalWater.fogProfile().fog() - 1.0f) * amount;
        // Example: profile fog 0.5 and strength 0.4 give scale 1 + (−0.5 × 0.4) = 0.8, so every
        // distance drops to 80%.
        data.environmentalStart *= scale;
        data.environmentalEnd *= scale;
        data.skyEnd *= scale;
        data.cloudEnd *= scale;
    }
}
