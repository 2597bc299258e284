// Stand-in for Minecraft's StringUtil: only what Sanctuary calls.
package net.minecraft.util;

public class StringUtil {
}
