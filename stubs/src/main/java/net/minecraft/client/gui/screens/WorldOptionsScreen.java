// Stand-in for Minecraft's WorldOptionsScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens;

public class WorldOptionsScreen {
}
