// Stand-in for Minecraft's ContainerEventHandler: only what Sanctuary calls.
package net.minecraft.client.gui.components.events;

import java.util.List;

/**
 * Unlike Minecraft's interface, this stub routes no mouse or key input to the children or the
 * focused listener.
 */
public interface ContainerEventHandler extends net.minecraft.client.gui.components.events.GuiEventListener {
    List<? extends GuiEventListener> children();
    boolean isDragging();
    void setDragging(boolean dragging);
    GuiEventListener getFocused();
    void setFocused(GuiEventListener focused);
}
