// Stand-in for Minecraft's BlockTintSource: only what Sanctuary calls.
package net.minecraft.client.color.block;

public class BlockTintSource {
}
