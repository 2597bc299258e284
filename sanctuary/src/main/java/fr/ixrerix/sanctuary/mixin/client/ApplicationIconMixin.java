/*
 * Replaces the window icon list: whatever pack resources are given, getStandardIcons returns the
 * branded icon suppliers.
 */
package fr.ixrerix.sanctuary.mixin.client;

import com.mojang.blaze3d.platform.IconSet;

import fr.ixrerix.sanctuary.client.ApplicationBrand;

import java.io.InputStream;
import java.util.List;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.IoSupplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(IconSet.class)
abstract class ApplicationIconMixin {
    /**
     * Cancels at HEAD, so the window is given the branded icons instead of the vanilla set.
     */
    @Inject(method = "getStandardIcons", at = @At("HEAD"), cancellable = true)
    private void sanctuary$icons(PackResources resources, CallbackInfoReturnable<List<IoSupplier<InputStream>>> cir) {
        // setReturnValue on a cancellable callback also cancels, so the vanilla body and its
        // resources argument are skipped.
        cir.setReturnValue(ApplicationBrand.icons());
    }
}
