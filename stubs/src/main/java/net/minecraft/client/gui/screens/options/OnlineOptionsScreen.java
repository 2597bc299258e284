// Stand-in for Minecraft's OnlineOptionsScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.options;

public class OnlineOptionsScreen {
}
