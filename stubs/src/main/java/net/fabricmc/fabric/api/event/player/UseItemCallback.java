// Stand-in for Fabric's UseItemCallback: a player uses an item; EVENT keeps its listeners and its invoker calls them all.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

@FunctionalInterface
public interface UseItemCallback {
    Event<UseItemCallback> EVENT = EventFactory.createArrayBacked(UseItemCallback.class, listeners -> (player, level, hand) -> {
        for (UseItemCallback listener : listeners) {
            net.minecraft.world.InteractionResult result = listener.interact(player, level, hand);
            if (!(result instanceof net.minecraft.world.InteractionResult.Pass)) {
                return result;
            }
        }
        return net.minecraft.world.InteractionResult.PASS;
    });

    net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.level.Level level, net.minecraft.world.InteractionHand hand);
}
