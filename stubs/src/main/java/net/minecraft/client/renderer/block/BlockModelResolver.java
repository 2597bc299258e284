// Stand-in for Minecraft's BlockModelResolver: only what Sanctuary calls.
package net.minecraft.client.renderer.block;

public class BlockModelResolver {
}
