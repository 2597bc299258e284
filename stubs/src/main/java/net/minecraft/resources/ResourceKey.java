// Stand-in for Minecraft's ResourceKey: only what Sanctuary calls.
package net.minecraft.resources;

public class ResourceKey<T> {
}
