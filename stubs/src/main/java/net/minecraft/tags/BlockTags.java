// Stand-in for Minecraft's BlockTags: only what Sanctuary calls.
package net.minecraft.tags;

public class BlockTags {
}
