// Stand-in for Minecraft's ServerGamePacketListenerImpl: only what Sanctuary calls.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
    public net.minecraft.server.level.ServerPlayer player;

    public void send(net.minecraft.network.protocol.Packet<?> packet) {
    }

    public void disconnect(net.minecraft.network.chat.Component reason) {
    }
}
