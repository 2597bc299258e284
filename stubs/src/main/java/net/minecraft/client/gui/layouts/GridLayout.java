// Stand-in for Minecraft's GridLayout: only what Sanctuary calls.
package net.minecraft.client.gui.layouts;

public class GridLayout extends AbstractLayout {
    public GridLayout() { super(0, 0, 0, 0); }
    /**
     * Row and column are ignored, and nothing arranges the children, so the grid's size stays zero
     * in this stub.
     */
    public <T extends LayoutElement> T addChild(T child, int row, int column) { children.add(child); return child; }
    public final class RowHelper {
        private final int columns;
        private int index;
        RowHelper(int columns) { this.columns = columns; }
        public <T extends LayoutElement> T addChild(T child) { return addChild(child, 1); }
        public <T extends LayoutElement> T addChild(T child, int span) { int i = index; index += span; return GridLayout.this.addChild(child, i / columns, i % columns); }
    }
}
