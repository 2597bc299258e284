// Stand-in for Minecraft's Waypoint: only what Sanctuary calls.
package net.minecraft.world.waypoints;

import java.util.Optional;

public interface Waypoint {
    /** How a waypoint shows on the locator bar; the mod sets its colour. */
    class Icon {
        public Optional<Integer> color = Optional.empty();
    }
}
