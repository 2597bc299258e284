/*
 * Cancels the recipe book button setup on every recipe book screen, so the toggle button is never
 * created.
 */
package fr.ixrerix.sanctuary.mixin.client;

import net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractRecipeBookScreen.class)
public abstract class RecipeBookScreenMixin {
    @Inject(method = "initButton", at = @At("HEAD"), cancellable = true)
    private void sanctuary$noRecipeButton(CallbackInfo info) {
        // The cancel happens at the start, so none of the vanilla method runs.
        info.cancel();
    }
}
