// Stand-in for Minecraft's GenericMessageScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens;

public class GenericMessageScreen {
}
