// Stand-in for Minecraft's ServerboundClientCommandPacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public record ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action action) implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ServerGamePacketListener> {
    /** What the client asks of the server. */
    public enum Action { PERFORM_RESPAWN, REQUEST_STATS, REQUEST_GAMERULE_VALUES }
}
