// Stand-in for Fabric's ClientConfigurationNetworking: records the receivers and what the client sends (a type the mod registered serverbound can be sent).
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientConfigurationNetworking {
    private static final Map<CustomPacketPayload.Type<?>, ConfigurationPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();

    private ClientConfigurationNetworking() {
    }

    public static synchronized <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, ConfigurationPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static synchronized Map<CustomPacketPayload.Type<?>, ConfigurationPayloadHandler<?>> receivers() {
        return Map.copyOf(RECEIVERS);
    }

    /** Every payload the client sent, in order. */
    public static final java.util.List<CustomPacketPayload> SENT = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry.serverboundConfiguration().contains(type);
    }

    /**
     * This stub only appends the payload to SENT, with no canSend check and no connection, while
     * Fabric's send hands the payload to the current server connection.
     */
    public static void send(CustomPacketPayload payload) {
        SENT.add(payload);
    }

    @FunctionalInterface
    public interface ConfigurationPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        PacketSender responseSender();
    }
}
