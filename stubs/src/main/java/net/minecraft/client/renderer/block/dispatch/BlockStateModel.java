// Stand-in for Minecraft's BlockStateModel: only what Sanctuary calls.
package net.minecraft.client.renderer.block.dispatch;

public class BlockStateModel {
}
