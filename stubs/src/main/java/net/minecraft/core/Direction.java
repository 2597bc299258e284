// Stand-in for Minecraft's Direction: only what Sanctuary calls.
package net.minecraft.core;

public class Direction {
}
