// Stand-in for the host's AbstractLayout: only what Sanctuary calls.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;
import java.util.List;
import java.util.ArrayList;

public abstract class AbstractLayout implements Layout {
    protected final List<LayoutElement> children = new ArrayList<>();
    private int x, y;
    protected int width, height;
    protected AbstractLayout(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; }
    @Override public void visitChildren(Consumer<LayoutElement> visitor) { children.forEach(visitor); }
    @Override public void setX(int x) { int dx = x - this.x; this.x = x; children.forEach(c -> c.setX(c.getX() + dx)); }
    @Override public void setY(int y) { int dy = y - this.y; this.y = y; children.forEach(c -> c.setY(c.getY() + dy)); }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
}
