// Stand-in for Minecraft's ScrollableLayout: only what Sanctuary calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.layouts.Layout;
import net.minecraft.client.gui.layouts.LayoutElement;

public class ScrollableLayout implements net.minecraft.client.gui.layouts.Layout {
    /** Which side keeps room for the scroll bar. */
    public enum ReserveStrategy { NONE, LEFT, RIGHT, BOTH }
    private final Layout content;
    private int x, y, maxHeight, minHeight;
    private double scrollAmount;
    public ScrollableLayout(Minecraft minecraft, Layout content, int maxHeight) { this(minecraft, content, maxHeight, ReserveStrategy.RIGHT); }
    /**
     * This stub ignores the reserve strategy and never changes scrollAmount, so getScrollAmount
     * stays zero; Minecraft's layout scrolls its content and draws a scroll bar.
     */
    public ScrollableLayout(Minecraft minecraft, Layout content, int maxHeight, ReserveStrategy reserve) { this.content = content; this.maxHeight = maxHeight; }
    public void setMinHeight(int height) { minHeight = height; }
    public double getScrollAmount() { return scrollAmount; }
    @Override public void arrangeElements() { content.arrangeElements(); content.setPosition(x, y); }
    @Override public void visitChildren(Consumer<LayoutElement> visitor) { visitor.accept(content); }
    @Override public void setX(int x) { this.x = x; content.setX(x); }
    @Override public void setY(int y) { this.y = y; content.setY(y); }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getWidth() { return content.getWidth() + 10; }
    @Override public int getHeight() { return Math.max(minHeight, Math.min(maxHeight, content.getHeight())); }
}
