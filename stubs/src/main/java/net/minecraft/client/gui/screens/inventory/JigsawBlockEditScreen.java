// Stand-in for Minecraft's JigsawBlockEditScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public class JigsawBlockEditScreen {
}
