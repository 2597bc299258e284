// Stand-in for Minecraft's HeaderAndFooterLayout: only what Sanctuary calls.
package net.minecraft.client.gui.layouts;

public class HeaderAndFooterLayout {
}
