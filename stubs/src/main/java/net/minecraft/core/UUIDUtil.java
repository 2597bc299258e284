// Stand-in for Minecraft's UUIDUtil: only what Sanctuary calls.
package net.minecraft.core;

public class UUIDUtil {
}
