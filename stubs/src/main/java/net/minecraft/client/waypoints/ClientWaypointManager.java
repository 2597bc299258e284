// Stand-in for the host's ClientWaypointManager: only what Sanctuary calls.
package net.minecraft.client.waypoints;

public class ClientWaypointManager {
    /**
     * Always false here; Minecraft reports tracked waypoints.
     */
    public boolean hasWaypoints() { return false; }
}
