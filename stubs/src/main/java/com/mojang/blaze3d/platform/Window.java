// Stand-in for Blaze3D's Window: only what Sanctuary calls.
package com.mojang.blaze3d.platform;

public class Window {
    /**
     * Always 0 here, not a GLFW window handle.
     */
    public long handle() {
        return 0L;
    }
    private int width = 854, height = 480;
    private double guiScale = 2;
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setWidth(int width) { this.width = width; }
    public void setHeight(int height) { this.height = height; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
}
