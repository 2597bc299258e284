// Stand-in for Minecraft's Registry: only what Sanctuary calls.
package net.minecraft.core;

public class Registry<T> {
}
