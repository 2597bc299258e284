// Stand-in for the host's WaypointStyleAsset: only what Sanctuary calls.
package net.minecraft.world.waypoints;

public class WaypointStyleAsset {
}
