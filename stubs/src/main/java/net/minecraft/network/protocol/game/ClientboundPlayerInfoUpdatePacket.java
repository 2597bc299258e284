// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

/**
 * Keeps the actions and a copied player list; Minecraft builds per-player entries instead.
 */
public class ClientboundPlayerInfoUpdatePacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
    private final java.util.EnumSet<Action> actions;
    private final java.util.List<net.minecraft.server.level.ServerPlayer> players;

    public ClientboundPlayerInfoUpdatePacket(java.util.EnumSet<Action> actions, java.util.Collection<net.minecraft.server.level.ServerPlayer> players) {
        this.actions = actions;
        this.players = java.util.List.copyOf(players);
    }

    public enum Action {
        ADD_PLAYER, INITIALIZE_CHAT, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY, UPDATE_DISPLAY_NAME, UPDATE_LIST_ORDER, UPDATE_HAT
    }
}
