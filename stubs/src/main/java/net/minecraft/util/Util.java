// Stand-in for Minecraft's Util: only what Sanctuary calls.
package net.minecraft.util;

public class Util {
}
