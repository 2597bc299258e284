// Stand-in for Minecraft's Holder: only what Sanctuary calls.
package net.minecraft.core;

public class Holder<T> {
}
