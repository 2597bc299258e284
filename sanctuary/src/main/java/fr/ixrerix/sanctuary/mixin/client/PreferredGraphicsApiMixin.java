/*
 * Makes the "default" graphics setting behave as the Vulkan choice, and gives it a caption that
 * says so. All other settings keep their own backends and captions.
 */
package fr.ixrerix.sanctuary.mixin.client;

import com.mojang.renderpearl.api.device.GpuBackend;

import net.minecraft.client.PreferredGraphicsApi;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PreferredGraphicsApi.class)
abstract class PreferredGraphicsApiMixin {

    /**
     * For DEFAULT the method returns Vulkan's backend list right away, so the game's own ordering
     * is never used.
     */
    @Inject(method = "getBackendsToTry", at = @At("HEAD"), cancellable = true)
    private void sanctuary$vulkanDefault(CallbackInfoReturnable<GpuBackend[]> cir) {
        // The cast through Object is needed because the mixin class is not the target enum type in
        // the source.
        if ((Object) this == PreferredGraphicsApi.DEFAULT) {
            cir.setReturnValue(PreferredGraphicsApi.VULKAN.getBackendsToTry());
        }
    }

    /**
     * The caption is swapped only for DEFAULT so the menu matches the new behaviour.
     */
    @Inject(method = "caption", at = @At("HEAD"), cancellable = true)
    private void sanctuary$defaultCaption(CallbackInfoReturnable<Component> cir) {
        if ((Object) this == PreferredGraphicsApi.DEFAULT) {
            cir.setReturnValue(Component.translatable("sanctuary.graphics.default_vulkan"));
        }
    }
}
