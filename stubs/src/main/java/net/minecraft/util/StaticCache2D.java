// Stand-in for Minecraft's StaticCache2D: only what Sanctuary calls.
package net.minecraft.util;

public class StaticCache2D<T> {
}
