// Stand-in for Minecraft's DataFixers: only what Sanctuary calls.
package net.minecraft.util.datafix;

public class DataFixers {
}
