// Stand-in for Fabric's ClientLevelEvents: client level change events; each Event keeps its listeners and its invoker calls them all.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class ClientLevelEvents {
    public static final Event<AfterClientLevelChange> AFTER_CLIENT_LEVEL_CHANGE = EventFactory.createArrayBacked(AfterClientLevelChange.class, listeners -> (client, level) -> {
            for (AfterClientLevelChange listener : listeners) {
                listener.afterLevelChange(client, level);
            }
        });

    private ClientLevelEvents() {
    }

    @FunctionalInterface
    public interface AfterClientLevelChange {
        void afterLevelChange(net.minecraft.client.Minecraft client, net.minecraft.client.multiplayer.ClientLevel level);
    }
}
