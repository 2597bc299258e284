// Stand-in for Minecraft's BlockAndTintGetter: only what Sanctuary calls.
package net.minecraft.client.renderer.block;

public class BlockAndTintGetter {
}
