// Stand-in for the host's LayoutSettings: only what Sanctuary calls.
package net.minecraft.client.gui.layouts;

public interface LayoutSettings {
    LayoutSettings padding(int padding);
    LayoutSettings padding(int horizontal, int vertical);
    LayoutSettings paddingTop(int padding);
    LayoutSettings paddingBottom(int padding);
    LayoutSettings paddingLeft(int padding);
    LayoutSettings paddingRight(int padding);
    LayoutSettings alignHorizontallyLeft();
    LayoutSettings alignHorizontallyCenter();
    LayoutSettings alignHorizontallyRight();
    LayoutSettings alignVerticallyTop();
    LayoutSettings alignVerticallyMiddle();
    LayoutSettings alignVerticallyBottom();
    static LayoutSettings defaults() { return new Plain(); }
    /** Settings that only remember that they were asked for. */
    final class Plain implements LayoutSettings {
        public LayoutSettings padding(int padding) { return this; }
        public LayoutSettings padding(int horizontal, int vertical) { return this; }
        public LayoutSettings paddingTop(int padding) { return this; }
        public LayoutSettings paddingBottom(int padding) { return this; }
        public LayoutSettings paddingLeft(int padding) { return this; }
        public LayoutSettings paddingRight(int padding) { return this; }
        public LayoutSettings alignHorizontallyLeft() { return this; }
        public LayoutSettings alignHorizontallyCenter() { return this; }
        public LayoutSettings alignHorizontallyRight() { return this; }
        public LayoutSettings alignVerticallyTop() { return this; }
        public LayoutSettings alignVerticallyMiddle() { return this; }
        public LayoutSettings alignVerticallyBottom() { return this; }
    }
}
