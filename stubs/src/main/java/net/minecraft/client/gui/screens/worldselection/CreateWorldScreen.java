// Stand-in for Minecraft's CreateWorldScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.worldselection;

public class CreateWorldScreen {
}
