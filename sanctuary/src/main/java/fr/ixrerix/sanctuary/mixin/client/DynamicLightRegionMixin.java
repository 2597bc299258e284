/*
 * Stores a dynamic light snapshot in each render section region, taken from the region's client
 * level when it is constructed, and exposes that snapshot through DynamicLightRegion.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.DynamicLightClient;
import fr.ixrerix.sanctuary.client.DynamicLightRegion;
import fr.ixrerix.sanctuary.lighting.DynamicLightField;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Captures a dynamic light snapshot when the section region is created. */
@Mixin(RenderSectionRegion.class)
abstract class DynamicLightRegionMixin implements DynamicLightRegion {
    /**
     * Shadowed so the constructor hook can read the level that the region was built for.
     */
    @Shadow @Final private ClientLevel level;
    /**
     * Set only when the region is constructed; every later call to sanctuary$lightSnapshot returns
     * this same snapshot object.
     */
    @Unique private DynamicLightField.Snapshot sanctuary$lights;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void sanctuary$capture(CallbackInfo ci) {
        sanctuary$lights = DynamicLightClient.snapshot(level);
    }

    @Override
    public DynamicLightField.Snapshot sanctuary$lightSnapshot() {
        return sanctuary$lights;
    }
}
