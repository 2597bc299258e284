// Stand-in for Minecraft's ScrollWheelHandler: only what Sanctuary calls.
package net.minecraft.client;

public class ScrollWheelHandler {
    private double accumulatedX, accumulatedY;
    /** Whole scroll steps since the last call; fractions carry over. */
    public org.joml.Vector2i onMouseScroll(double x, double y) {
        accumulatedX += x; accumulatedY += y;
        int sx = (int) accumulatedX, sy = (int) accumulatedY;
        accumulatedX -= sx; accumulatedY -= sy;
        return new org.joml.Vector2i(sx, sy);
    }
    /** The hotbar slot after scrolling the given steps, wrapping round; scrolling up moves left. */
    public static int getNextScrollWheelSelection(double steps, int selected, int size) { int step = (int) Math.signum(steps); return Math.floorMod(selected - step, size); }
}
