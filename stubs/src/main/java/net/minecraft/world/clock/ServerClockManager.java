// Stand-in for Minecraft's ServerClockManager: only what Sanctuary calls.
package net.minecraft.world.clock;

public class ServerClockManager {
}
