// Stand-in for Minecraft's ContextKey: only what Sanctuary calls.
package net.minecraft.util.context;

public class ContextKey<T> {
}
