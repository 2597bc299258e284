// Stand-in for Minecraft's SignEditScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public class SignEditScreen {
}
