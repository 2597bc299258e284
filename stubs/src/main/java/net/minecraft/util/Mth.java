// Stand-in for Minecraft's Mth: only what Sanctuary calls.
package net.minecraft.util;

public class Mth {
}
