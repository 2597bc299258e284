/*
 * After WorldOptionsScreen updates a button, hides it for non-operators while progression is
 * active.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.ProgressionClient;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.WorldOptionsScreen;
import net.minecraft.client.server.IntegratedServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WorldOptionsScreen.class)
abstract class OperatorWorldOptionsMixin {
    @Inject(method = "updateButton", at = @At("TAIL"))
    private void sanctuary$hideOperatorControls(
            AbstractWidget widget,
            IntegratedServer server,
            Tooltip enabled,
            Tooltip enabledOnConfirmation,
            Tooltip disabled,
            CallbackInfo ci
    ) {
        // A null widget or inactive progression leaves vanilla's visible and active settings
        // untouched.
        if (widget != null && ProgressionClient.active()) {
            widget.visible = ProgressionClient.operator;
            // The AND means a hidden button is always inactive, while a visible one keeps the
            // active state vanilla gave it.
            widget.active &= widget.visible;
        }
    }
}
