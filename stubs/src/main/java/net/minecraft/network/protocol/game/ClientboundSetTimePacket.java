// Stand-in for Minecraft's ClientboundSetTimePacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetTimePacket {
}
