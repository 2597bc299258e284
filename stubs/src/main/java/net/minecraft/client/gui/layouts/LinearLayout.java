// Stand-in for Minecraft's LinearLayout: only what Sanctuary calls.
package net.minecraft.client.gui.layouts;

public class LinearLayout {
}
