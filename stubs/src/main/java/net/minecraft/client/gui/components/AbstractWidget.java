// Stand-in for Minecraft's AbstractWidget: only what Sanctuary calls.
package net.minecraft.client.gui.components;

public class AbstractWidget {
}
