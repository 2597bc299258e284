// Stand-in for Minecraft's ClientGamePacketListener: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
