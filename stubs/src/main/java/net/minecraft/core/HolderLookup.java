// Stand-in for Minecraft's HolderLookup: only what Sanctuary calls.
package net.minecraft.core;

public class HolderLookup {
}
