// Stand-in for Minecraft's FriendsOverlayScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.friends;

public class FriendsOverlayScreen extends net.minecraft.client.gui.screens.Screen {
    private final net.minecraft.client.gui.screens.Screen parent;

    public FriendsOverlayScreen(net.minecraft.client.gui.screens.Screen parent) {
        super(net.minecraft.network.chat.Component.empty());
        this.parent = parent;
    }
}
