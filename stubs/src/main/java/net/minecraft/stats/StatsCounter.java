// Stand-in for Minecraft's StatsCounter: only what Sanctuary calls.
package net.minecraft.stats;

public class StatsCounter {
}
