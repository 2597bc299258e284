// Stand-in for Minecraft's ClockTimeMarker: only what Sanctuary calls.
package net.minecraft.world.clock;

public class ClockTimeMarker {
}
