// Stand-in for Minecraft's GuiEventListener: only what Sanctuary calls.
package net.minecraft.client.gui.components.events;

public class GuiEventListener {
}
