// Stand-in for Minecraft's FrameLayout: only what Sanctuary calls.
package net.minecraft.client.gui.layouts;

public class FrameLayout {
}
