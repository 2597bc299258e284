// Stand-in for Minecraft's ClientboundSetPassengersPacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetPassengersPacket {
}
