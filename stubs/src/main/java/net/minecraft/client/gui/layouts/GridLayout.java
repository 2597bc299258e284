// Stand-in for Minecraft's GridLayout: only what Sanctuary calls.
package net.minecraft.client.gui.layouts;

public class GridLayout {
}
