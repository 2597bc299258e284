/*
 * Replaces the window title with ApplicationBrand.title() by cancelling createTitle at its head,
 * so vanilla's title logic never runs.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.ApplicationBrand;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
abstract class ApplicationTitleMixin {
    @Inject(method = "createTitle", at = @At("HEAD"), cancellable = true)
    private void sanctuary$title(CallbackInfoReturnable<String> cir) {
        cir.setReturnValue(ApplicationBrand.title());
    }
}
