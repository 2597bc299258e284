// Stand-in for Minecraft's LayoutElement: only what Sanctuary calls.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;

public interface LayoutElement {
    void setX(int x);
    void setY(int y);
    int getX();
    int getY();
    int getWidth();
    int getHeight();
    default void setPosition(int x, int y) { setX(x); setY(y); }
    void visitWidgets(Consumer<net.minecraft.client.gui.components.AbstractWidget> visitor);
}
