// Stand-in for Minecraft's MouseHandler: only what Sanctuary calls.
package net.minecraft.client;

public class MouseHandler {
    /**
     * Always 0 here; Minecraft scales the cursor position to the window.
     */
    public double getScaledXPos(com.mojang.blaze3d.platform.Window window) { return 0; }
    public double getScaledYPos(com.mojang.blaze3d.platform.Window window) { return 0; }
}
