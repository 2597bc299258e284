// Stand-in for Fabric's ServerPlayNetworking: records the receivers; sends only on channels the player's connection declared, and keeps what is sent there.
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();

    private ServerPlayNetworking() {
    }

    public static synchronized <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static synchronized Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> receivers() {
        return Map.copyOf(RECEIVERS);
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && player.connection.channels.contains(type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Adds the payload to the connection's list instead of sending it to the client as Fabric
        // does, and quietly skips a player with no connection.
        if (player.connection != null) player.connection.payloads.add(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();

        PacketSender responseSender();
    }
}
