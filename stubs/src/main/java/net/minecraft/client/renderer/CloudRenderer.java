// Stand-in for Minecraft's CloudRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer;

public class CloudRenderer {
}
