// Stand-in for Minecraft's LocatorBar: only what Sanctuary calls.
package net.minecraft.client.gui.contextualbar;

public class LocatorBar {
}
