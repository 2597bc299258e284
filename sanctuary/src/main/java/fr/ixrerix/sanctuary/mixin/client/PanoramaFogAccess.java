/*
 * Reads FogRenderer's static fogEnabled flag. Mixin replaces the body, so the throw runs only if
 * the accessor is not applied.
 */
package fr.ixrerix.sanctuary.mixin.client;

import net.minecraft.client.renderer.fog.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FogRenderer.class)
public interface PanoramaFogAccess {
    @Accessor("fogEnabled")
    static boolean sanctuary$enabled() {
        throw new AssertionError();
    }
}
