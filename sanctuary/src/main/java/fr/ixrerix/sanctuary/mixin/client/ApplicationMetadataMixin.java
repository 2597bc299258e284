/*
 * Rewrites the SDL application metadata that is set while the render backend initializes, so the
 * window reports the Sanctuary name, the ApplicationBrand version and its own identifier.
 */
package fr.ixrerix.sanctuary.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;

import fr.ixrerix.sanctuary.client.ApplicationBrand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(RenderSystem.class)
abstract class ApplicationMetadataMixin {
    @WrapOperation(
            method = "initBackendSystem",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/lwjgl/sdl/SDLInit;SDL_SetAppMetadataProperty(Ljava/lang/CharSequence;Ljava/lang/CharSequence;)Z"))
    private static boolean sanctuary$identity(
            CharSequence key, CharSequence value, Operation<Boolean> original) {
        // Only these three keys are replaced; any other key passes its original value through, and
        // the original SDL call always runs, so its boolean result is returned unchanged.
        String replacement = switch (key.toString()) {
            case "SDL.app.metadata.name" -> "Sanctuary";
            case "SDL.app.metadata.version" -> ApplicationBrand.VERSION;
            case "SDL.app.metadata.identifier" -> "net.sanctuary.minecraft";
            default -> value.toString();
        };
        return original.call(key, replacement);
    }
}
