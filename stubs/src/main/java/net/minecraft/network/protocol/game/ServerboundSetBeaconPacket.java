// Stand-in for Minecraft's ServerboundSetBeaconPacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public class ServerboundSetBeaconPacket {
}
