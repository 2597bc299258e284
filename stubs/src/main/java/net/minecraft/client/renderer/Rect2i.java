// Stand-in for Minecraft's Rect2i: only what Sanctuary calls.
package net.minecraft.client.renderer;

public record Rect2i(int x, int y, int width, int height) {
}
