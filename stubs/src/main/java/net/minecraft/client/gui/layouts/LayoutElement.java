// Stand-in for Minecraft's LayoutElement: only what Sanctuary calls.
package net.minecraft.client.gui.layouts;

public class LayoutElement {
}
