// Stand-in for Minecraft's ServerStatsCounter: only what Sanctuary calls.
package net.minecraft.stats;

public class ServerStatsCounter extends StatsCounter {
}
