// Stand-in for Minecraft's ServerboundClientCommandPacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public class ServerboundClientCommandPacket {
}
