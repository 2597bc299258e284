// Stand-in for Minecraft's GuiEventListener: only what Sanctuary calls.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.KeyEvent;

public interface GuiEventListener {
    default void mouseMoved(double x, double y) { }
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }
    default boolean mouseReleased(MouseButtonEvent event) { return false; }
    default boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { return false; }
    default boolean mouseScrolled(double x, double y, double horizontal, double vertical) { return false; }
    default boolean keyPressed(KeyEvent event) { return false; }
    default boolean isMouseOver(double x, double y) { return false; }
    boolean isFocused();
    default net.minecraft.client.gui.ComponentPath nextFocusPath(net.minecraft.client.gui.navigation.FocusNavigationEvent event) { return null; }
}
