// Stand-in for Minecraft's Unit: only what Sanctuary calls.
package net.minecraft.util;

public class Unit {
}
