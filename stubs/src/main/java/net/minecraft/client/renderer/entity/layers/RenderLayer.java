// Stand-in for Minecraft's RenderLayer: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer<T, U> {
}
