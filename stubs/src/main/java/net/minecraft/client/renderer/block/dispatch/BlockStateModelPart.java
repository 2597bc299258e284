// Stand-in for Minecraft's BlockStateModelPart: only what Sanctuary calls.
package net.minecraft.client.renderer.block.dispatch;

public class BlockStateModelPart {
}
