// Stand-in for Minecraft's RandomSource: only what Sanctuary calls.
package net.minecraft.util;

public class RandomSource {
}
