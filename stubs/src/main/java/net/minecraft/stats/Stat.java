// Stand-in for Minecraft's Stat: only what Sanctuary calls.
package net.minecraft.stats;

public class Stat<T> {
}
