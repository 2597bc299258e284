// Stand-in for Minecraft's Tooltip: only what Sanctuary calls.
package net.minecraft.client.gui.components;

public class Tooltip {
}
