// Stand-in for Fabric's AttackBlockCallback: a player attacks a block; EVENT keeps its listeners and its invoker calls them all.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

@FunctionalInterface
public interface AttackBlockCallback {
    Event<AttackBlockCallback> EVENT = EventFactory.createArrayBacked(AttackBlockCallback.class, listeners -> (player, level, hand, pos, direction) -> {
        for (AttackBlockCallback listener : listeners) {
            net.minecraft.world.InteractionResult result = listener.interact(player, level, hand, pos, direction);
            if (!(result instanceof net.minecraft.world.InteractionResult.Pass)) {
                return result;
            }
        }
        return net.minecraft.world.InteractionResult.PASS;
    });

    net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.level.Level level, net.minecraft.world.InteractionHand hand, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction);
}
