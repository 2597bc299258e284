// Stand-in for Minecraft's ARGB: only what Sanctuary calls.
package net.minecraft.util;

public class ARGB {
}
