// Stand-in for Minecraft's BlockEntityRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer<T, U> {
}
