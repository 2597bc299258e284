// Stand-in for the host's WaypointStyles: only what Sanctuary calls.
package net.minecraft.client.waypoints;

import net.minecraft.resources.Identifier;

public class WaypointStyles {
    public record Style(Identifier base) { public Identifier sprite(float distance) { return base; } }
    public Style get(Object key) { return new Style(Identifier.withDefaultNamespace("hud/locator_bar_dot/default_0")); }
}
