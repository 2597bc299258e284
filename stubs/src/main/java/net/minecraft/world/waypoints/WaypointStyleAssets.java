// Stand-in for Minecraft's WaypointStyleAssets: only what Sanctuary calls.
package net.minecraft.world.waypoints;

public class WaypointStyleAssets {
    /**
     * Null here; Minecraft holds a real key.
     */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.waypoints.WaypointStyleAsset> DEFAULT = null;
}
