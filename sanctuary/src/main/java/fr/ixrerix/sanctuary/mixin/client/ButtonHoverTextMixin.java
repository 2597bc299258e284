/*
 * Recolours the message of hovered, active buttons to yellow whenever it is read.
 */
package fr.ixrerix.sanctuary.mixin.client;

import java.util.function.UnaryOperator;

import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Shows the message of an active, hovered button in yellow. */
@Mixin(AbstractWidget.WithInactiveMessage.class)
abstract class ButtonHoverTextMixin {
    @Inject(method = "getMessage", at = @At("RETURN"), cancellable = true)
    private void sanctuary$yellow(CallbackInfoReturnable<Component> cir) {
        // The cast through Object is needed because the mixin class is not itself an
        // AbstractButton; other widgets, inactive buttons and unhovered buttons keep the vanilla
        // message.
        if ((Object) this instanceof AbstractButton button && button.active && button.isHovered()) {
            // copy() leaves the original component untouched, and 0xFFFF00 is pure yellow in RGB.
            cir.setReturnValue(cir.getReturnValue().copy()
                    .withStyle((UnaryOperator<Style>) s -> s.withColor(0xFFFF00)));
        }
    }
}
