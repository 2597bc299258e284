// Stand-in for Minecraft's DefaultedRegistry: only what Sanctuary calls.
package net.minecraft.core;

public class DefaultedRegistry<T> {
}
