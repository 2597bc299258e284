/*
 * Adds one hook to the GUI's render state extraction that hands the client instance and the GUI's
 * graphics extractor to IntroSpawnFlash.extract.
 */
package fr.ixrerix.sanctuary.mixin.client;

import com.llamalad7.mixinextras.sugar.Local;

import fr.ixrerix.sanctuary.client.IntroSpawnFlash;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the arrival exposure at the end of the GUI's render state extraction. */
@Mixin(Gui.class)
abstract class IntroSpawnFlashMixin {
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void sanctuary$arrivalExposure(DeltaTracker deltaTracker, boolean renderLevel, boolean resourcesLoaded,
                                           CallbackInfo callback, @Local GuiGraphicsExtractor graphics) {
        IntroSpawnFlash.extract(Minecraft.getInstance(), graphics);
    }
}
