// Stand-in for Minecraft's WorldCreationUiState: only what Sanctuary calls.
package net.minecraft.client.gui.screens.worldselection;

public class WorldCreationUiState {
}
