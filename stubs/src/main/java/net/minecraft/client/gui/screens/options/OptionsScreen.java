// Stand-in for Minecraft's OptionsScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.options;

public class OptionsScreen {
}
