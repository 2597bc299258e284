// Stand-in for Minecraft's ItemTags: only what Sanctuary calls.
package net.minecraft.tags;

public class ItemTags {
}
