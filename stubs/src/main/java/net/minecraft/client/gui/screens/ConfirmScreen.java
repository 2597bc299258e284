// Stand-in for Minecraft's ConfirmScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens;

public class ConfirmScreen {
}
