// Stand-in for the host's LayoutSettings: only what Sanctuary calls.
package net.minecraft.client.gui.layouts;

public interface LayoutSettings {
    LayoutSettings alignHorizontallyLeft();
    LayoutSettings alignHorizontallyCenter();
    LayoutSettings alignVerticallyMiddle();
    static LayoutSettings defaults() { return new Plain(); }
    /** Settings that only remember that they were asked for. */
    final class Plain implements LayoutSettings {
        /**
         * Alignment is not stored; Minecraft's settings keep it.
         */
        public LayoutSettings alignHorizontallyLeft() { return this; }
        public LayoutSettings alignHorizontallyCenter() { return this; }
        public LayoutSettings alignVerticallyMiddle() { return this; }
    }
}
