// Stand-in for Minecraft's LevelLoadingScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens;

public class LevelLoadingScreen extends Screen {
    private net.minecraft.client.gui.screens.LevelLoadingScreen.Reason reason;

    private net.minecraft.client.multiplayer.LevelLoadTracker loadTracker;

    public enum Reason {
        NETHER_PORTAL, END_PORTAL, OTHER
    }
    /**
     * Reason and loadTracker stay null here; Minecraft's constructor takes both.
     */
    public LevelLoadingScreen() { super(net.minecraft.network.chat.Component.translatable("connect.joining")); }
}
