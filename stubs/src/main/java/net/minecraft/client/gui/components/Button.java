// Stand-in for Minecraft's Button: only what Sanctuary calls.
package net.minecraft.client.gui.components;

public class Button {
}
