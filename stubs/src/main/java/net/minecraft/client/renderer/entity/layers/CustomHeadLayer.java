// Stand-in for Minecraft's CustomHeadLayer: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.layers;

public class CustomHeadLayer {
}
