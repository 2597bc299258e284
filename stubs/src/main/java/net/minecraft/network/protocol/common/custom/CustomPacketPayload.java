// Stand-in for Minecraft's CustomPacketPayload: only what Sanctuary calls.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
}
