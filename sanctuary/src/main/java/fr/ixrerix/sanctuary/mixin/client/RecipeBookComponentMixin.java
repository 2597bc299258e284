/*
 * Keeps the recipe book closed at all times. Both visibility queries report false, every request
 * to show the book is turned into a request to hide it, and the ghost recipe overlay is never
 * drawn.
 */
package fr.ixrerix.sanctuary.mixin.client;

import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RecipeBookComponent.class)
public abstract class RecipeBookComponentMixin {
    @Inject(method = {"isVisible", "isVisibleAccordingToBookData"}, at = @At("HEAD"), cancellable = true)
    private void sanctuary$closedBook(CallbackInfoReturnable<Boolean> info) {
        // This is applied at the start of both methods, so their vanilla bodies never run.
        info.setReturnValue(false);
    }

    @ModifyVariable(method = "setVisible", at = @At("HEAD"), argsOnly = true)
    private boolean sanctuary$keepClosed(boolean open) {
        // The argument is rewritten before the method body runs, so callers passing true still
        // close the book.
        return false;
    }

    @Inject(method = "extractGhostRecipe", at = @At("HEAD"), cancellable = true)
    private void sanctuary$noRecipeGhost(CallbackInfo info) {
        info.cancel();
    }
}
