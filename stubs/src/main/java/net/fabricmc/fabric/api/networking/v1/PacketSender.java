// Stand-in for Fabric's PacketSender: sends payloads to the other side (records nothing, sends nothing).
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface PacketSender {
    void sendPacket(CustomPacketPayload payload);
    /** Closes the connection with a reason. */
    default void disconnect(net.minecraft.network.chat.Component reason) { }
}
