/*
 * Wraps actuallyHurt on living entities and players so companion passives and familiar techniques
 * can adjust incoming damage. It then measures the health plus absorption actually lost and passes
 * that to the arena, companion and familiar follow-ups.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fr.ixrerix.sanctuary.arena.Arenas;
import fr.ixrerix.sanctuary.companion.CompanionPassives;
import fr.ixrerix.sanctuary.familiar.FamiliarBattle;
import fr.ixrerix.sanctuary.familiar.FamiliarTechniques;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

@Mixin({LivingEntity.class, Player.class})
public abstract class CompanionDamageMixin {

    @WrapMethod(method = "actuallyHurt")
    private void sanctuary$damage(ServerLevel level, DamageSource source, float amount, Operation<Void> original) {
        LivingEntity target = (LivingEntity) (Object) this;
        float before = target.getHealth() + target.getAbsorptionAmount();
        // Companion passives adjust the amount first, then familiar techniques adjust that result,
        // and only then does vanilla apply it.
        original.call(level, source, FamiliarTechniques.incoming(target, source,
                CompanionPassives.incoming(target, source, amount)));
        // Loss includes absorption. Arenas are told of every hit, even one that removed nothing,
        // while the companion and familiar hooks need a positive loss.
        float lost = before - target.getHealth() - target.getAbsorptionAmount();
        Arenas.afterDamage(target, source, lost);
        if (lost > 0) {
            CompanionPassives.hurt(target, source, lost);
            FamiliarBattle.damageEvent(target, source, lost);
        }
    }
}
