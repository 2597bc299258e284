// Stand-in for Fabric's ClientTickEvents: client tick events; each Event keeps its listeners and its invoker calls them all.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class ClientTickEvents {
    public static final Event<StartTick> START_CLIENT_TICK = EventFactory.createArrayBacked(StartTick.class, listeners -> (client) -> {
            for (StartTick listener : listeners) {
                listener.onStartTick(client);
            }
        });

    public static final Event<EndTick> END_CLIENT_TICK = EventFactory.createArrayBacked(EndTick.class, listeners -> (client) -> {
            for (EndTick listener : listeners) {
                listener.onEndTick(client);
            }
        });

    private ClientTickEvents() {
    }

    @FunctionalInterface
    public interface StartTick {
        void onStartTick(net.minecraft.client.Minecraft client);
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(net.minecraft.client.Minecraft client);
    }
}
