// Stand-in for Minecraft's FrameLayout: only what Sanctuary calls.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;

public class FrameLayout extends AbstractLayout {
    private int minWidth, minHeight;
    public FrameLayout() { this(0, 0); }
    public FrameLayout(int width, int height) { this(0, 0, width, height); }
    public FrameLayout(int x, int y, int width, int height) { super(x, y, width, height); minWidth = width; minHeight = height; }
    public FrameLayout setMinDimensions(int width, int height) { minWidth = width; minHeight = height; return this; }
    public FrameLayout setMinWidth(int width) { minWidth = width; return this; }
    public FrameLayout setMinHeight(int height) { minHeight = height; return this; }
    public LayoutSettings defaultChildLayoutSetting() { return LayoutSettings.defaults(); }
    public LayoutSettings newChildLayoutSettings() { return LayoutSettings.defaults(); }
    public <T extends LayoutElement> T addChild(T child) { children.add(child); return child; }
    public <T extends LayoutElement> T addChild(T child, LayoutSettings settings) { children.add(child); return child; }
    public <T extends LayoutElement> T addChild(T child, Consumer<LayoutSettings> settings) { settings.accept(LayoutSettings.defaults()); children.add(child); return child; }
    @Override public void arrangeElements() {
        int w = minWidth, h = minHeight;
        for (LayoutElement child : children) { if (child instanceof Layout layout) layout.arrangeElements(); w = Math.max(w, child.getWidth()); h = Math.max(h, child.getHeight()); }
        width = w; height = h;
        for (LayoutElement child : children) { child.setX(getX()); child.setY(getY()); }
    }
    public static void centerInRectangle(LayoutElement element, int x, int y, int width, int height) { element.setPosition(x + (width - element.getWidth()) / 2, y + (height - element.getHeight()) / 2); }
}
