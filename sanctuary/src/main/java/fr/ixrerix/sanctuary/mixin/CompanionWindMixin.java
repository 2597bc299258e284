/*
 * Scales explosion knockback on a player hit by the blast of a wind charge that the same player
 * owns, when the Breeze companion is active. The wrap keeps whatever multiplier the explosion's
 * damage calculator returns and scales it afterwards, so the calculator's own rules still apply.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.ixrerix.sanctuary.companion.CompanionService;
import fr.ixrerix.sanctuary.companion.CompanionType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.WindCharge;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Breeze's fifteen percent knockback reduction from the player's own wind charges. */
@Mixin(ServerExplosion.class)
public abstract class CompanionWindMixin {
    /**
     * The explosion's source entity; for a wind charge blast it is the charge itself, whose owner
     * is compared with the hit player.
     */
    @Shadow @Final private Entity source;
    @WrapOperation(method = "hurtEntities",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/ExplosionDamageCalculator;getKnockbackMultiplier(Lnet/minecraft/world/entity/Entity;)F"))
    private float sanctuary$wind(ExplosionDamageCalculator calculator, Entity entity, Operation<Float> original) {
        float value = original.call(calculator, entity);
        // All four conditions must hold, e.g. a calculator value of 1.0 becomes 0.85, while a
        // charge owned by someone else leaves it unchanged.
        return entity instanceof ServerPlayer p && source instanceof WindCharge charge
                && charge.getOwner() == p && CompanionService.has(p, CompanionType.BREEZE) ? value * .85F : value;
    }
}
