// Stand-in for Minecraft's CommandBlockEditScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public class CommandBlockEditScreen {
}
