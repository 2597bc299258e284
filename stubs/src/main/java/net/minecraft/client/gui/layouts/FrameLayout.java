// Stand-in for Minecraft's FrameLayout: only what Sanctuary calls.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;

public class FrameLayout extends AbstractLayout {
    private int minWidth, minHeight;
    public FrameLayout() { this(0, 0); }
    public FrameLayout(int width, int height) { this(0, 0, width, height); }
    public FrameLayout(int x, int y, int width, int height) { super(x, y, width, height); minWidth = width; minHeight = height; }
    public <T extends LayoutElement> T addChild(T child) { children.add(child); return child; }
    /**
     * The settings this gets are thrown away, so alignment requests have no effect here.
     */
    public <T extends LayoutElement> T addChild(T child, Consumer<LayoutSettings> settings) { settings.accept(LayoutSettings.defaults()); children.add(child); return child; }
    @Override public void arrangeElements() {
        int w = minWidth, h = minHeight;
        for (LayoutElement child : children) { if (child instanceof Layout layout) layout.arrangeElements(); w = Math.max(w, child.getWidth()); h = Math.max(h, child.getHeight()); }
        width = w; height = h;
        // Every child is put at the frame's top-left corner; Minecraft's FrameLayout aligns each
        // child within the frame by its settings.
        for (LayoutElement child : children) { child.setX(getX()); child.setY(getY()); }
    }
}
