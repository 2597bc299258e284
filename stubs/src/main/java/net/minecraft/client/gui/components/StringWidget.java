// Stand-in for Minecraft's StringWidget: only what Sanctuary calls.
package net.minecraft.client.gui.components;

public class StringWidget {
}
