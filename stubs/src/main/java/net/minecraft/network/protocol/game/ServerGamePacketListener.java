// Stand-in for Minecraft's ServerGamePacketListener: the server side of play packets.
package net.minecraft.network.protocol.game;

public interface ServerGamePacketListener {
}
