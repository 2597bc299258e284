// Stand-in for Minecraft's AbstractSignRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer.blockentity;

public class AbstractSignRenderer {
}
