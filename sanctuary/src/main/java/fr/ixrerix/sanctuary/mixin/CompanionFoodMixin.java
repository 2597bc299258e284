/*
 * Wraps food consumption so a companion passive can change how much saturation a server player
 * gains from a meal.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fr.ixrerix.sanctuary.companion.CompanionPassives;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(FoodProperties.class)
public abstract class CompanionFoodMixin
{
	@WrapMethod(method = "onConsume")
	private void sanctuary$food(final Level level, final LivingEntity user, final ItemStack stack, final Consumable consumable, final Operation<Void> original)
	{
		// Saturation is sampled before and after the original call, so only what this meal added
		// is handed to CompanionPassives.saturation.
		final float before = user instanceof ServerPlayer p ? p.getFoodData().getSaturationLevel() : 0F;
		original.call(level, user, stack, consumable);
		if (user instanceof ServerPlayer p)
		{
			final float after = p.getFoodData().getSaturationLevel();
			final var added = Math.max(0F, after - before);
			// The vanilla gain is swapped for the passive's value. With before 2, after 5 and a
			// passive returning 4.5, saturation ends at 5 + 4.5 - 3 = 6.5. A drop in saturation
			// counts as zero added.
			p.getFoodData().setSaturation(after + CompanionPassives.saturation(p, stack, added) - added);
		}
	}
}
