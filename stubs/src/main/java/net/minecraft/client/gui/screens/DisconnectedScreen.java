// Stand-in for Minecraft's DisconnectedScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens;

public class DisconnectedScreen {
}
