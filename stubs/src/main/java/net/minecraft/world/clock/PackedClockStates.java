// Stand-in for Minecraft's PackedClockStates: only what Sanctuary calls.
package net.minecraft.world.clock;

public class PackedClockStates {
}
