// Stand-in for Minecraft's Screen: only what Sanctuary calls.
package net.minecraft.client.gui.screens;

public class Screen {
}
