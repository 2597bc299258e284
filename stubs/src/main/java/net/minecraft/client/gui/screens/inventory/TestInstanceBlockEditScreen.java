// Stand-in for Minecraft's TestInstanceBlockEditScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public class TestInstanceBlockEditScreen {
}
