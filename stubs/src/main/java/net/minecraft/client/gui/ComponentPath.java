// Stand-in for Minecraft's ComponentPath: only what Sanctuary calls.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.events.GuiEventListener;

public interface ComponentPath {
    GuiEventListener component();
    static ComponentPath leaf(GuiEventListener component) { return () -> component; }
}
