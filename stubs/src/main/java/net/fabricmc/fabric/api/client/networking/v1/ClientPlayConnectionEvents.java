// Stand-in for Fabric's ClientPlayConnectionEvents: client play connection events; each Event keeps its listeners and its invoker calls them all.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = EventFactory.createArrayBacked(Join.class, listeners -> (handler, sender, client) -> {
            for (Join listener : listeners) {
                listener.onPlayReady(handler, sender, client);
            }
        });

    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class, listeners -> (handler, client) -> {
            for (Disconnect listener : listeners) {
                listener.onPlayDisconnect(handler, client);
            }
        });

    private ClientPlayConnectionEvents() {
    }

    /**
     * No INIT event is declared here to register an Init listener on, so none is ever called,
     * while Fabric's class has an INIT event of this type.
     */
    @FunctionalInterface
    public interface Init {
        void onPlayInit(net.minecraft.client.multiplayer.ClientPacketListener handler, net.minecraft.client.Minecraft client);
    }

    @FunctionalInterface
    public interface Join {
        void onPlayReady(net.minecraft.client.multiplayer.ClientPacketListener handler, net.fabricmc.fabric.api.networking.v1.PacketSender sender, net.minecraft.client.Minecraft client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(net.minecraft.client.multiplayer.ClientPacketListener handler, net.minecraft.client.Minecraft client);
    }
}
