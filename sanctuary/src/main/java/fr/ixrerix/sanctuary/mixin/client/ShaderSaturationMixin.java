/*
 * Feeds a saturation value into the post pass named sanctuary:vanilla_light/0. Before the pass's
 * frame work runs, the code creates a ring buffer on first use, rotates it, and writes
 * VanillaLight's saturation divided by 100. When the pass then binds a uniform named
 * SanctuarySaturation, the current buffer is bound in place of the value vanilla supplied. The
 * buffer belongs to this pass instance and is closed and cleared when the pass closes.
 */
package fr.ixrerix.sanctuary.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;

import fr.ixrerix.sanctuary.client.shader.VanillaLight;

import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PostPass.class)
public abstract class ShaderSaturationMixin {
    @Shadow
    @Final
    private String name;

    /**
     * This is null until the named pass first renders, and again after close; the binding hook
     * checks for null, so other passes are left untouched.
     */
    @Unique
    private MappableRingBuffer sanctuary$saturation;

    @Inject(method = "lambda$addToFrame$1", at = @At("HEAD"))
    private void sanctuary$prepareSaturation(CallbackInfo callback) {
        if (name.equals("sanctuary:vanilla_light/0")) {
            if (sanctuary$saturation == null) {
                sanctuary$saturation = new MappableRingBuffer(
                        () -> "Sanctuary saturation", 130, 16);
            }
            // Rotating first selects the next buffer in the ring for this frame's value.
            sanctuary$saturation.rotate();
            // Try-with-resources closes the mapped view as soon as the write is done.
            try (GpuBufferSlice.MappedView view =
                    sanctuary$saturation.currentBuffer().map(false, true)) {
                // The value is written as a std140 float, so a saturation of 150 is stored as 1.5.
                Std140Builder.intoBuffer(view.data())
                        .putFloat(VanillaLight.saturation() / 100.0F);
            }
        }
    }

    /**
     * With require = 2, loading fails unless at least two setUniform calls in the lambda are
     * wrapped.
     */
    @WrapOperation(
            method = "lambda$addToFrame$1",
            at = @At(
                    value = "INVOKE",
                    target =
                            "Lcom/mojang/renderpearl/api/commands/RenderPass;setUniform(Ljava/lang/String;Lcom/mojang/renderpearl/api/buffers/GpuBuffer;)V"),
            require = 2)
    private void sanctuary$saturation(
            RenderPass pass, String name, GpuBuffer value, Operation<Void> original) {
        // Only the named uniform is replaced; other uniforms, and passes without a buffer, bind
        // the value vanilla gave.
        if (sanctuary$saturation != null && name.equals("SanctuarySaturation")) {
            value = sanctuary$saturation.currentBuffer();
        }
        original.call(pass, name, value);
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void sanctuary$close(CallbackInfo callback) {
        if (sanctuary$saturation != null) {
            sanctuary$saturation.close();
            // Clearing the field lets a later frame create a fresh buffer instead of touching a
            // closed one.
            sanctuary$saturation = null;
        }
    }
}
