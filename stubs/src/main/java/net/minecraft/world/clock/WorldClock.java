// Stand-in for Minecraft's WorldClock: only what Sanctuary calls.
package net.minecraft.world.clock;

public class WorldClock {
}
