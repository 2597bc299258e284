/*
 * Restyles the hover name of item stacks that CompanionTooltips maps to a CompanionType, but only
 * while progression is active.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.CompanionTooltips;
import fr.ixrerix.sanctuary.client.ProgressionClient;
import fr.ixrerix.sanctuary.companion.CompanionType;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class CompanionEggNameMixin {
    /**
     * Works on the name vanilla has already styled: it is copied and given the colour from
     * CompanionTooltips, while stacks for which type returns null keep the vanilla name.
     */
    @Inject(method = "getStyledHoverName", at = @At("RETURN"), cancellable = true)
    private void sanctuary$familiarRarity(CallbackInfoReturnable<Component> cir) {
        if (!ProgressionClient.active()) {
            return;
        }
        CompanionType type = CompanionTooltips.type((ItemStack) (Object) this);
        if (type != null) {
            cir.setReturnValue(cir.getReturnValue().copy()
                    .withStyle(CompanionTooltips.color((ItemStack) (Object) this)));
        }
    }
}
