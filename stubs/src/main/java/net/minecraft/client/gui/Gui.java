// Stand-in for Minecraft's Gui: only what Sanctuary calls.
package net.minecraft.client.gui;

public class Gui {
}
