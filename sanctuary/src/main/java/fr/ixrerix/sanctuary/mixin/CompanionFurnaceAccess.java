/*
 * Exposes furnace block entity fields from outside the class. The cooking progress and remaining
 * fuel time can be read and written, and the total cook time can be read.
 */
package fr.ixrerix.sanctuary.mixin;

import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractFurnaceBlockEntity.class)
public interface CompanionFurnaceAccess
{
	@Accessor("cookingTimer")
	int sanctuary$cooking();

	@Accessor("cookingTimer")
	void sanctuary$cooking(int value);

	@Accessor("cookingTotalTime")
	int sanctuary$total();

	@Accessor("litTimeRemaining")
	int sanctuary$fuel();

	@Accessor("litTimeRemaining")
	void sanctuary$fuel(int value);
}
