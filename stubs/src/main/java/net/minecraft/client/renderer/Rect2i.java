// Stand-in for Minecraft's Rect2i: only what Sanctuary calls.
package net.minecraft.client.renderer;

public record Rect2i(int x, int y, int width, int height) {
    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public boolean contains(int px, int py) { return px >= x && px <= x + width && py >= y && py <= y + height; }
}
