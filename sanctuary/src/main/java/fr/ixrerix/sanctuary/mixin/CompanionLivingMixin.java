/*
 * Hooks living-entity movement, air, effect, healing, knockback and fall-damage logic so companion
 * rules can reshape what vanilla computes. Each hook hands the entity and the vanilla value to
 * CompanionMotionRules, CompanionPassives or CompanionEffects and uses what comes back. Swimming,
 * ice, air, effect duration and milk are gated to players or server players. Steering, healing,
 * knockback and fall damage pass through for every living entity.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.ixrerix.sanctuary.companion.CompanionEffects;
import fr.ixrerix.sanctuary.companion.CompanionMotionRules;
import fr.ixrerix.sanctuary.companion.CompanionPassives;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class CompanionLivingMixin
{
	@Inject(method = "travel", at = @At("HEAD"))
	private void sanctuary$steering(final Vec3 input, final CallbackInfo ci)
	{
		// Called at the start of every travel call with the raw input vector, before vanilla
		// applies any movement.
		CompanionMotionRules.steer((LivingEntity)(Object)this, input);
	}

	/**
	 * The speed handed to moveRelative in water is the swim speed the companion rule rescales.
	 */
	@WrapOperation(method = "travelInWater", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;moveRelative(FLnet/minecraft/world/phys/Vec3;)V"))
	private void sanctuary$swimming(final LivingEntity self, final float speed, final Vec3 input, final Operation<Void> original)
	{
		// Non-players keep the vanilla swim speed unchanged.
		original.call(self, self instanceof Player p ? CompanionMotionRules.swimming(p, speed) : speed, input);
	}

	/**
	 * The friction of the block underfoot, read once for both the push and the slowdown on ground.
	 */
	@WrapOperation(method = "travelInAir", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/Block;getFriction()F"))
	private float sanctuary$ice(final Block block, final Operation<Float> original)
	{
		final float friction = original.call(block);
		// The mixin instance is the travelling entity, not the block, which is why (Object)this is
		// the value tested for Player.
		return (Object)this instanceof Player p ? CompanionMotionRules.ice(p, friction) : friction;
	}

	@Inject(method = "decreaseAirSupply", at = @At("RETURN"), cancellable = true)
	private void sanctuary$airLoss(final int before, final CallbackInfoReturnable<Integer> cir)
	{
		// Runs after vanilla has lowered the air supply. airLoss receives both the value passed in
		// and vanilla's result, so the rule sees how much was lost this call.
		if ((Object)this instanceof ServerPlayer p)
			cir.setReturnValue(CompanionPassives.airLoss(p, before, cir.getReturnValue()));
	}

	@Inject(method = "increaseAirSupply", at = @At("RETURN"), cancellable = true)
	private void sanctuary$airGain(final int before, final CallbackInfoReturnable<Integer> cir)
	{
		// Same pattern as airLoss, applied after vanilla has raised the air supply.
		if ((Object)this instanceof ServerPlayer p)
			cir.setReturnValue(CompanionPassives.airGain(p, before, cir.getReturnValue()));
	}

	@ModifyVariable(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), argsOnly = true)
	private MobEffectInstance sanctuary$duration(final MobEffectInstance original)
	{
		// Only server players get their effect durations changed. Other entities receive the
		// instance as passed.
		if (!((Object)this instanceof ServerPlayer p))
			return original;
		final int duration = CompanionPassives.effectDuration(p, original);
		// When the passive leaves the duration as it is, the caller's own instance goes through
		// and no copy is made.
		if (duration == original.getDuration())
			return original;
		// A copy is changed rather than the argument, so the instance the caller passed in keeps
		// its duration. The accessor then writes the new duration into the copy.
		final MobEffectInstance copy = new MobEffectInstance(original);
		((CompanionEffectAccess)copy).sanctuary$duration(duration);
		return copy;
	}

	@Inject(method = "removeAllEffects", at = @At("HEAD"), cancellable = true)
	private void sanctuary$milk(final CallbackInfoReturnable<Boolean> cir)
	{
		// When preserveMilk holds, the vanilla clear never runs. Instead only effects outside the
		// BENEFICIAL category, harmful and neutral ones, are removed.
		if ((Object)this instanceof ServerPlayer p && CompanionPassives.preserveMilk(p))
		{
			boolean removed = false;
			// Loops over a snapshot because removeEffect changes the active-effect collection
			// during the loop.
			for (final var effect : List.copyOf(p.getActiveEffects()))
				if (effect.getEffect().value().getCategory() != MobEffectCategory.BENEFICIAL)
					removed |= p.removeEffect(effect.getEffect());
			// Reports true if at least one effect was removed, false if none were.
			cir.setReturnValue(removed);
		}
	}

	@ModifyVariable(method = "heal", at = @At("HEAD"), argsOnly = true)
	private float sanctuary$wound(final float value)
	{
		// Every living entity's heal amount passes through CompanionEffects.heal before vanilla
		// applies it.
		return CompanionEffects.heal((LivingEntity)(Object)this, value);
	}

	/**
	 * ordinal 0 selects the first double argument, the knockback strength, and leaves the x and z
	 * direction alone. Of the captured arguments, only source is passed on.
	 */
	@ModifyVariable(method = "knockback(DDDLnet/minecraft/world/damagesource/DamageSource;FZ)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
	private double sanctuary$knockback(final double value, final double power, final double x, final double z, final DamageSource source, final float damage, final boolean forced)
	{
		return CompanionPassives.knockback((LivingEntity)(Object)this, value, source);
	}

	@Inject(method = "calculateFallDamage", at = @At("RETURN"), cancellable = true)
	private void sanctuary$landing(final double distance, final float modifier, final CallbackInfoReturnable<Integer> cir)
	{
		// Every living entity's fall damage goes through CompanionEffects.fall after vanilla has
		// computed it.
		cir.setReturnValue(CompanionEffects.fall((LivingEntity)(Object)this, cir.getReturnValue()));
	}
}
