// Stand-in for Minecraft's PackSelectionScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.packs;

public class PackSelectionScreen {
    private java.nio.file.Path packDir;
}
