/*
 * Lets the arena rules veto damage to any living entity before vanilla damage handling starts.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.arena.Arenas;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Only an explicit FALSE from damageAllowed cancels, and the hit then reports no damage. A null or
 * TRUE answer leaves vanilla hurtServer to decide.
 */
@Mixin(LivingEntity.class) public abstract class ArenaLivingMixin{ @Inject(method="hurtServer",at=@At("HEAD"),cancellable=true) private void sanctuary$boundary(ServerLevel l,DamageSource source,float amount,CallbackInfoReturnable<Boolean> ci){if(java.lang.Boolean.FALSE.equals(Arenas.damageAllowed((LivingEntity)(Object)this,source)))ci.setReturnValue(false);}}
