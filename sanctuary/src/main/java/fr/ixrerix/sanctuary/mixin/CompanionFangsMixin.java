/*
 * Stops evoker fangs tagged with the VISUAL_FANGS attachment from damaging anything, so they act
 * only as a visual effect.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.companion.CompanionProjectiles;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.EvokerFangs;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EvokerFangs.class)
public abstract class CompanionFangsMixin
{
	@Inject(method = "dealDamageTo", at = @At("HEAD"), cancellable = true)
	private void sanctuary$visual(final LivingEntity target, final CallbackInfo ci)
	{
		// Only an attached value of exactly true cancels. A missing attachment (null) or false
		// lets dealDamageTo run as normal.
		if (Boolean.TRUE.equals(((EvokerFangs)(Object)this).getAttached(CompanionProjectiles.VISUAL_FANGS)))
			ci.cancel();
	}
}
