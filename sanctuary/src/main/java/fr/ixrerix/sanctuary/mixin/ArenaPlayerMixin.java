/*
 * Applies the arena rules to server players, both for player-versus-player permission and for
 * incoming damage.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.arena.Arenas;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A non-null answer from playerEnemy overrides canHarmPlayer either way, and null keeps vanilla's
 * answer. For damage, only an explicit FALSE from damageAllowed cancels the hit.
 */
@Mixin(ServerPlayer.class) public abstract class ArenaPlayerMixin{ @Inject(method="canHarmPlayer",at=@At("HEAD"),cancellable=true) private void sanctuary$consent(Player other,CallbackInfoReturnable<Boolean> ci){java.lang.Boolean allowed=Arenas.playerEnemy((ServerPlayer)(Object)this,other);if(allowed!=null)ci.setReturnValue(allowed);} @Inject(method="hurtServer",at=@At("HEAD"),cancellable=true) private void sanctuary$boundary(ServerLevel l,DamageSource source,float amount,CallbackInfoReturnable<Boolean> ci){if(java.lang.Boolean.FALSE.equals(Arenas.damageAllowed((ServerPlayer)(Object)this,source)))ci.setReturnValue(false);}}
