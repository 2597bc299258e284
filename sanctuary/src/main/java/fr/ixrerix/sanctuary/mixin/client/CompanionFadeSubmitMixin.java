/*
 * Wraps every model submission so that the current fade value from FamiliarFade decides how the
 * model is drawn: hidden, translucent, or unchanged.
 */
package fr.ixrerix.sanctuary.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import fr.ixrerix.sanctuary.client.FamiliarFade;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.UvMapping;

import org.spongepowered.asm.mixin.Mixin;

/** Applies the current familiar fade to submitted models. */
@Mixin(SubmitNodeCollection.class)
public abstract class CompanionFadeSubmitMixin {
    @WrapMethod(method = "submitModel")
    private <S> void sanctuary$fade(
            Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay,
            int color, UvMapping uv, int outline, Operation<Void> original) {
        float alpha = FamiliarFade.current();
        // At zero or below, the model is not submitted at all, rather than drawn with zero alpha.
        if (alpha <= 0.0F) {
            return;
        }
        // Between 0 and 1, for example 0.5, the render type is swapped for a translucent one and
        // the colour is tinted with that alpha; at 1 or above the call passes through unchanged.
        if (alpha < 1.0F) {
            type = FamiliarFade.translucent(type);
            color = FamiliarFade.tint(color, alpha);
            // No outline while partially faded.
            outline = 0;
        }
        original.call(model, state, pose, type, light, overlay, color, uv, outline);
    }
}
