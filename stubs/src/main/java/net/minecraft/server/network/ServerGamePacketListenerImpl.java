// Stand-in for Minecraft's ServerGamePacketListenerImpl: only what Sanctuary calls.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
    public net.minecraft.server.level.ServerPlayer player;
    /** The channels the client declared it can receive, and the payloads sent to it. */
    public final java.util.Set<net.minecraft.resources.Identifier> channels = new java.util.HashSet<>();
    public final java.util.List<net.minecraft.network.protocol.common.custom.CustomPacketPayload> payloads = new java.util.ArrayList<>();

    /**
     * Drops the packet; nothing reaches a client.
     */
    public void send(net.minecraft.network.protocol.Packet<?> packet) {
    }

    public void disconnect(net.minecraft.network.chat.Component reason) {
    }
}
