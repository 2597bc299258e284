// Stand-in for Fabric's AttackEntityCallback: a player attacks an entity; EVENT keeps its listeners and its invoker calls them all.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

@FunctionalInterface
public interface AttackEntityCallback {
    Event<AttackEntityCallback> EVENT = EventFactory.createArrayBacked(AttackEntityCallback.class, listeners -> (player, level, hand, entity, hitResult) -> {
        for (AttackEntityCallback listener : listeners) {
            net.minecraft.world.InteractionResult result = listener.interact(player, level, hand, entity, hitResult);
            if (!(result instanceof net.minecraft.world.InteractionResult.Pass)) {
                return result;
            }
        }
        return net.minecraft.world.InteractionResult.PASS;
    });

    net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.level.Level level, net.minecraft.world.InteractionHand hand, net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.EntityHitResult hitResult);
}
