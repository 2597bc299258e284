// Stand-in for Minecraft's FriendsOverlayScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.friends;

public class FriendsOverlayScreen {
}
