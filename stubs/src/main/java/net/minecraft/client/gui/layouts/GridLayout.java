// Stand-in for Minecraft's GridLayout: only what Sanctuary calls.
package net.minecraft.client.gui.layouts;

public class GridLayout extends AbstractLayout {
    private int rowSpacing, columnSpacing;
    public GridLayout() { super(0, 0, 0, 0); }
    public GridLayout spacing(int spacing) { rowSpacing = columnSpacing = spacing; return this; }
    public GridLayout rowSpacing(int spacing) { rowSpacing = spacing; return this; }
    public GridLayout columnSpacing(int spacing) { columnSpacing = spacing; return this; }
    public LayoutSettings defaultCellSetting() { return LayoutSettings.defaults(); }
    public <T extends LayoutElement> T addChild(T child, int row, int column) { children.add(child); return child; }
    public <T extends LayoutElement> T addChild(T child, int row, int column, LayoutSettings settings) { children.add(child); return child; }
    public RowHelper createRowHelper(int columns) { return new RowHelper(columns); }
    public final class RowHelper {
        private final int columns;
        private int index;
        RowHelper(int columns) { this.columns = columns; }
        public <T extends LayoutElement> T addChild(T child) { return addChild(child, 1); }
        public <T extends LayoutElement> T addChild(T child, int span) { int i = index; index += span; return GridLayout.this.addChild(child, i / columns, i % columns); }
        public <T extends LayoutElement> T addChild(T child, LayoutSettings settings) { return addChild(child); }
        public <T extends LayoutElement> T addChild(T child, int span, LayoutSettings settings) { return addChild(child, span); }
        public LayoutSettings defaultCellSetting() { return LayoutSettings.defaults(); }
        public LayoutSettings newCellSettings() { return LayoutSettings.defaults(); }
    }
}
