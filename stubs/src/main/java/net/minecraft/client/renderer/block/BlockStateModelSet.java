// Stand-in for Minecraft's BlockStateModelSet: only what Sanctuary calls.
package net.minecraft.client.renderer.block;

public class BlockStateModelSet {
}
