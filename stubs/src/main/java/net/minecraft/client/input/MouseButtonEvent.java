// Stand-in for Minecraft's MouseButtonEvent: only what Sanctuary calls.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() { return buttonInfo.button(); }
    public boolean hasShiftDown() { return buttonInfo.hasShiftDown(); }
}
