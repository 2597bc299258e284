// Stand-in for Minecraft's BlockDisplayContext: only what Sanctuary calls.
package net.minecraft.client.renderer.block.model;

public class BlockDisplayContext {
    public static BlockDisplayContext create() { return new BlockDisplayContext(); }
}
