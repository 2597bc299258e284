// Stand-in for Minecraft's ServerboundPunchPacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public final class ServerboundPunchPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ServerGamePacketListener> {
    public static final ServerboundPunchPacket INSTANCE = new ServerboundPunchPacket();
    private ServerboundPunchPacket() { }
}
