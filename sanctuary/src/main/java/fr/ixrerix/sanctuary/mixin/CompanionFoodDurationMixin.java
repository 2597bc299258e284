/*
 * Shortens the time a player takes to eat food by ten percent. This applies when the passive
 * companion reported by CompanionLocalState is the axolotl, or the mooshroom when the item is
 * mushroom stew.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.companion.CompanionLocalState;
import fr.ixrerix.sanctuary.companion.CompanionType;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class CompanionFoodDurationMixin
{
	@Inject(method = "getUseDuration", at = @At("RETURN"), cancellable = true)
	private void sanctuary$food(final LivingEntity user, final CallbackInfoReturnable<Integer> cir)
	{
		if (user instanceof Player p && ((ItemStack)(Object)this).has(DataComponents.FOOD))
		{
			final CompanionType type = CompanionLocalState.passive(p);
			// The result is rounded up and kept at least 1. A 32-tick meal becomes ceil(28.8) =
			// 29, and a 1-tick use stays 1 instead of dropping to 0.
			if (type == CompanionType.AXOLOTL || (type == CompanionType.MOOSHROOM && ((ItemStack)(Object)this).is(Items.MUSHROOM_STEW)))
				cir.setReturnValue(Math.max(1, (int)Math.ceil(cir.getReturnValue() * 0.9D)));
		}
	}
}
