// Stand-in for Minecraft's RenderLayerParent: only what Sanctuary calls.
package net.minecraft.client.renderer.entity;

public class RenderLayerParent<T, U> {
}
