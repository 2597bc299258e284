// Stand-in for Fabric's ClientConfigurationNetworking: records the receivers; no server is connected, so nothing is sent.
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

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return false;
    }

    public static void send(CustomPacketPayload payload) {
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
