/*
 * Makes an enderman's look-for-player goal wait longer before turning eye contact into aggression
 * when the stared-at player has the enderman companion. Players the enderman was last hurt by, or
 * is already angry at, get no extra delay.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.companion.CompanionService;
import fr.ixrerix.sanctuary.companion.CompanionType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.world.entity.monster.Enderman$EndermanLookForPlayerGoal")
public abstract class CompanionEndermanMixin extends Goal
{
	@Shadow
	private Player pendingTarget;

	@Shadow
	private int aggroTime;

	@Shadow
	@Final
	private Enderman enderman;

	@Inject(method = "start", at = @At("TAIL"))
	private void sanctuary$eyeContact(final CallbackInfo ci)
	{
		// The goal's start has already set aggroTime when this runs at its tail. Adding
		// adjustedTickDelay(20) on top gives the player extra ticks before the goal acts on
		// pendingTarget.
		if (this.pendingTarget instanceof ServerPlayer s && CompanionService.has(s, CompanionType.ENDERMAN) && this.enderman.getLastHurtByMob() != s && !this.enderman.isAngryAt(s, s.level()))
			this.aggroTime += this.adjustedTickDelay(20);
	}
}
