// Stand-in for Fabric's ClientConfigurationConnectionEvents: client configuration connection events; each Event keeps its listeners and its invoker calls them all.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class ClientConfigurationConnectionEvents {
    public static final Event<Init> INIT = EventFactory.createArrayBacked(Init.class, listeners -> (handler, client) -> {
            for (Init listener : listeners) {
                listener.onConfigurationInit(handler, client);
            }
        });

    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class, listeners -> (handler, client) -> {
            for (Disconnect listener : listeners) {
                listener.onConfigurationDisconnect(handler, client);
            }
        });

    private ClientConfigurationConnectionEvents() {
    }

    @FunctionalInterface
    public interface Init {
        void onConfigurationInit(net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl handler, net.minecraft.client.Minecraft client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onConfigurationDisconnect(net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl handler, net.minecraft.client.Minecraft client);
    }
}
