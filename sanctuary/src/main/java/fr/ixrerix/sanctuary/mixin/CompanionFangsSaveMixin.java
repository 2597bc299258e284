/*
 * Keeps evoker fangs that carry the VISUAL_FANGS attachment out of saved entity data, so these
 * visual-only fangs do not persist.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.companion.CompanionProjectiles;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.EvokerFangs;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class CompanionFangsSaveMixin
{
	@Inject(method = "shouldBeSaved", at = @At("HEAD"), cancellable = true)
	private void sanctuary$temporary(final CallbackInfoReturnable<Boolean> cir)
	{
		// The hook sits on Entity, so the instanceof check limits the forced false to tagged
		// fangs. Other entities keep the vanilla answer.
		if (((Object)this) instanceof EvokerFangs f && Boolean.TRUE.equals(f.getAttached(CompanionProjectiles.VISUAL_FANGS)))
			cir.setReturnValue(false);
	}
}
