// Stand-in for Minecraft's GameRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer;

public class GameRenderer {
}
