// Stand-in for Minecraft's SkyRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer;

public class SkyRenderer {
}
