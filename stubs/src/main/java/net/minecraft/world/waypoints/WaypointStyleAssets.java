// Stand-in for Minecraft's WaypointStyleAssets: only what Sanctuary calls.
package net.minecraft.world.waypoints;

public class WaypointStyleAssets {
}
