// Stand-in for Fabric's ServerLivingEntityEvents: damage and death events; each Event keeps its listeners and its invoker calls them all.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class ServerLivingEntityEvents {
    public static final Event<AllowDeath> ALLOW_DEATH = EventFactory.createArrayBacked(AllowDeath.class, listeners -> (entity, damageSource, damageAmount) -> {
            for (AllowDeath listener : listeners) {
                if (!listener.allowDeath(entity, damageSource, damageAmount)) {
                    return false;
                }
            }
            return true;
        });

    public static final Event<AfterDeath> AFTER_DEATH = EventFactory.createArrayBacked(AfterDeath.class, listeners -> (entity, damageSource) -> {
            for (AfterDeath listener : listeners) {
                listener.afterDeath(entity, damageSource);
            }
        });

    public static final Event<AfterDamage> AFTER_DAMAGE = EventFactory.createArrayBacked(AfterDamage.class, listeners -> (entity, source, baseDamageTaken, damageTaken, blocked) -> {
            for (AfterDamage listener : listeners) {
                listener.afterDamage(entity, source, baseDamageTaken, damageTaken, blocked);
            }
        });

    private ServerLivingEntityEvents() {
    }

    @FunctionalInterface
    public interface AllowDeath {
        boolean allowDeath(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.damagesource.DamageSource damageSource, float damageAmount);
    }

    @FunctionalInterface
    public interface AfterDeath {
        void afterDeath(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.damagesource.DamageSource damageSource);
    }

    @FunctionalInterface
    public interface AfterDamage {
        void afterDamage(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.damagesource.DamageSource source, float baseDamageTaken, float damageTaken, boolean blocked);
    }
}
