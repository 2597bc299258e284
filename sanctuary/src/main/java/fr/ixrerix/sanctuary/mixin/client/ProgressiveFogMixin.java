/*
 * Pulls the fog start in to the camera after vanilla fog setup, while vanilla light is active, so
 * fog begins right at the viewer instead of partway out. It applies only in open air or
 * atmospheric fog. It also stands aside when the camera entity has blindness or darkness, leaving
 * those vanilla fog shapes alone. The returned FogData is changed in place.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.shader.VanillaLight;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FogRenderer.class)
public abstract class ProgressiveFogMixin {
    @Inject(method = "setupFog", at = @At("RETURN"))
    private void sanctuary$progressive(
            Camera camera,
            int renderDistance,
            DeltaTracker delta,
            float darkness,
            ClientLevel level,
            CallbackInfoReturnable<FogData> info) {
        if (!VanillaLight.active()) {
            return;
        }
        FogType medium = camera.getFluidInCamera();
        if (medium != FogType.NONE && medium != FogType.ATMOSPHERIC) {
            return;
        }
        if (camera.entity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS)
                        || living.hasEffect(MobEffects.DARKNESS))) {
            return;
        }

        FogData fog = info.getReturnValue();
        // Math.min keeps a start that is already negative, and a positive start such as 32 becomes
        // 0.
        fog.environmentalStart = Math.min(0.0F, fog.environmentalStart);
        // Render-distance fog also starts at zero, so both fog bands fade in from the camera.
        fog.renderDistanceStart = 0.0F;
    }
}
