/*
 * Adds companion behaviour to projectiles. Familiars can never be hit, and CompanionArrows is
 * handed the projectile when it is spawned and when it hits, without filtering here. Some player
 * archers also get tighter aim.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.companion.CompanionArrows;
import fr.ixrerix.sanctuary.companion.CompanionService;
import fr.ixrerix.sanctuary.companion.CompanionType;
import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Projectile.class)
public abstract class CompanionProjectileMixin
{
	@Inject(method = "canHitEntity", at = @At("HEAD"), cancellable = true)
	private void sanctuary$ignoreFamiliar(final Entity entity, final CallbackInfoReturnable<Boolean> ci)
	{
		// A FamiliarEntity is never a valid hit, whatever the projectile's owner, so projectiles
		// pass through it.
		if (entity instanceof FamiliarEntity)
			ci.setReturnValue(false);
	}

	@Inject(method = "applyOnProjectileSpawned", at = @At("TAIL"))
	private void sanctuary$fired(final ServerLevel level, final ItemStack stack, final CallbackInfo ci)
	{
		// Called at the end of applyOnProjectileSpawned, after vanilla's own handling of the
		// firing stack.
		CompanionArrows.fired((Projectile)(Object)this);
	}

	@ModifyVariable(method = "shoot", at = @At("HEAD"), argsOnly = true, ordinal = 1)
	private float sanctuary$accuracy(final float uncertainty)
	{
		final Projectile shot = (Projectile)(Object)this;
		// ordinal 1 picks shoot's second float, the inaccuracy. Only an arrow from a player whose
		// passive is the skeleton, guardian, pillager or stray qualifies, and only while that
		// player's squared horizontal speed is under 0.015 (about 0.12 blocks per tick). Such an
		// arrow spreads 15 percent less, so an inaccuracy of 1.0 becomes 0.85.
		return shot instanceof AbstractArrow && shot.getOwner() instanceof ServerPlayer p && CompanionService.passive(p) != null
			&& Set.of(CompanionType.SKELETON, CompanionType.GUARDIAN, CompanionType.PILLAGER, CompanionType.STRAY).contains(CompanionService.passive(p))
			&& p.getDeltaMovement().horizontalDistanceSqr() < 0.015D ? uncertainty * 0.85F : uncertainty;
	}

	@Inject(method = "onHit", at = @At("HEAD"))
	private void sanctuary$impact(final HitResult hit, final CallbackInfo ci)
	{
		// Called at the start of onHit for every hit result, before vanilla processes the impact.
		CompanionArrows.impact((Projectile)(Object)this, hit);
	}
}
