/*
 * Lets a leash held by a player with the llama companion stretch two blocks further before it
 * snaps.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.companion.CompanionService;
import fr.ixrerix.sanctuary.companion.CompanionType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Leashable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Leashable.class)
public interface CompanionLeashMixin
{
	@Inject(method = "leashSnapDistance", at = @At("RETURN"), cancellable = true)
	private void sanctuary$caravan(final CallbackInfoReturnable<Double> cir)
	{
		// The two blocks are added to whatever the entity's own leashSnapDistance returned, so a
		// distance of 10 becomes 12. Leashes held by anything other than a server player keep the
		// returned value.
		if (((Leashable)this).getLeashHolder() instanceof ServerPlayer p && CompanionService.has(p, CompanionType.LLAMA))
			cir.setReturnValue(cir.getReturnValue() + 2D);
	}
}
