/*
 * On return from getTooltipImage, passes each item stack's tooltip image through
 * FoodDetailsTooltip.append so food icons can be combined with whatever vanilla produced.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.FoodDetailsTooltip;

import java.util.Optional;

import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds the food icons to an item's tooltip image. */
@Mixin(ItemStack.class)
abstract class FoodDetailsTooltipMixin {
    @Inject(method = "getTooltipImage", at = @At("RETURN"), cancellable = true)
    private void sanctuary$foodIcons(CallbackInfoReturnable<Optional<TooltipComponent>> callback) {
        // The vanilla Optional, which may be empty, goes to append, and append's result replaces
        // the return value unconditionally.
        callback.setReturnValue(FoodDetailsTooltip.append((ItemStack) (Object) this, callback.getReturnValue()));
    }
}
