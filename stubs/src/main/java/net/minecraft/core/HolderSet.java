// Stand-in for Minecraft's HolderSet: only what Sanctuary calls.
package net.minecraft.core;

public class HolderSet<T> {
}
