// Stand-in for Minecraft's ServerboundPunchPacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public class ServerboundPunchPacket {
}
