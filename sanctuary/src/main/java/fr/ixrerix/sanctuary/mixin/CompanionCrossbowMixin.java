/*
 * Shortens crossbow charge time for players whose local companion passive is the pillager.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.companion.CompanionLocalState;
import fr.ixrerix.sanctuary.companion.CompanionType;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CrossbowItem.class)
public abstract class CompanionCrossbowMixin {

    @Inject(method = "getChargeDuration", at = @At("RETURN"), cancellable = true)
    private static void sanctuary$loading(ItemStack item, LivingEntity user, CallbackInfoReturnable<Integer> cir) {
        if (user instanceof Player p && CompanionLocalState.passive(p) == CompanionType.PILLAGER) {
            // Charge time becomes 90% of vanilla's duration, rounded up and never below one tick.
            // For example, 25 ticks becomes 23 (from 22.5), and 1 stays 1.
            cir.setReturnValue(Math.max(1, (int) Math.ceil(cir.getReturnValue() * 0.9)));
        }
    }
}
