// Stand-in for Minecraft's DataFixTypes: only what Sanctuary calls.
package net.minecraft.util.datafix;

public class DataFixTypes {
}
