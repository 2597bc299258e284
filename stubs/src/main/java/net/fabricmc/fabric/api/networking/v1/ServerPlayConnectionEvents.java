// Stand-in for Fabric's ServerPlayConnectionEvents: play connection events; each Event keeps its listeners and its invoker calls them all.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = EventFactory.createArrayBacked(Join.class, listeners -> (handler, sender, server) -> {
            for (Join listener : listeners) {
                listener.onPlayReady(handler, sender, server);
            }
        });

    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class, listeners -> (handler, server) -> {
            for (Disconnect listener : listeners) {
                listener.onPlayDisconnect(handler, server);
            }
        });

    private ServerPlayConnectionEvents() {
    }

    /**
     * Fabric also has an INIT event of this type; here the interface is declared without that
     * event.
     */
    @FunctionalInterface
    public interface Init {
        void onPlayInit(net.minecraft.server.network.ServerGamePacketListenerImpl handler, net.minecraft.server.MinecraftServer server);
    }

    @FunctionalInterface
    public interface Join {
        void onPlayReady(net.minecraft.server.network.ServerGamePacketListenerImpl handler, net.fabricmc.fabric.api.networking.v1.PacketSender sender, net.minecraft.server.MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(net.minecraft.server.network.ServerGamePacketListenerImpl handler, net.minecraft.server.MinecraftServer server);
    }
}
