/*
 * Draws container background textures with a rectangular region cut out of them. Callers push
 * bounds (left, top, right) onto a per-thread stack before rendering and pop them afterwards; only
 * the top entry is used, and its region runs from its top down to the bottom of the sprite. For a
 * recognised container background that overlaps the region, drawClipped draws up to three slices
 * instead and returns true so the caller can skip its own draw; in every other case it returns
 * false.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Leaves out the part of a container background texture that lies below the top
 * and between the left and right edges of the most recently pushed bounds.
 */
public final class SanctuaryContainerBackgroundClip {

    private static final ThreadLocal<Deque<Bounds>> ACTIVE = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Boolean> DRAWING = ThreadLocal.withInitial(() -> false);

    private SanctuaryContainerBackgroundClip() {
    }

    public static void push(int secondaryLeft, int secondaryTop, int secondaryRight) {
        ACTIVE.get().push(new Bounds(secondaryLeft, secondaryTop, secondaryRight));
    }

    /**
     * Popping an empty stack does nothing. Once the stack is empty, the thread's deque is removed
     * and a new one is created on next use.
     */
    public static void pop() {
        Deque<Bounds> stack = ACTIVE.get();
        if (!stack.isEmpty()) {
            stack.pop();
        }
        if (stack.isEmpty()) {
            ACTIVE.remove();
        }
    }

    public static boolean drawClipped(GuiGraphicsExtractor graphics, RenderPipeline pipeline, Identifier sprite,
                                      int x, int y, float u, float v, int width, int height,
                                      int textureWidth, int textureHeight) {
        // Set while the slices are drawn, so any call to drawClipped made during that time falls
        // through to a normal draw.
        if (DRAWING.get()) {
            return false;
        }

        Deque<Bounds> stack = ACTIVE.get();
        if (stack.isEmpty() || !isContainerBackground(sprite) || width <= 0 || height <= 0) {
            return false;
        }

        Bounds bounds = stack.peek();
        int right = x + width;
        int bottom = y + height;
        // No overlap: the sprite lies entirely left of, right of or above the cut region, so the
        // normal draw applies unchanged.
        if (right <= bounds.left || x >= bounds.right || bottom <= bounds.top) {
            return false;
        }

        DRAWING.set(true);
        try {
            // Example: a 176x166 sprite at 0,0 with bounds left 10, top 80 and right 150. Rows 0
            // to 79 are drawn at full width. Below row 80, a 10-wide strip is drawn on the left
            // and a 26-wide strip from x 150, with u shifted by 150 and v by 80. The 140-wide
            // middle is skipped.
            int upperHeight = Math.max(0, Math.min(bottom, bounds.top) - y);
            drawSlice(graphics, pipeline, sprite, x, y, u, v, width, upperHeight, textureWidth, textureHeight);

            int lowerTop = Math.max(y, bounds.top);
            if (lowerTop < bottom) {
                int lowerHeight = bottom - lowerTop;

                int leftWidth = Math.max(0, Math.min(right, bounds.left) - x);
                // u and v shift by the same amounts as x and y, so each slice samples the part of
                // the texture it stands in for.
                drawSlice(graphics, pipeline, sprite, x, lowerTop, u, v + (lowerTop - y),
                        leftWidth, lowerHeight, textureWidth, textureHeight);

                int rightLeft = Math.max(x, bounds.right);
                int rightWidth = Math.max(0, right - rightLeft);
                drawSlice(graphics, pipeline, sprite, rightLeft, lowerTop, u + (rightLeft - x), v + (lowerTop - y),
                        rightWidth, lowerHeight, textureWidth, textureHeight);
            }
        } finally {
            DRAWING.set(false);
        }
        return true;
    }

    private static void drawSlice(GuiGraphicsExtractor graphics, RenderPipeline pipeline, Identifier sprite,
                                  int x, int y, float u, float v, int width, int height,
                                  int textureWidth, int textureHeight) {
        if (width > 0 && height > 0) {
            graphics.blit(pipeline, sprite, x, y, u, v, width, height, textureWidth, textureHeight);
        }
    }

    private static boolean isContainerBackground(Identifier sprite) {
        String path = sprite.getPath();
        return (sprite.getNamespace().equals("minecraft") && path.startsWith("textures/gui/container/"))
                || path.startsWith("textures/gui/native_container/")
                || ("iliketomoveit".equals(sprite.getNamespace()) && "textures/gui/aircraft_engine.png".equals(path));
    }

    private record Bounds(int left, int top, int right) {
    }
}
