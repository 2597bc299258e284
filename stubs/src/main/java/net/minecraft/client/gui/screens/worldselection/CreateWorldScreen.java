// Stand-in for Minecraft's CreateWorldScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.worldselection;

public class CreateWorldScreen extends net.minecraft.client.gui.screens.Screen {
    /**
     * Starts with null settings, unlike Minecraft's, which are always set.
     */
    private final WorldCreationUiState uiState = new WorldCreationUiState();
    public CreateWorldScreen() { super(net.minecraft.network.chat.Component.translatable("selectWorld.create")); }
    public WorldCreationUiState getUiState() { return uiState; }
}
