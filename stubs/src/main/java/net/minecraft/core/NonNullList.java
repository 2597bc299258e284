// Stand-in for Minecraft's NonNullList: only what Sanctuary calls.
package net.minecraft.core;

public class NonNullList<T> {
}
