// Stand-in for the host's AbstractContainerEventHandler: only what Sanctuary calls.
package net.minecraft.client.gui.components.events;

public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
    private GuiEventListener focused;
    private boolean dragging;
    @Override public boolean isDragging() { return dragging; }
    @Override public void setDragging(boolean dragging) { this.dragging = dragging; }
    @Override public GuiEventListener getFocused() { return focused; }
    /**
     * Sets no focus flag on the old or new listener, unlike Minecraft.
     */
    @Override public void setFocused(GuiEventListener focused) { this.focused = focused; }
    @Override public boolean isFocused() { return false; }
}
