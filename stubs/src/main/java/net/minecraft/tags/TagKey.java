// Stand-in for Minecraft's TagKey: only what Sanctuary calls.
package net.minecraft.tags;

public class TagKey<T> {
}
