package fr.ixrerix.sanctuary.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fr.ixrerix.sanctuary.client.CompanionClient;

import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.state.LightmapRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Raises the night vision intensity to the companion light boost while the lightmap renders. */
@Mixin(Lightmap.class)
public abstract class CompanionLightmapMixin {
    /** Forces a lightmap update whenever the boost changes. */
    @Unique private float sanctuary$previousBoost;

    /**
     * The boost only raises night vision intensity, never lowers it; a 0.3 vanilla value with a
     * 0.6 boost renders at 0.6.
     */
    @WrapMethod(method = "render")
    private void sanctuary$adaptation(LightmapRenderState state, Operation<Void> original) {
        float boost = CompanionClient.lightBoost();
        float before = state.nightVisionEffectIntensity;
        boolean update = state.needsUpdate;
        state.nightVisionEffectIntensity = Math.max(before, boost);
        // A changed boost forces a redraw even when vanilla saw no change, otherwise the cached
        // lightmap would keep the old brightness.
        state.needsUpdate |= sanctuary$previousBoost != boost;
        sanctuary$previousBoost = boost;
        try {
            original.call(state);
        } finally {
            // Restore the vanilla values after rendering.
            state.nightVisionEffectIntensity = before;
            // The original values are restored even if rendering throws, so vanilla state never
            // keeps the boosted intensity.
            state.needsUpdate = update;
        }
    }
}
