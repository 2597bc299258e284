// Stand-in for Minecraft's AbstractButton: only what Sanctuary calls.
package net.minecraft.client.gui.components;

public class AbstractButton {
}
