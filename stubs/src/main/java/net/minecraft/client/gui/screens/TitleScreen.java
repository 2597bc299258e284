// Stand-in for Minecraft's TitleScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens;

public class TitleScreen {
}
