// Stand-in for Minecraft's ClientPacketListener: only what Sanctuary calls.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
    public PlayerInfo getPlayerInfo(java.util.UUID id) {
        // Always null, even for players who are online.
        return null;
    }
    private final ClientAdvancements advancements = new ClientAdvancements();
    private final net.minecraft.network.Connection connection = new net.minecraft.network.Connection();
    public ClientAdvancements getAdvancements() { return advancements; }
    public net.minecraft.network.Connection getConnection() { return connection; }
    /**
     * Sends nothing.
     */
    public void send(net.minecraft.network.protocol.Packet<?> packet) { }
    private final net.minecraft.client.waypoints.ClientWaypointManager waypointManager = new net.minecraft.client.waypoints.ClientWaypointManager();
    public net.minecraft.client.waypoints.ClientWaypointManager getWaypointManager() { return waypointManager; }
}
