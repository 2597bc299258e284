/*
 * Lets companion effects stop a server player's melee attack and records the tick of each attack
 * that goes ahead. It also lets companion passives adjust how fast the player breaks blocks.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.companion.CompanionEffects;
import fr.ixrerix.sanctuary.companion.CompanionPassives;
import fr.ixrerix.sanctuary.companion.CompanionService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class CompanionPlayerMixin
{
	@Inject(method = "attack", at = @At("HEAD"), cancellable = true)
	private void sanctuary$attack(final Entity target, final CallbackInfo ci)
	{
		if ((Object)this instanceof ServerPlayer p)
		{
			// A cancelled attack leaves lastAttack untouched, so only swings that go through are
			// stamped with the server tick count.
			if (CompanionEffects.stopsAttack(p))
				ci.cancel();
			else
				CompanionService.runtime(p).lastAttack = p.level().getServer().getTickCount();
		}
	}

	@Inject(method = "getDestroySpeed", at = @At("RETURN"), cancellable = true)
	private void sanctuary$mining(final BlockState state, final CallbackInfoReturnable<Float> cir)
	{
		// Players that are not server players keep the vanilla destroy speed. Only server players
		// go through CompanionPassives.mining.
		if ((Object)this instanceof ServerPlayer p)
			cir.setReturnValue(CompanionPassives.mining(p, state, cir.getReturnValue()));
	}
}
