// Stand-in for Minecraft's BlockModelSet: only what Sanctuary calls.
package net.minecraft.client.renderer.block;

public class BlockModelSet {
}
