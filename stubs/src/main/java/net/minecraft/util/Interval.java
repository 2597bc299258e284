// Stand-in for Minecraft's Interval: only what Sanctuary calls.
package net.minecraft.util;

public class Interval {
}
