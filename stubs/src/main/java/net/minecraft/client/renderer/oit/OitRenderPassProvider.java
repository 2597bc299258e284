// Stand-in for Minecraft's OitRenderPassProvider: only what Sanctuary calls.
package net.minecraft.client.renderer.oit;

public class OitRenderPassProvider {
}
