// Stand-in for Minecraft's LinearLayout: only what Sanctuary calls.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;

public class LinearLayout extends AbstractLayout {
    public enum Orientation { HORIZONTAL, VERTICAL }
    private final Orientation orientation;
    private int spacing;
    private final LayoutSettings defaults = LayoutSettings.defaults();
    public LinearLayout(int width, int height, Orientation orientation) { super(0, 0, width, height); this.orientation = orientation; }
    public static LinearLayout vertical() { return new LinearLayout(0, 0, Orientation.VERTICAL); }
    public static LinearLayout horizontal() { return new LinearLayout(0, 0, Orientation.HORIZONTAL); }
    public LinearLayout spacing(int spacing) { this.spacing = spacing; return this; }
    public LayoutSettings defaultCellSetting() { return defaults; }
    public <T extends LayoutElement> T addChild(T child) { children.add(child); return child; }
    /**
     * Cell settings are ignored, as is defaultCellSetting.
     */
    public <T extends LayoutElement> T addChild(T child, Consumer<LayoutSettings> settings) { settings.accept(LayoutSettings.defaults()); children.add(child); return child; }
    /** Stacks the children along the orientation with the spacing between them. */
    @Override public void arrangeElements() {
        int along = 0, across = 0;
        for (LayoutElement child : children) {
            if (child instanceof Layout layout) layout.arrangeElements();
            // Children sit at the start of the cross axis because alignment settings, which
            // Minecraft applies, are dropped.
            if (orientation == Orientation.VERTICAL) { child.setX(getX()); child.setY(getY() + along); along += child.getHeight() + spacing; across = Math.max(across, child.getWidth()); }
            else { child.setX(getX() + along); child.setY(getY()); along += child.getWidth() + spacing; across = Math.max(across, child.getHeight()); }
        }
        along = Math.max(0, along - (children.isEmpty() ? 0 : spacing));
        if (orientation == Orientation.VERTICAL) { width = across; height = along; } else { width = along; height = across; }
    }
}
