// Stand-in for Fabric's ClientLifecycleEvents: client start/stop events; each Event keeps its listeners and its invoker calls them all.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class ClientLifecycleEvents {
    public static final Event<ClientStarted> CLIENT_STARTED = EventFactory.createArrayBacked(ClientStarted.class, listeners -> (client) -> {
            for (ClientStarted listener : listeners) {
                listener.onClientStarted(client);
            }
        });

    public static final Event<ClientStopping> CLIENT_STOPPING = EventFactory.createArrayBacked(ClientStopping.class, listeners -> (client) -> {
            for (ClientStopping listener : listeners) {
                listener.onClientStopping(client);
            }
        });

    private ClientLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ClientStarted {
        void onClientStarted(net.minecraft.client.Minecraft client);
    }

    @FunctionalInterface
    public interface ClientStopping {
        void onClientStopping(net.minecraft.client.Minecraft client);
    }
}
