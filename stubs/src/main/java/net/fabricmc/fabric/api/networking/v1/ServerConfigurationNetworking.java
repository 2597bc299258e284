// Stand-in for Fabric's ServerConfigurationNetworking: only what Sanctuary calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class ServerConfigurationNetworking {
    private static final Map<CustomPacketPayload.Type<?>, ConfigurationPacketHandler<?>> RECEIVERS = new LinkedHashMap<>();

    private ServerConfigurationNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            ConfigurationPacketHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static synchronized Map<CustomPacketPayload.Type<?>, ConfigurationPacketHandler<?>> receivers() {
        return Map.copyOf(RECEIVERS);
    }

    /** Only the channels the connecting client declared can be sent to. */
    public static boolean canSend(ServerConfigurationPacketListenerImpl handler, CustomPacketPayload.Type<?> type) {
        return handler.channels.contains(type.id());
    }

    public static void send(ServerConfigurationPacketListenerImpl handler, CustomPacketPayload payload) {
        // Adds the payload to the handler's list instead of sending it to the client, which is
        // what Fabric does.
        handler.payloads.add(payload);
    }

    @FunctionalInterface
    public interface ConfigurationPacketHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerConfigurationPacketListenerImpl packetListener();
    }
}
