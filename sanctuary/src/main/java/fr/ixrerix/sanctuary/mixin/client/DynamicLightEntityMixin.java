/*
 * Raises the light of rendered entities with the dynamic lights from DynamicLightClient.
 */
package fr.ixrerix.sanctuary.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import fr.ixrerix.sanctuary.client.DynamicLightClient;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Adds dynamic lights to the packed light coordinates of rendered entities. */
@Mixin(EntityRenderer.class)
abstract class DynamicLightEntityMixin {
    /**
     * Starts from vanilla's packed light and applies the level's dynamic light snapshot at the
     * entity's light probe position for this partial tick; entities outside a client level keep
     * the vanilla value.
     */
    @ModifyReturnValue(method = "getPackedLightCoords", at = @At("RETURN"))
    private int sanctuary$entity(int packed, Entity entity, float partialTick) {
        if (entity.level() instanceof ClientLevel level) {
            Vec3 pos = entity.getLightProbePosition(partialTick);
            return DynamicLightClient.snapshot(level).apply(packed, pos.x, pos.y, pos.z);
        }
        return packed;
    }
}
