// Stand-in for Minecraft's AbstractScrollArea: only what Sanctuary calls.
package net.minecraft.client.gui.components;

public class AbstractScrollArea {
}
