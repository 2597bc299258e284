// Stand-in for Minecraft's StatType: only what Sanctuary calls.
package net.minecraft.stats;

public class StatType<T> {
}
