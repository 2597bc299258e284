// Stand-in for Minecraft's MenuScreens: only what Sanctuary calls.
package net.minecraft.client.gui.screens;

public class MenuScreens {
}
