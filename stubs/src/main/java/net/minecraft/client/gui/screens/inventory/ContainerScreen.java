// Stand-in for Minecraft's ContainerScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public class ContainerScreen {
}
