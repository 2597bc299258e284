// Stand-in for Minecraft's PlayerList: only what Sanctuary calls.
package net.minecraft.server.players;

/**
 * Keeps a plain player list; save and both broadcasts do nothing in this stub, while the game's
 * write player data and send to every player.
 */
public class PlayerList {
    protected void save(net.minecraft.server.level.ServerPlayer player) {
    }

    private final java.util.List<net.minecraft.server.level.ServerPlayer> players = new java.util.ArrayList<>();

    public java.util.List<net.minecraft.server.level.ServerPlayer> getPlayers() {
        return players;
    }

    public void broadcastAll(net.minecraft.network.protocol.Packet<?> packet) {
    }

    public void broadcastSystemMessage(net.minecraft.network.chat.Component message, boolean overlay) {
    }
    public net.minecraft.server.level.ServerPlayer getPlayer(java.util.UUID id) {
        for (net.minecraft.server.level.ServerPlayer player : getPlayers()) if (player.getUUID().equals(id)) return player;
        return null;
    }
}
