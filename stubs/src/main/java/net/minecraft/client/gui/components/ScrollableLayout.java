// Stand-in for Minecraft's ScrollableLayout: only what Sanctuary calls.
package net.minecraft.client.gui.components;

public class ScrollableLayout {
}
