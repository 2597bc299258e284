/*
 * Pushes the water fog further out while the camera entity is a player whose passive companion is
 * the squid.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.companion.CompanionLocalState;
import fr.ixrerix.sanctuary.companion.CompanionType;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.WaterFogEnvironment;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WaterFogEnvironment.class)
public abstract class CompanionWaterFogMixin {
    @Inject(method = "setupFog", at = @At("TAIL"))
    private void sanctuary$clearWater(
            FogData fog, Camera camera, ClientLevel level, float distance, DeltaTracker delta,
            CallbackInfo ci) {
        // Runs at TAIL, after vanilla has set the water fog distances, so it scales the final
        // values.
        if (camera.entity() instanceof Player player
                && CompanionLocalState.passive(player) == CompanionType.SQUID) {
            // Push the water fog further out, capped at the render distance.
            fog.environmentalEnd = Math.min(distance, fog.environmentalEnd * 1.15F);
            // Sky and cloud fog end at the same distance as the environmental fog. For example, an
            // environmentalEnd of 64 with a distance of 96 becomes 73.6, while with a distance of
            // 70 it is capped at 70.
            fog.skyEnd = fog.environmentalEnd;
            fog.cloudEnd = fog.environmentalEnd;
        }
    }
}
