// Stand-in for Minecraft's ServerboundSetCarriedItemPacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public record ServerboundSetCarriedItemPacket(int slot) implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ServerGamePacketListener> {
}
