// Stand-in for Minecraft's LevelLoadingScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens;

public class LevelLoadingScreen {
}
