// Stand-in for Minecraft's ServerWaypointManager: only what Sanctuary calls.
package net.minecraft.server.waypoints;

import net.minecraft.server.level.ServerPlayer;

public class ServerWaypointManager {
    public void remakeConnections(ServerPlayer player) {
    }
}
