// Stand-in for Minecraft's ItemStackRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
}
