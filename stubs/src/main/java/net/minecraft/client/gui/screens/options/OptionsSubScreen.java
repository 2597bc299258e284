// Stand-in for Minecraft's OptionsSubScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.options;

public class OptionsSubScreen {
}
