/*
 * Blocks a mob from taking a new target while it carries the FEAR or DISTRACT companion effect.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.companion.CompanionEffects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class CompanionFearMixin
{
	@Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
	private void sanctuary$hesitate(final LivingEntity target, final CallbackInfo ci)
	{
		// A null target still goes through. An afraid or distracted mob can therefore drop its
		// target, but it cannot acquire one or switch to another.
		if (target != null && (CompanionEffects.has((Mob)(Object)this, CompanionEffects.Kind.FEAR) || CompanionEffects.has((Mob)(Object)this, CompanionEffects.Kind.DISTRACT)))
			ci.cancel();
	}
}
