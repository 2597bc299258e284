// Stand-in for Minecraft's Stats: only what Sanctuary calls.
package net.minecraft.stats;

public class Stats {
}
