// Stand-in for Minecraft's TestBlockEditScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public class TestBlockEditScreen {
}
